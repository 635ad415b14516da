/*
 * Engine callback that records a class as a tracked call when its start event carries a context
 * registered in the owning CallRegistry. The call type comes from the registry's context map. The
 * entry is keyed and sourced by the dotted class name, and unregistered contexts are only logged.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EventContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookArgs;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookValue;
import com.fenvetra.ee.controller.api.constants.CallType;

class CallRegistryListener implements ConfigListener {

	final CallRegistry owner;
	
	CallRegistryListener(CallRegistry registry) {
		this.owner = registry;
	}
	
    @Override
    public void onCallStart(ClassInstrumentationEvent cie, EventContext ec) {
    	String classname = cie.getClassName();
    	// Class names arrive slash-separated, for example a/b/C, and are stored as a.b.C. The put
    	// replaces any existing CallInfo for that class, including a shared one, unlike trackCall.
    	if(CallRegistry.getCallTypes(owner).get(ec) != null) {
    		classname = classname.replace('/', '.');
    		CallType type = CallRegistry.getCallTypes(owner).get(ec);
			CallRegistry.getTrackedCalls(owner).put(classname, new CallInfo(type, classname));
    	} else {
    		CallRegistry.getLogger().debug(""+classname);
    	}
    }

    /**
     * Only call starts matter here, so the end event is deliberately ignored.
     */
    @Override
    public void onCallEnd(ClassInstrumentationEvent cie, HookValue hv,
            HookArgs ha, EventContext ec) {
        // Nothing to do
    }

}
