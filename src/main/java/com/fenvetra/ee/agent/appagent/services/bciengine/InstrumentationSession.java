/*
 * Keeps two lists per session: pending bindings being assembled, and committed bindings that this
 * session placed in the context's shared registry. Callers clear pending with begin or one of its
 * aliases, add bindings, then commit, which resolves every pending interceptor before touching the
 * registry, removes the previously committed bindings and adds the new set. beginUpdate,
 * removeBinding and commitUpdate edit the committed set incrementally instead of rebuilding it.
 * State changes synchronize on the session, and the many one-line methods are aliases for begin,
 * addBinding, commit and reset.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of bindings that a service puts into the engine together: bindings added after
 * {@link #begin()} take the place of the ones of the previous {@link #commit()} when the session is
 * committed. With retransform set, classes already loaded that the bindings match are
 * instrumented again on commit.
 */
public class InstrumentationSession {

    private final Logger logger;
    private final InstrumentationContext context;
    private final boolean retransform;
    /**
     * Bindings gathered since the last begin or beginUpdate, without equal duplicates; this is
     * exactly what the next commit installs.
     */
    private final List<InterceptorBinding> pending = new ArrayList<InterceptorBinding>();
    /**
     * What this session last put into the registry; commit and reset remove these and no others
     * from it.
     */
    private final List<InterceptorBinding> committed = new ArrayList<InterceptorBinding>();

    public InstrumentationSession(Logger logger, InstrumentationContext context) {
        this(logger, context, false);
    }

    public InstrumentationSession(Logger logger, InstrumentationContext context, boolean retransform) {
        this.logger = logger;
        this.context = context;
        this.retransform = retransform;
    }

    /**
     * Only pending is cleared; committed bindings stay in the engine, so committing right after
     * with nothing added removes them all.
     */
    public synchronized void begin() {
        pending.clear();
    }

    /**
     * start, open, initialize, beginNewRuleSet and beginRuleUpdate are plain aliases for begin;
     * subclasses such as InterceptorEngine override some of them.
     */
    public void start() {
        begin();
    }

    public void open() {
        begin();
    }

    public void initialize() {
        begin();
    }

    public void beginNewRuleSet() {
        begin();
    }

    public void beginRuleUpdate() {
        begin();
    }

    /**
     * The duplicate check uses equals, so an equal binding added twice is kept once, in the
     * position it was first added.
     */
    public synchronized void addBinding(InterceptorBinding binding) {
        if (!pending.contains(binding)) {
            pending.add(binding);
        }
    }

    /**
     * add, addInterceptor, addInterceptorBinding, addRule, register and addMatchRule all end in
     * addBinding.
     */
    public void add(InterceptorBinding binding) {
        addBinding(binding);
    }

    /** Registers a class rule with the engine, such as a {@code ClassInstrumentationRule}. */
    public void add(ClassSelector classRule) {
        // Goes straight to the registry, bypassing pending: the class rule is active at once,
        // commit does not replace it and reset does not remove it.
        context.getInterceptorRegistry().addClassMatcher(classRule);
    }

    public void addInterceptor(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void addInterceptorBinding(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void addRule(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void register(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void addMatchRule(MethodMatchRule rule) {
        addBinding(rule);
    }

    /**
     * Unlike removeBinding, a committed binding leaves the registry at once through unregister,
     * without waiting for a commit.
     */
    public synchronized void remove(InterceptorBinding binding) {
        pending.remove(binding);
        if (committed.remove(binding)) {
            context.getInterceptorRegistry().unregister(binding);
        }
    }

    /** Starts an update of the committed bindings: until {@link #commitUpdate()}, they are the pending ones. */
    public synchronized void beginUpdate() {
        // Seeding pending with the committed list lets a caller add or drop a few bindings and
        // commit the rest unchanged.
        pending.clear();
        pending.addAll(committed);
    }

    /** Drops the binding from the pending ones; it leaves the engine on the next commit. */
    public synchronized void removeBinding(InterceptorBinding binding) {
        pending.remove(binding);
    }

    /**
     * Commits the pending bindings when they differ from the committed ones.
     * @return whether the bindings in the engine changed
     * @throws BciEngineException as {@link #commit()}
     */
    public synchronized boolean commitUpdate() throws BciEngineException {
        // List equality is order-sensitive: committed [A, B] and pending [B, A] count as a change
        // and are committed again.
        if (pending.equals(committed)) {
            return false;
        }
        commit();
        return true;
    }

    public synchronized List<InterceptorBinding> getBindings() {
        // A copy, so callers cannot change pending through the returned list.
        return new ArrayList<InterceptorBinding>(pending);
    }

    /**
     * Puts the pending bindings in place of the committed ones.
     * @throws BciEngineException if the interceptor of a binding cannot be made; nothing is changed then
     */
    public synchronized void commit() throws BciEngineException {
        // All interceptors are resolved before the registry is touched; interceptors bound by
        // earlier iterations stay bound in the boot-side registry if a later one fails.
        for (InterceptorBinding binding : pending) {
            InterceptorRegistry.resolveInterceptor(binding);
        }
        InterceptorRegistry registry = context.getInterceptorRegistry();
        // Removal uses equals, so every registry entry equal to one of this session's committed
        // bindings goes.
        registry.getBindings().removeAll(committed);
        committed.clear();
        // committed gets its own copy of pending, so a later begin clearing pending does not touch
        // what is installed.
        committed.addAll(pending);
        // Bindings kept across commits were removed just above and are added again at the end; for
        // committed [A, B] and pending [B, C], the registry loses A and B, then gains B and C.
        registry.addInterceptorBindings(committed);
        if (logger.isDebugEnabled()) {
            logger.debug("committed " + committed.size() + " interceptor bindings");
        }
        // Only a session built with retransform true asks the context to apply changes; the
        // two-argument constructor, which every subclass shown here uses, passes false.
        if (retransform) {
            context.applyChanges();
        }
    }

    /**
     * end, apply, applyRules, finishRuleUpdate and continueRuleSet are plain aliases for commit.
     */
    public void end() {
        commit();
    }

    public void apply() {
        commit();
    }

    public void applyRules() {
        commit();
    }

    public void finishRuleUpdate() {
        commit();
    }

    public void continueRuleSet() {
        commit();
    }

    /** Takes the bindings of this session out of the engine. */
    public synchronized void reset() {
        // No applyChanges call is made here, even when retransform is set.
        pending.clear();
        context.getInterceptorRegistry().getBindings().removeAll(committed);
        committed.clear();
    }

    /**
     * releaseAll and clear are plain aliases for reset.
     */
    public void releaseAll() {
        reset();
    }

    public void clear() {
        reset();
    }
}
