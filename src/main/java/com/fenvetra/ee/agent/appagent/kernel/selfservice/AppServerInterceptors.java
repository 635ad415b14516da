/*
 * Installs and later removes bytecode interceptors on two target classes, each matched by exact
 * class name. The constructor registers one entry-interceptor instance and one exit-interceptor
 * instance with the boot registry. install() adds class matchers to the transaction monitor's
 * instrumentation context, builds four method-to-interceptor bindings and commits them in one
 * session. uninstall() clears that session, removes the same four bindings and commits again.
 * Every name, signature and the logger name come from text decoded once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.List;

/** Installs and removes the interceptors used while the node name is being resolved. */
class AppServerInterceptors {

    /**
     * Stays null until install() reaches the point where the session is created; uninstall() uses
     * null to mean there is nothing to remove.
     */
    private InstrumentationSession registration;
    /**
     * The four bindings are kept after install() so that uninstall() can remove exactly the
     * objects that were added; each pairs a method matcher with an interceptor class.
     */
    private InterceptorBinding entryBinding;
    private InterceptorBinding entryBindingAlt;
    private InterceptorBinding exitBinding;
    private InterceptorBinding exitBindingAlt;
    
    private static
    final Logger logger;
    /**
     * Decoded text table built in the static block: index 0 is the suffix for error reports, and
     * indexes 1 to 7 supply the class, method and parameter names used in the signatures.
     */
    private static final String[] strings;
    private static final String matchPatternA;
    private static final String matchPatternB;
    private static final MethodSignature defaultSignature;
    private static final MethodSignature altSignature;
    private static final MethodSignature primarySignature;
    private static final MethodSignature secondarySignature;
    /**
     * Holds the secondary signature first and the primary second, so one matcher built from this
     * list covers the one-parameter and two-parameter forms.
     */
    private static final List<MethodSignature> signatureList;
    
    /**
     * Registers one instance each of the entry and exit interceptors with the boot registry when
     * the object is built, before install() can be called.
     */
    AppServerInterceptors() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new
              EntryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new
              ExitInterceptor());
    }
    
    /**
     * Each target class gets two bindings: one fixed signature routed to EntryInterceptor, and the
     * signature list routed to ExitInterceptor.
     */
    void install() {
        ClassMatcher matcherA = new
              ClassMatcher(new StringMatch(StringMatchType.EQUALS, matchPatternA));
        ClassMatcher matcherB = new
              ClassMatcher(new StringMatch(StringMatchType.EQUALS, matchPatternB));
        try {
            InstrumentationContext bciContext = TransactionMonitorService.getInstance().
                  getInstrumentationContext();
            // Both class names are added to the context's registry before any binding is built or
            // committed.
            bciContext.getRegistry().addMatcher(matcherA);
            bciContext.getRegistry().addMatcher(matcherB);
            MethodMatcher methodMatcher;
            methodMatcher = new MethodMatcher(matchPatternA, defaultSignature);
            this.entryBinding = new InterceptorBinding(methodMatcher,
                                                       EntryInterceptor.class);
            methodMatcher = new MethodMatcher(matchPatternA, signatureList);
            this.entryBindingAlt = new InterceptorBinding(methodMatcher,
                                                          ExitInterceptor.class);
            methodMatcher = new MethodMatcher(matchPatternB, altSignature);
            this.exitBinding = new InterceptorBinding(methodMatcher, EntryInterceptor.class);
            methodMatcher = new MethodMatcher(matchPatternB, signatureList);
            this.exitBindingAlt = new InterceptorBinding(methodMatcher, ExitInterceptor.class);
            // The session batches the four adds between begin() and commit(); if any step throws
            // BciEngineException, the error is reported, and the fields assigned up to that point
            // keep their values.
            this.registration = new InstrumentationSession(logger, bciContext, true);
            this.registration.begin();
            this.registration.add(this.entryBinding);
            this.registration.add(this.entryBindingAlt);
            this.registration.add(this.exitBinding);
            this.registration.add(this.exitBindingAlt);
            this.registration.commit();
        }
        catch (BciEngineException e) {
            // Report text is this class's simple name followed by strings[0]; the same suffix is
            // used for failures during uninstall.
            e.report(logger, this.getClass().getSimpleName() + strings[0]);
        }
    }
    
    /**
     * Does nothing when install() never got as far as creating the session.
     */
    void uninstall() {
        if (this.registration != null) {
            try {
                // Clears the session first, then removes the four bindings, and commits so the
                // removals take effect as one batch.
                this.registration.clear();
                this.registration.remove(this.entryBinding);
                this.registration.remove(this.entryBindingAlt);
                this.registration.remove(this.exitBinding);
                this.registration.remove(this.exitBindingAlt);
                this.registration.commit();
            }
            catch (BciEngineException e) {
                e.report(logger, this.getClass().getSimpleName() + strings[0]);
            }
        }
    }

    /**
     * Copies the characters; only a one-character input gets an extra xor with 81. Combined with
     * the xor with 83 that decodeXorChars applies at index 0, a single character ends up xored
     * with 2 (81 ^ 83).
     */
    private static char[] toXorChars(final String protect) {
        char[] obf = protect.toCharArray();
        if (obf.length == 1) {
            obf[0] ^= (char)81; // single-character strings get an extra xor
        }
        return obf;
    }

    /**
     * XORs each character in place with a key picked by its position modulo 5, so the keys repeat
     * every five characters; position 7, for example, uses the index-2 key, 112.
     */
    private static String decodeXorChars(final char[] obf) {
        for (int i = 0, obfLength = obf.length; i < obfLength; ++i) {
            char c = obf[i];
            switch (i % 5) {
                case 0:
                    c ^= (char)83;
                    break;
                case 1:
                    c ^= (char)16;
                    break;
                case 2:
                    c ^= (char)112;
                    break;
                case 3:
                    c ^= (char)51;
                    break;
                default:
                    c ^= (char)81;
                    break;
            }
            obf[i] = c;
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(obf).intern();
    }

    static {
        // The table has to be filled before the logger and signatures below, because they read
        // entries from it.
        String[] early = new String[8];

        matchPatternB = decodeXorChars(toXorChars(""));

        matchPatternA = decodeXorChars(toXorChars(""));

        early[0] = decodeXorChars(toXorChars(""));

        early[1] = decodeXorChars(toXorChars(""));

        early[2] = decodeXorChars(toXorChars(""));

        early[3] = decodeXorChars(toXorChars(""));

        early[4] = decodeXorChars(toXorChars(""));

        early[5] = decodeXorChars(toXorChars(""));

        early[6] = decodeXorChars(toXorChars(""));

        early[7] = decodeXorChars(toXorChars(""));

        strings = early;

        // The logger name is decoded separately and is not kept in the table.
        logger = Logger.getLogger(decodeXorChars(toXorChars("")));
        // Both fixed signatures take no parameters; the two list signatures differ only by the
        // extra strings[1] parameter type.
        defaultSignature =
                new MethodSignature(strings[3], strings[6], new String[0]);
        altSignature = new MethodSignature(
                    strings[3], strings[5], new String[0]);
        primarySignature = new MethodSignature(
                    strings[2],
                    strings[7],
                    new String[]{strings[4], strings[1]});
        secondarySignature = new MethodSignature(
                    strings[2], strings[7], new String[]{strings[4]});
        signatureList = Arrays.asList(new MethodSignature[]{
            secondarySignature, primarySignature
        });
    }
}
