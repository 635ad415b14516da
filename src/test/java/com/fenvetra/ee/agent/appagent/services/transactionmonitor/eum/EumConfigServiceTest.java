/*
 * Checks that EumConfigService applies a later configuration that has no script template, rather
 * than stopping at the missing template. Each configuration is assembled by writing private fields
 * through RunningKernel.set, and the monitor's instrumentation engine and the service's rule
 * manager are set the same way before the first update.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EumConfigServiceTest {

    /** A configuration answer from the controller, with the given script template and time of change. */
    private static RestRequest configuration(String template, long lastModified) throws Exception {
        // Each level of the answer is wired through a private field, from the EUM settings up to
        // the request the service reads.
        EUMConfiguration eum = new EUMConfiguration();
        RunningKernel.set(eum, EUMConfiguration.class, "injectedJSTemplate", template);
        ApplicationConfiguration application = new ApplicationConfiguration();
        RunningKernel.set(application, ApplicationConfiguration.class, "eumConfiguration", eum);
        application.setLastModificationTimestamp(lastModified);
        RestRequest request = new RestRequest(null, "localhost", 8090, "/");
        RunningKernel.set(request, RestRequest.class, "applicationConfiguration", application);
        return request;
    }

    @Test
    public void anUpdateWithoutTheTemplateIsAppliedWhole() throws Exception {
        // the engine the rule manager hands its rules to
        RunningKernel.set(TransactionMonitorService4.getTransactionMonitor(), TransactionMonitor.class, "instrumentationContext", new BciEngineService(null));
        RunningKernel.set(null, EumConfigService.class, "ruleManager", new EumRuleManager());
        EumConfigService.getInstance().configure(configuration("<script>{0}</script>", 1L));

        // The second update has no template and a newer timestamp, 2 after 1.
        EumConfigService.getInstance().configure(configuration(null, 2L));

        // The last-modified value becomes 2 only if the second update was applied in full.
        assertEquals(2L, EumConfigService.getInstance().getLastModified());
    }
}
