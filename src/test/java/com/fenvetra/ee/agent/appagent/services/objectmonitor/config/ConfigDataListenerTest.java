/*
 * Checks that ConfigDataListener passes the new operations found in a controller answer on to the
 * object monitor's operations. RunningKernel.allocate supplies a RecordingOperations, which
 * CollectionFactory wraps. That instance records every collection it receives in a static list. An
 * answer without operation info must not reach it.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.ConfigDataChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.CollectionFactory;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectMonitorOperations;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.rest.controller.request.AppAgentOperationInfo;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ConfigDataListenerTest {

    /**
     * Static so the nested class can reach it. It is never cleared, so anything else adding to it
     * in this JVM would change the size asserted below.
     */
    static final List<Collection<AppAgentOperation>> processed = new ArrayList<Collection<AppAgentOperation>>();

    // The object monitor's operations as the listener hands them on; their own constructor needs a started agent
    static class RecordingOperations extends ObjectMonitorOperations {
        RecordingOperations() {
            // Passes null for all four of the parent constructor's arguments.
            super(null, null, null, null);
        }

        @Override
        public Collection<AppAgentOperation> processOperations(Collection<AppAgentOperation> operations) {
            // Records the exact collection received and returns it unchanged.
            processed.add(operations);
            return operations;
        }
    }

    @Test
    public void operationsOnMonitoredObjectsInTheControllersAnswerReachTheObjectMonitor() throws Exception {
        ConfigDataChangeListener listener = new ConfigDataListener(new CollectionFactory(RunningKernel.allocate(RecordingOperations.class)));
        AppAgentOperationInfo info = new AppAgentOperationInfo();
        info.addToNewOperation(new AppAgentOperation());
        RestRequest answer = new RestRequest(null, null, 0, null);
        answer.setAppAgentOperationInfo(info);

        // how the configuration channel hands each listener the answer
        listener.onAnswer(answer);
        // An answer with no operation info, which must add nothing to processed.
        listener.onAnswer(new RestRequest(null, null, 0, null));

        assertEquals(1, processed.size());
        // assertSame requires the listener to pass on the info's own collection, not a copy.
        assertSame(info.getNewOperations(), processed.get(0));
    }
}
