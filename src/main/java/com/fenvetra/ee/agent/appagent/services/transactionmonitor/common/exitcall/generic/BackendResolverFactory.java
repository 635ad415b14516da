/*
 * Creates a backend resolver from its class by reflection, passing the delegate to its
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.lang.reflect.InvocationTargetException;

public class BackendResolverFactory {

    public static AGenericExitTypeBackendResolver createResolver(Class resolverClass,
                                                    AGenericExitPointDelegate delegate) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        boolean flagUc = AgentFlags.flagUc;
        // Takes the first declared constructor, and that array has no guaranteed order, so
        // resolver classes should declare a single constructor taking the delegate. Exceptions
        // thrown by the constructor arrive wrapped in InvocationTargetException.
        AGenericExitTypeBackendResolver resolver = (AGenericExitTypeBackendResolver) (resolverClass.getDeclaredConstructors()[0]).newInstance(delegate);
        if(AgentFlags.stateA) {
            AgentFlags.flagUc = !flagUc;
        }
        return resolver;
    }
}
