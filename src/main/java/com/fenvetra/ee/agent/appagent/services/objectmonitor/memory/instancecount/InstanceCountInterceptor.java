/*
 * An interceptor that reports each instrumented object to the agent's event service whenever
 * instance tracking is on. It gets its name, description and trigger method name from the static
 * block, and its id from the ordinal of a registry enum constant. When the intercepted method's
 * name equals the trigger name, it also calls the inherited onTriggered hook.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AbstractInterceptor;

public class InstanceCountInterceptor extends AbstractInterceptor {

    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final int interceptorId;
    private static final String triggerMethodName;

    // Each string is XOR-decoded with a five-value rotating key.
    static {
        // The three strings are built in the order trigger name, description, name; interceptorId
        // is an enum ordinal, so it changes if the registry's Id constants are reordered.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 119 : (i % 5) == 1 ? 25 : (i % 5) == 2 ? 31 : (i % 5) == 3 ? 26 : 96));
        }
        triggerMethodName = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 119 : (i % 5) == 1 ? 25 : (i % 5) == 2 ? 31 : (i % 5) == 3 ? 26 : 96));
        }
        interceptorDescription = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 119 : (i % 5) == 1 ? 25 : (i % 5) == 2 ? 31 : (i % 5) == 3 ? 26 : 96));
        }
        interceptorName = new String(chars).intern();
        interceptorId = FastInterceptorClassRegistry.Id.ClassInstanceCreationInterceptor.ordinal();
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    protected Object intercept(Object instrumentedObject, String instrumentedObjectType, String methodName, Object[] args, int timesInvoked) {
        Object result;
        if (!InstanceTrackerApplier.disabled && MonitorConfigUtil.isEnabled()) {
            ObjectMonitorService.getAgentOperations().getEventService().onObjectTracked(instrumentedObject, timesInvoked);
            if (triggerMethodName.equals(methodName)) {
                this.onTriggered();
            }

            result = null;
            return result;
        } else {
            result = null;
            return result;
        }
    }

    public int getInterceptorId() {
        return interceptorId;
    }
}
