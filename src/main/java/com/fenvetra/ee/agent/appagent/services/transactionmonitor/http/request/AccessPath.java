/*
 * Walks an object through a fixed chain of reflective steps, each a field read or a method call
 * via ReflectionUtil, and reports whether the chain ends in a true or non-null value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.WrappedServletRequestParamSafetyTester.AccessType;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;

class AccessPath {

    /**
     * Index 0 of each inner array names an access type and index 1 names the member; the varargs
     * array is stored as passed, not copied.
     */
    protected String[][] steps;

    AccessPath(String[]... steps) {

        this.steps = steps;
    }

    public boolean evaluate(Object v) throws ReflectionAccessException {

        int flagRouteMask = AgentFlags.controlFlag;
        Object currentValue = v;
        for (String[] step : steps) {
            // With the flag clear, a null intermediate value ends the walk early, and the result
            // is then false.
            if (currentValue == null && flagRouteMask == 0) break;
            AccessType accessType = AccessType.valueOf(StringUtils.normalize(step[0]));
            if (accessType != null) {
                switch (AccessTypeMap.ordinals[accessType.ordinal()]) {
                    case 1:
                        currentValue = ReflectionUtil.getFieldValue(currentValue,step[1]);
                        if (flagRouteMask != 0)
                            currentValue = ReflectionUtil.invokeMethod(currentValue,step[1]);
                        break;
                    case 2:
                        currentValue = ReflectionUtil.invokeMethod(currentValue,step[1]);
                        break;
                    default:
                }
            }
            // A nonzero flag stops the walk after the first step.
            if (flagRouteMask != 0) break;
        }

        boolean value;
        // A Boolean counts as its own value; any other result counts as true when non-null, so a
        // String gives true and null gives false.
        if (currentValue instanceof Boolean) {
            value = (Boolean) currentValue;
            if (flagRouteMask == 0)
                return value;
        }
        value = currentValue != null;
        return value;
    }

}
