/*
 * Resolves backend exit calls from the machines IP/port configuration in a controller REST
 * request, and keeps the registry counter in step with that configuration's timestamp.
 * isApplicable accepts a request that carries that configuration or a non-empty set of backend
 * ids. initFromConfig copies the configuration timestamp into the registry counter, and
 * applyTimestamp writes the current counter onto a request unless a reset was requested. resolve
 * turns each node resolution entry into an ExitCallInfo mapped to its backend and unresolved-call
 * keys, and records it through the inherited registerResolution.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendReference;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;

public class MachinesConfigResolver extends TimestampedExitCallResolver {

    public static final Logger log = Logger.getLogger(decodeString(encodedToChars("")));

    public MachinesConfigResolver(ExitCallRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return MachinesConfigResolver.strings[0];
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    public boolean isApplicable(RestRequest request) {
        // Either source qualifies the request; backend ids are looked up under the string name of
        // the BACKEND entity type.
        if (request.getMachinesIPPortConfig() != null) {
            return true;
        }
        Map<String, Set<Long>> idsMap = request.getEntityIdsByType();
        if (idsMap != null) {
            Set<Long> backendIds = idsMap.get(EntityType.BACKEND.toString());
            if (backendIds != null && !backendIds.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyTimestamp(RestRequest request) {
        // A reset request gets -1 instead of the counter and, with the earlyExit flag clear, keeps
        // that value.
        if (request.isTimestampReset()) {
            request.setTimestamp(-1L);
            if (!RuntimeFlags.earlyExit) {
                return;
            }
        }
        // Reads the registry counter, which initFromConfig sets from the configuration timestamp.
        long timestamp = this.registry.getCounter();
        if (log.isTraceEnabled()) {
            log.trace(MachinesConfigResolver.strings[1] + timestamp + "");
        }
        request.setTimestamp(timestamp);
    }

    @Override
    public void initFromConfig(RestRequest request) {
        // The superclass setup runs first; the counter is overwritten only when the request
        // carries a configuration, and otherwise keeps its previous value.
        super.initFromConfig(request);
        MachinesIPPortConfig machinesConfig = request.getMachinesIPPortConfig();
        if (machinesConfig != null) {
            this.registry.setCounter(machinesConfig.getTimestamp());
        }
    }

    @Override
    public ResolutionResult resolve(RestRequest request) {
        // Read once so that all three loops below test the same value.
        boolean earlyExit = RuntimeFlags.earlyExit;
        ExitCallResolution resolutionInfo = null;
        MachinesIPPortConfig machinesConfig = request.getMachinesIPPortConfig();
        // Without a configuration resolutionInfo stays null, and the result then carries only the
        // call ids.
        if (machinesConfig != null) {
            resolutionInfo = new ExitCallResolution();
            Map<Long, Map<Long, NodeResolutionInfo[]>> backendIdVsUnresolvedIdVsConfigInfo = machinesConfig.getComponentIdVsUnresolvedIdVsResolutionInfo();
            if (log.isDebugEnabled()) {
                log.debug(MachinesConfigResolver.strings[2] + backendIdVsUnresolvedIdVsConfigInfo);
            }
            if (backendIdVsUnresolvedIdVsConfigInfo != null) {
                // Keys are backend ids, then unresolved call ids; each inner map and array must be
                // non-null, because they are iterated without checks. Example: {7: {42: [a, b]}}
                // gives two ExitCallInfo objects, each mapped to BackendReference(key 7, key 42)
                // and each registered as a non-cross-app resolution.
                for (Long backendId : backendIdVsUnresolvedIdVsConfigInfo.keySet()) {
                    Map<Long, NodeResolutionInfo[]> unresolvedIdVsConfigInfo = backendIdVsUnresolvedIdVsConfigInfo.get(backendId);
                    for (Long unresolvedCallId : unresolvedIdVsConfigInfo.keySet()) {
                        NodeResolutionInfo[] configInfoArray = unresolvedIdVsConfigInfo.get(unresolvedCallId);
                        // With earlyExit clear every entry is processed; with it set each loop
                        // stops after its first pass, so at most one entry is handled.
                        for (NodeResolutionInfo configInfo : configInfoArray) {
                            Map<String, String> callProperties = NameValuePair.convertNameValuePairsToMap(configInfo.getProperties());
                            ExitCallInfo callInfo = new ExitCallInfo(configInfo.getExitPointType(), callProperties);
                            callInfo.setExitPointSubtype(configInfo.getExitPointSubtype());
                            ComponentKey backendCompKey = new ComponentKey(backendId);
                            ComponentKey unresolvedCallCompKey = new ComponentKey(unresolvedCallId);
                            resolutionInfo.getCallMappings().put(callInfo, new BackendReference(backendCompKey, unresolvedCallCompKey));
                            // false marks a same-application backend; UnresolvedBackendResolver
                            // passes true for cross-application targets.
                            registerResolution(resolutionInfo, backendCompKey, unresolvedCallCompKey, false);
                            resolutionInfo.getExitCalls().add(callInfo);
                            if (earlyExit) {
                                break;
                            }
                        }
                        if (earlyExit) {
                            break;
                        }
                    }
                    if (earlyExit) {
                        break;
                    }
                }
            }
        }
        // A result is returned even when nothing was resolved, and the inherited collectCallIds
        // supplies its call ids.
        ResolutionResult result = new ResolutionResult(resolutionInfo);
        result.getCallIds().addAll(collectCallIds(request));
        return result;
    }

    private static char[] encodedToChars(String encodedString) {
    	char[] chars = encodedString.toCharArray();
    	if (chars.length == 1) {
    		chars[0] ^= 0x3c;
    	}
    	return chars;
    }
    
    private static String decodeString(char[] chars) {
    	for (int i = 0, len = chars.length; i < len; i++) {
    		chars[i] ^= i % 5 == 0 ? 0x27 : i % 5 == 1 ? 0x53 : i % 5 == 2 ? 0x25 : i % 5 == 3 ? 0x20 : 0x3c;
    	}
    	return new String(chars).intern();
    }
    
    private static final String[] strings = {decodeString(encodedToChars("")),
            decodeString(encodedToChars("")),
            decodeString(encodedToChars(""))};
}
