/*
 * Tests the instrumentation engine end to end. Bindings are committed through an
 * InstrumentationSession, the Target class is defined by a loader that passes its class file
 * through the engine's transform, and calling the loaded methods shows which interceptors ran.
 * Each test gets a fresh engine and session from setUp, and tearDown resets the session.
 * RecordingInterceptor keeps its calls in a static list that setUp clears. Every loadTarget call
 * uses a new loader, so each loaded copy of Target is transformed with the bindings present at
 * that moment, and bindings must be committed before loading.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.ErrorBudgetService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTransformListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodTransformInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceLifecycle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodTraceInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BciEngineServiceTest {

    private static final Logger logger = Logger.getLogger(BciEngineServiceTest.class.getName());
    /**
     * A nested class's binary name contains '$'; replacing '.' with '/' gives the internal name
     * that transform takes.
     */
    private static final String TARGET = Target.class.getName();

    private BciEngineService engine;
    private InstrumentationSession session;

    /**
     * Loaded copies of Target come from another loader, which takes this interface from its
     * parent, so the test reaches those copies through it; a cast to Target would fail.
     */
    public interface Api {
        String greet(String name);

        int untouched(int value);

        void fail(String message);
    }

    /**
     * Its methods cover a returned value, a method left unbound, a thrown exception, and a static
     * method with a long argument.
     */
    public static class Target implements Api {
        public String greet(String name) {
            return "hello " + name;
        }

        public int untouched(int value) {
            return value + 1;
        }

        public void fail(String message) {
            throw new IllegalStateException(message);
        }

        public static long twice(long value) {
            return value * 2;
        }
    }

    /** Records every call the engine makes to it. */
    public static class RecordingInterceptor extends AbstractInterceptor {
        /**
         * Bindings name only the interceptor class, so the test reads what was called through this
         * static list; each entry is "begin" or "end" followed by the values the hook received.
         */
        static final List<Object[]> calls = new ArrayList<Object[]>();
        private final int id = FastInterceptorClassRegistry.getNextId();

        public int getInterceptorId() {
            return id;
        }

        public String getName() {
            return "recording";
        }

        public String getDescription() {
            return "records calls";
        }

        /**
         * The returned "state" must come back as the state argument of the matching end call.
         */
        public Object onMethodBeginTracked(Object that, String className, String methodName, Object[] args, int interceptorId) {
            calls.add(new Object[]{"begin", methodName, args});
            return "state";
        }

        public void onMethodEndTracked(Object state, Object that, String className, String methodName, Object[] args,
                                       Throwable thrown, Object returnValue, int interceptorId) {
            calls.add(new Object[]{"end", methodName, state, thrown, returnValue});
        }
    }

    /** Throws on every entry and is called on no exit. */
    public static class FailingInterceptor extends AbstractInterceptor {
        public Object onMethodBeginTracked(Object that, String className, String methodName, Object[] args, int interceptorId) {
            throw new IllegalStateException("interceptor failed");
        }

        public boolean shouldCallOnMethodEnd() {
            return false;
        }
    }

    /** The safety service, recording the interceptors it breaks off instead of reporting them. */
    private static final class RecordingBudget extends ErrorBudgetService {
        /**
         * Holds className#methodName for each break, in the order the breaks were reported.
         */
        final List<String> breaks = new ArrayList<String>();

        RecordingBudget() {
            // The initialized flag is static; close clears it again, and the test calls close in a
            // finally block so that a failed assertion still leaves the flag off.
            setInitialized(true);
        }

        protected void reportBreak(String className, String methodName, int id) {
            breaks.add(className + '#' + methodName);
        }

        void close() {
            setInitialized(false);
        }
    }

    @Before
    public void setUp() {
        // The list is static and outlives each test, so it is emptied before every one.
        RecordingInterceptor.calls.clear();
        engine = new BciEngineService(null);
        session = new InstrumentationSession(logger, engine);
        // Starts the session that bind adds to and commits.
        session.begin();
    }

    @After
    public void tearDown() {
        // Removes this test's committed bindings from the engine, as
        // failedCommitChangesNothingAndResetRemovesBindings checks.
        session.reset();
    }

    /**
     * Adds the binding and commits at once, so any binding added to the session earlier is
     * committed together with it.
     */
    private void bind(String methodName, String[] parameterTypes, Class<?> interceptor) {
        session.addBinding(new InterceptorBinding(new MethodMatcher2(TARGET, new MethodSignature(methodName, parameterTypes)), interceptor));
        session.commit();
    }

    private Class<?> loadTarget() throws Exception {
        // Uses a new loader on every call, because one loader defines Target only once; a fresh
        // loader picks up the bindings committed since the last load.
        return new TransformingLoader(engine).loadClass(TARGET);
    }

    @Test
    public void projectInterceptorRunsWhenInstrumentedMethodIsCalled() throws Exception {
        bind("greet", new String[]{"java.lang.String"}, MethodTraceInterceptor.class);
        Api target = (Api) loadTarget().newInstance();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // MethodTraceInterceptor writes to standard output, so the output is captured here and the
        // original stream is restored in finally.
        System.setOut(new PrintStream(captured, true));
        String result;
        try {
            result = target.greet("world");
        } finally {
            System.setOut(out);
        }
        assertEquals("hello world", result);
        // The \R pattern splits on any line break, so the check does not depend on the platform's
        // separator; exactly two lines, each naming Target.greet, must have been printed.
        String[] lines = captured.toString().trim().split("\\R");
        assertEquals(Arrays.asList(TARGET + ".greet", TARGET + ".greet"), Arrays.asList(lines));
    }

    @Test
    public void onlyMatchingMethodsAndClassesAreInstrumented() throws Exception {
        bind("greet", new String[]{"java.lang.String"}, RecordingInterceptor.class);
        Api target = (Api) loadTarget().newInstance();
        // untouched has no binding, so the call returns 4 + 1 and records nothing.
        assertEquals(5, target.untouched(4));
        assertTrue(RecordingInterceptor.calls.isEmpty());
        // Under the ClassFileTransformer convention a null loader means the bootstrap loader;
        // transform must return null for it, the same null that TransformingLoader takes to mean
        // the class is left as it is.
        assertNull("bootstrap classes cannot see the boot-side registry here",
                engine.transform(null, TARGET.replace('.', '/'), null, null, readClass(TARGET)));
        byte[] other = readClass(Api.class.getName());
        // Neither Api nor RecordingInterceptor matches a binding, so transform returns null for
        // both.
        assertNull(engine.transform(getClass().getClassLoader(), Api.class.getName().replace('.', '/'), null, null, other));
        byte[] unmatched = readClass(RecordingInterceptor.class.getName());
        assertNull(engine.transform(getClass().getClassLoader(), RecordingInterceptor.class.getName().replace('.', '/'), null, null, unmatched));
    }

    @Test
    public void interceptorGetsArgumentsStateAndReturnValue() throws Exception {
        bind("twice", new String[]{"long"}, RecordingInterceptor.class);
        // twice is static and not on Api, so it is called by reflection; 21L in gives 42L out.
        Object result = loadTarget().getMethod("twice", long.class).invoke(null, 21L);
        assertEquals(42L, result);
        assertEquals(2, RecordingInterceptor.calls.size());
        Object[] begin = RecordingInterceptor.calls.get(0);
        assertEquals(Arrays.asList("begin", "twice"), Arrays.asList(begin[0], begin[1]));
        // The begin hook gets the arguments boxed in an array, here the single Long 21.
        assertEquals(Arrays.asList((Object) 21L), Arrays.asList((Object[]) begin[2]));
        Object[] end = RecordingInterceptor.calls.get(1);
        // The end hook gets the state returned by begin, no throwable, and the boxed return value
        // 42.
        assertEquals(Arrays.asList("end", "twice", "state", null, 42L), Arrays.asList(end));
    }

    @Test
    public void exceptionReachesInterceptorExitAndIsThrownOn() throws Exception {
        bind("fail", new String[]{"java.lang.String"}, RecordingInterceptor.class);
        Api target = (Api) loadTarget().newInstance();
        try {
            target.fail("boom");
            fail("exception expected");
        } catch (IllegalStateException e) {
            // Entry 0 is the begin call and entry 1 the end call.
            Object[] end = RecordingInterceptor.calls.get(1);
            assertEquals("end", end[0]);
            // The end hook sees the very exception the caller then catches, together with a null
            // return value.
            assertSame(e, end[3]);
            assertNull(end[4]);
        }
    }

    @Test
    public void failingInterceptorLeavesTheMethodAloneAndTheSafetyServiceBreaksItOff() throws Exception {
        RecordingBudget budget = new RecordingBudget();
        try {
            bind("greet", new String[]{"java.lang.String"}, FailingInterceptor.class);
            Api target = (Api) loadTarget().newInstance();
            // Every call must still return the method's own result although the interceptor throws
            // on entry each time; the loop makes enough calls for the budget to break the
            // interceptor off.
            for (int i = 0; i < 100; i++) {
                assertEquals("hello world", target.greet("world"));
            }
            // Exactly one break, for Target#greet, however many further calls follow it.
            assertEquals(Arrays.asList(TARGET + "#greet"), budget.breaks);
        } finally {
            budget.close();
        }
    }

    @Test
    public void exclusiveBindingKeepsOtherInterceptorsOff() throws Exception {
        // Matches untouched by name alone, with no parameter types.
        InterceptorBinding trace = new InterceptorBinding(new MethodMatcher2(TARGET, new String[]{"untouched"}), MethodTraceInterceptor.class);
        // This binding is added but not committed here; bind commits it together with the
        // RecordingInterceptor binding, and being exclusive it keeps RecordingInterceptor from
        // running.
        trace.setExclusive();
        session.addBinding(trace);
        bind("untouched", new String[]{"int"}, RecordingInterceptor.class);
        PrintStream out = System.out;
        // Discards MethodTraceInterceptor's output, which this test does not check.
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            ((Api) loadTarget().newInstance()).untouched(1);
        } finally {
            System.setOut(out);
        }
        assertTrue(RecordingInterceptor.calls.isEmpty());
    }

    @Test
    public void failedCommitChangesNothingAndResetRemovesBindings() throws Exception {
        bind("greet", new String[]{"java.lang.String"}, RecordingInterceptor.class);
        InstrumentationSession other = new InstrumentationSession(logger, engine);
        other.begin();
        // String.class is not an interceptor, so committing this session must fail.
        other.addBinding(new InterceptorBinding(new MethodMatcher2(TARGET, new String[]{"untouched"}), String.class));
        try {
            other.commit();
            fail("a class that is no interceptor cannot be bound");
        } catch (BciEngineException expected) {
            // The failed commit leaves the engine with only the binding committed through session.
            assertEquals(1, engine.getBindings().size());
        }
        session.reset();
        // reset takes session's binding out of the engine, so a newly loaded Target records
        // nothing.
        assertTrue(engine.getBindings().isEmpty());
        ((Api) loadTarget().newInstance()).greet("again");
        assertTrue(RecordingInterceptor.calls.isEmpty());
    }

    @Test
    public void updateKeepsCommittedBindingsAndReportsWhetherItChangedThem() throws Exception {
        bind("greet", new String[]{"java.lang.String"}, RecordingInterceptor.class);
        InterceptorBinding added = new InterceptorBinding(new MethodMatcher2(TARGET, new String[]{"untouched"}), RecordingInterceptor.class);
        session.beginUpdate();
        session.addBinding(added);
        // commitUpdate returns true when the update changed the bindings; adding one here makes
        // two.
        assertTrue(session.commitUpdate());
        assertEquals(2, engine.getBindings().size());
        session.beginUpdate();
        // An update that changes nothing returns false.
        assertFalse(session.commitUpdate());
        session.beginUpdate();
        session.removeBinding(added);
        assertTrue(session.commitUpdate());
        // Removing the added binding leaves only the greet binding, so untouched runs without
        // being recorded.
        assertEquals(1, engine.getBindings().size());
        ((Api) loadTarget().newInstance()).untouched(1);
        assertTrue(RecordingInterceptor.calls.isEmpty());
    }

    @Test
    public void bindingsRemovedThroughLikeBindingsLeaveTheEngine() throws Exception {
        // as the first-commit callers stop instance counting and cache hooks: the bindings to remove are made anew
        InterceptorBinding added = new InterceptorBinding(new MethodMatcher2(TARGET,
                new StringMatch(StringMatchType.EQUALS, "untouched")), RecordingInterceptor.class);
        engine.getBindingRegistry().addInterceptorBindings(Collections.singleton(added));
        // The binding removed is a separate object built the same way, yet the original leaves the
        // engine, so removal matches bindings by their content, not by identity.
        engine.getBindingRegistry().removeInterceptorBindings(Collections.singleton(new InterceptorBinding(new MethodMatcher2(TARGET,
                new StringMatch(StringMatchType.EQUALS, "untouched")), RecordingInterceptor.class)));
        assertTrue(engine.getBindings().isEmpty());
        ((Api) loadTarget().newInstance()).untouched(1);
        assertTrue(RecordingInterceptor.calls.isEmpty());
    }

    @Test
    public void matchRuleListenerIsToldAboutMatchingClassAndMethods() throws Exception {
        final List<String> told = new ArrayList<String>();
        // This rule tells its listener about classes that match TARGET, rather than binding an
        // interceptor to them.
        engine.getRuleRegistry().addRule(new MatchRule(new ClassMatcher(TARGET), new ClassTransformListener() {
            public void onClassTransform(ClassInfo classInfo, TransformContext context) {
                told.add(classInfo.getName());
            }

            public void onMethodTransform(ClassInfo classInfo, MethodTransformInfo transformInfo, MethodInfo methodInfo,
                                          TransformContext context) {
                told.add(methodInfo.getName() + methodInfo.getDescriptor());
            }
        }));
        loadTarget();
        // The class is reported before its methods, and each method as its name followed by its
        // JVM descriptor; (J)J means a long in and a long out.
        assertEquals(TARGET, told.get(0));
        assertTrue(told.contains("greet(Ljava/lang/String;)Ljava/lang/String;"));
        assertTrue(told.contains("twice(J)J"));
        told.clear();
        // Api does not match the rule's class, so the listener hears nothing.
        engine.transform(getClass().getClassLoader(), Api.class.getName().replace('.', '/'), null, null, readClass(Api.class.getName()));
        assertTrue(told.isEmpty());
    }

    @Test
    public void classSetListenerIsToldOnceOfEachClassAndItsBindingsApplyToThatClass() throws Exception {
        final List<String> told = new ArrayList<String>();
        // Listens for the class set named "servlets", which the interception point below fills.
        engine.getClassSetRegistry().addListener("servlets", new ServiceLifecycle() {
            public void onPropertyValuesChanged(String setName, Set<String> classNames) {
                told.add(setName + ":" + classNames);
                // as the first-commit listeners do: bind an interceptor to the class found and instrument it again
                engine.getRuleRegistry().addRule(new InterceptorBinding(new MethodMatcher2(classNames.iterator().next(),
                        new String[]{"untouched"}), RecordingInterceptor.class));
                engine.instrumentClasses(classNames.toArray(new String[0]));
            }
        });
        InterceptionPoint point = new InterceptionPoint(new MethodMatcher2(TARGET, new MethodSignature("greet", new String[]{"java.lang.String"})),
                MethodTraceInterceptor.class);
        // Puts every class this point matches into the "servlets" set.
        point.setClassSetName("servlets");
        session.addBinding(point);
        session.commit();
        // The first load matches the point, puts Target in the set and so tells the listener;
        // untouched returns 4 + 1 whether or not it is intercepted.
        assertEquals(5, ((Api) loadTarget().newInstance()).untouched(4));
        // A second load of the same class must not tell the listener again.
        loadTarget();
        assertEquals(Arrays.asList("servlets:[" + TARGET + "]"), told);
        // The second load calls nothing, so this recorded untouched call came from the instance
        // made above; the listener's binding therefore already applied to that first loaded copy.
        assertEquals("untouched", RecordingInterceptor.calls.get(0)[1]);
    }

    private static byte[] readClass(String name) throws IOException {
        // Reads the class file as built, untransformed, from the test's class path.
        InputStream in = BciEngineServiceTest.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** Defines the target class itself, from its class file passed through the engine's transformer. */
    private static final class TransformingLoader extends ClassLoader {
        private final BciEngineService engine;

        TransformingLoader(BciEngineService engine) {
            super(BciEngineServiceTest.class.getClassLoader());
            this.engine = engine;
        }

        /**
         * Overrides the two-argument loadClass to skip parent delegation for Target, which the
         * parent would otherwise return untransformed.
         */
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals(TARGET)) {
                return super.loadClass(name, resolve);
            }
            // defineClass throws if one loader defines the same name twice, so a class this loader
            // already holds is returned as it is.
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    byte[] classfile = readClass(name);
                    // Passes this loader, so the engine gets a non-null loader, unlike the
                    // bootstrap case checked in onlyMatchingMethodsAndClassesAreInstrumented.
                    byte[] transformed = engine.transform(this, name.replace('.', '/'), null, null, classfile);
                    // A null result means no change, so the original bytes are defined.
                    byte[] used = transformed != null ? transformed : classfile;
                    loaded = defineClass(name, used, 0, used.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return loaded;
        }
    }
}
