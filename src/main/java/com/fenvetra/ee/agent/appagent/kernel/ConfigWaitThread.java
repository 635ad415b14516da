/*
 * Runs on its own thread to push pending service data and then waits for the first metric-send
 * outcome, printing progress lines to standard output. A MetricPrintObserver, added to the metric
 * service's result observable, counts down a one-count latch when a send result arrives. The
 * observer is registered before the flush, so a result caused by the flush still reaches the
 * latch. The wait is capped at 75 seconds, and every failure ends as a stack trace on standard
 * error.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.KernelContext;
import com.fenvetra.ee.agent.commonservices.CommonService;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ConfigWaitThread extends Thread {

    private final KernelContext context;
    /**
     * Six messages XOR-decoded at class load with keys cycling by position mod 5 through 74, 95,
     * 124, 9, 4.
     */
    private static final String[] msgs;

    // XOR-decoded messages
    static {String[] strs = new String[6];char[] chars = "".toCharArray();for (int i=0, len=chars.length; i < len; i++) {chars[i] = (char) (chars[i] ^ (i % 5 == 0? 74 : (i % 5 == 1? 95 : (i %5 == 2 ? 124 : (i%5 == 3? 9: 4)))));}strs[0] = new String(chars).intern();chars = "".toCharArray();for (int i=0, len=chars.length; i < len; i++) {chars[i] = (char) (chars[i] ^ (i % 5 == 0? 74 : (i % 5 == 1? 95 : (i %5 == 2 ? 124 : (i%5 == 3? 9: 4)))));}strs[1] = new String(chars).intern();chars = "".toCharArray();for (int i=0, len=chars.length; i < len; i++) {chars[i] = (char) (chars[i] ^ (i % 5 == 0? 74 : (i % 5 == 1? 95 : (i %5 == 2 ? 124 : (i%5 == 3? 9: 4)))));}strs[2] = new String(chars).intern();chars = "".toCharArray();for (int i=0, len=chars.length; i < len; i++) {chars[i] = (char) (chars[i] ^ (i % 5 == 0? 74 : (i % 5 == 1? 95 : (i %5 == 2 ? 124 : (i%5 == 3? 9: 4)))));}strs[3] = new String(chars).intern();chars = "".toCharArray();for (int i=0, len=chars.length; i < len; i++) {chars[i] = (char) (chars[i] ^ (i % 5 == 0? 74 : (i % 5 == 1? 95 : (i %5 == 2 ? 124 : (i%5 == 3? 9: 4)))));}strs[4] = new String(chars).intern();chars = "".toCharArray();for (int i=0, len=chars.length; i < len; i++) {chars[i] = (char) (chars[i] ^ (i % 5 == 0? 74 : (i % 5 == 1? 95 : (i %5 == 2 ? 124 : (i%5 == 3? 9: 4)))));}strs[5] = new String(chars).intern();msgs = strs;}

    public ConfigWaitThread(KernelContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        // The latch starts at 1, so a count still at 1 after await means 75 seconds passed without
        // any observer update. msgs[5] prints in both cases.
        try {
            CountDownLatch latch = registerLatchObserver();
            flushServices();
            System.out.println(msgs[3]);
            latch.await(75, TimeUnit.SECONDS);

            if (latch.getCount() == 1) {
                System.out.println(msgs[4]);
            }
            System.out.println(msgs[5]);
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    /**
     * Casts the agent context to AgentContext, so any other type throws ClassCastException, which
     * run catches.
     */
    private CountDownLatch registerLatchObserver() {
        CountDownLatch cdLatch = new CountDownLatch(1);
        ((AgentContext) context.getAgentContext()).getMetricService().getResultObservable().addObserver(
                new MetricPrintObserver(this, cdLatch));
        return cdLatch;
    }

    private void flushServices() {
        // Each step has its own try block, so the reporter still runs when the service lookup or
        // execute fails. A missing map entry gives null, and the NullPointerException from execute
        // is caught the same way.
        Map serviceMap = context.getServiceMap();

        try {
            CommonService s = (CommonService) serviceMap.get(msgs[2]);
            s.execute();
        } catch (Exception ex) {
            System.out.println(msgs[0]);
            ex.printStackTrace(System.err);
        }
        try {
            context.getReportingService().getReporter().report();
        } catch (Throwable ex) {
            System.out.println(msgs[1]);
            ex.printStackTrace(System.err);
        }
    }
}
