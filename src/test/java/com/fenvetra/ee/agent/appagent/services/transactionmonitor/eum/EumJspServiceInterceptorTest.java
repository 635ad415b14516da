/*
 * Tests that end user monitoring parser rules make woven application classes write the monitoring
 * header and footer into their own page writers. engineInjecting sets a new engine as the
 * transaction monitor's instrumentation context, starts the kernel, installs a delegate that
 * answers true only to the method the test names, and sets the script the header carries. Each
 * test then registers rules through EumRuleManager, weaves the application classes so the engine
 * applies those rules, calls the woven method and checks both the writer's text and the EUM
 * context's state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EumJspServiceInterceptorTest {

    /** A page writer of the application: what it is given to print is kept. */
    public static class PageWriter {
        /**
         * Holds all text passed to print, println and write, in order, so toString shows exactly
         * what reached the page, injected text included.
         */
        private final StringBuilder page = new StringBuilder();

        public void print(String text) {
            page.append(text);
        }

        public void println(String text) {
            page.append(text).append('\n');
        }

        public void write(String text) {
            page.append(text);
        }

        public String toString() {
            return page.toString();
        }
    }

    /** A page of the application, rendered into the writer it is given. */
    public static class Page {
        public void render(PageWriter out) {
            // Writes only the closing tag, so any footer injected into the writer shows up before
            // it.
            out.print("</html>");
        }
    }

    /** A parser rule from the controller: at the writer's method, write through its write(String). */
    private static EUMParserRule parserRule(String methodName, String headerPrefix) throws Exception {
        return parserRule(PageWriter.class, methodName, String.class, -1, headerPrefix);
    }

    /** A parser rule from the controller: at the method, write through write(String) of its target, or of its argument at the index. */
    private static EUMParserRule parserRule(Class<?> type, String methodName, Class<?> parameterType, int paramIndex, String headerPrefix) throws Exception {
        POJOMethodDefinition method = new POJOMethodDefinition();
        method.setClassName(type.getName());
        method.setMethodParameterTypes(new String[]{parameterType.getName()});
        // The method name, the match type and the rule's fields are set by reflection through
        // RunningKernel.set, naming the class that declares each field.
        RunningKernel.set(method, POJOMethodDefinition.class, "methodName", methodName);
        RunningKernel.set(method, POJOMethodDefinition.class, "matchType", POJOMatchType.MATCHES_CLASS);
        EUMParserRule rule = new EUMParserRule();
        RunningKernel.set(rule, EUMParserRule.class, "methodDefinition", method);
        RunningKernel.set(rule, EUMParserRule.class, "headerPrefix", headerPrefix);
        RunningKernel.set(rule, EUMParserRule.class, "invokeClassName", type.getName());
        RunningKernel.set(rule, EUMParserRule.class, "invokeMethodName", methodName);
        RunningKernel.set(rule, EUMParserRule.class, "paramIndexes", paramIndex);
        RunningKernel.set(rule, EUMParserRule.class, "writeMethodName", "write");
        RunningKernel.set(rule, EUMParserRule.class, "writeMethodParams", String.class.getName());
        return rule;
    }

    /**
     * The agent's engine, with a request being served that the controller has end user monitoring injected into,
     * where the delegate answers yes to the one question asked.
     */
    private static BciEngineService engineInjecting(String due) throws Exception {
        BciEngineService engine = new BciEngineService(null);
        RunningKernel.set(TransactionMonitorService4.getTransactionMonitor(), TransactionMonitor.class, "instrumentationContext", engine);
        RunningKernel.start();
        // Every method of the delegate answers whether its name equals due, so of its boolean
        // questions only the one named there gets true.
        IEndUserMonitoringDelegate delegate = (IEndUserMonitoringDelegate) Proxy.newProxyInstance(IEndUserMonitoringDelegate.class.getClassLoader(),
                new Class<?>[]{IEndUserMonitoringDelegate.class}, (proxy, method, args) -> method.getName().equals(due));
        AgentKernel3 lifeCycle = (AgentKernel3) JavaAgent.getRunningInstance().getKernel().getLifeCycleManager();
        RunningKernel.set(lifeCycle, AgentKernel3.class, "endUserMonitoring", delegate);
        // the header script, which the configuration fills in from a template of blank name
        RunningKernel.set(null, EumConfigService.class, "injectedScript", "<script>eum</script>");
        return engine;
    }

    @Test(timeout = 20000)
    public void aParserRuleWritesTheHeaderIntoTheWriterAtItsMethodOnly() throws Exception {
        BciEngineService engine = engineInjecting("doInjectHeader");

        // Two rules are set, on print and on println. Only print is called below, so the <link>
        // prefix must not appear.
        new EumRuleManager().setParserRules(new EUMParserRule[]{parserRule("print", "<meta>"), parserRule("println", "<link>")});
        Class<?> woven = WovenClasses.weave(engine, PageWriter.class);
        Object writer = woven.getConstructor().newInstance();
        woven.getMethod("print", String.class).invoke(writer, "<html>");

        // The header goes before the original text: the rule's prefix <meta>, then the injected
        // script, then <html> as the page passed it.
        assertEquals("<meta><script>eum</script><html>", writer.toString());
        // After the header the EUM context is paused, which is the state the footer test starts
        // from.
        assertTrue(TransactionMonitorService4.getInstance().getEumContext().isPaused());
    }

    @Test(timeout = 20000)
    public void onceTheHeaderIsInTheFooterIsWrittenIntoTheArgumentTheRuleNames() throws Exception {
        BciEngineService engine = engineInjecting("doInjectFooter");
        // Pausing first puts the context in the state the header leaves it in, without writing a
        // header.
        TransactionMonitorService4.getInstance().getEumContext().pause();

        new EumRuleManager().setParserRules(new EUMParserRule[]{parserRule(Page.class, "render", PageWriter.class, 0, "<meta>")});
        // One loader over the test class weaves both nested classes, so the PageWriter parameter
        // of Page.render resolves to the same woven class the writer is made from. A writer from
        // the test's own loader would not be accepted by invoke.
        ClassLoader woven = WovenClasses.weaving(engine, EumJspServiceInterceptorTest.class);
        Class<?> writerType = woven.loadClass(PageWriter.class.getName());
        Object writer = writerType.getConstructor().newInstance();
        Object page = woven.loadClass(Page.class.getName()).getConstructor().newInstance();
        page.getClass().getMethod("render", writerType).invoke(page, writer);

        // appendMetadata(null) gives the footer text the context produces. The rule must have
        // written it into the render argument before render printed </html>.
        String footer = TransactionMonitorService4.getInstance().getEumContext().appendMetadata(null).toString();
        assertEquals(footer + "</html>", writer.toString());
        assertTrue(TransactionMonitorService4.getInstance().getEumContext().isFlushed());
    }
}
