/*
 * Calls the agent's premain with no arguments and checks that it returns to the caller with the
 * agent kernel started on an existing install directory.
 */
package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.controller.api.constants.AgentType;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AgentEntryPointTest {

    @Test
    public void premainStartsTheAgentOnTheFolderOfTheAgentCodeAndReturnsToTheApplication() {
        AgentEntryPoint.premain(null, null);

        String installDir = AgentEntryPoint.getBaseInstallDirectory();
        assertTrue(new File(installDir).isDirectory());
        // The thread that called premain is recorded as the main thread.
        assertSame(Thread.currentThread(), AgentEntryPoint.getMainThread());
        assertEquals(installDir, JavaAgent.getRunningInstance().getHomeDirectory());
        assertEquals(AgentType.APP_AGENT, AgentKernel.getInstance().getAgentType());
        // The same install directory reaches the running Java agent and the kernel, which runs as
        // an app agent.
        assertEquals(installDir, AgentKernel.getInstance().getAgentInstallDirPath());
    }
}
