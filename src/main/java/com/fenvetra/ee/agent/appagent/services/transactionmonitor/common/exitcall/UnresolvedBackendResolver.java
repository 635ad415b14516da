/*
 * Resolves unresolved backend calls described in a request's app agent exit call info, covering
 * calls within the application and calls to another application. resolve reads the
 * single-application array, then the cross-application array, and turns each valid entry into an
 * ExitCallInfo mapped to a BackendReference or a CrossAppReference. It registers each of those
 * resolutions, then passes the request and the resolution to addRequestedEntities. isApplicable
 * accepts requests that have exit call info or a non-empty set of backend ids.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendReference;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppReference;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.ExitCallInfo;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;

public class UnresolvedBackendResolver extends ExitCallResolverBase {

	private static final Logger log = Logger.getLogger(decodeString(encodedToChars("")));

	public UnresolvedBackendResolver(ExitCallRegistry registry) {
		super(registry);
	}

	@Override
	public String getName() {
		return UnresolvedBackendResolver.strings[0];
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	public boolean isApplicable(RestRequest request) {
		AppAgentExitCallInfo callInfo = request.getAppAgentExitCallInfo();
		if (callInfo != null && callInfo.getExitCallInfo() != null) {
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
	public ResolutionResult resolve(RestRequest request) {
		ExitCallResolution resolutionInfo = null;
		AppAgentExitCallInfo callInfo = request.getAppAgentExitCallInfo();
		// resolutionInfo stays null unless exit call info is present. Once it is, both arrays may
		// be absent and still yield an empty resolution, which addRequestedEntities receives.
		if (callInfo != null) {
			ExitCallInfo exitCallInfo = callInfo.getExitCallInfo();
			if (exitCallInfo != null) {
				resolutionInfo = new ExitCallResolution();
				UnresolvedBackendCallInfo[] singleResolutionInfo = exitCallInfo.getResolutionInfo();
				if (singleResolutionInfo != null) {
					addResolutions(singleResolutionInfo, resolutionInfo);
				}

				UnresolvedBackendCallInfo[] crossAppResolutionInfo = exitCallInfo.getCrossAppResolutionInfo();
				if (crossAppResolutionInfo != null) {
					addResolutions(crossAppResolutionInfo, resolutionInfo);
				}
				addRequestedEntities(request, resolutionInfo);
			}
		}
		ResolutionResult result = new ResolutionResult(resolutionInfo);
		result.getCallIds().addAll(collectCallIds(request));
		return result;
	}

	/**
	 * With earlyExit clear, three kinds of entries are skipped: null entries, entries with an id
	 * of zero or less, and entries with neither a positive application component id nor a positive
	 * destination application id. The first two log a warning; the third logs a debug line only
	 * when debug is enabled.
	 */
	private void addResolutions(UnresolvedBackendCallInfo[] infoArray, ExitCallResolution resolutionInfo) {
		boolean earlyExit = RuntimeFlags.earlyExit;
		for (UnresolvedBackendCallInfo callInfo : infoArray) {
			if (callInfo == null) {
				log.warn(UnresolvedBackendResolver.strings[3]);
				if (!earlyExit) {
					continue;
				}
			}
			long id = callInfo.getId();
			if (id <= 0) {
				log.warn(UnresolvedBackendResolver.strings[2]);
				if (!earlyExit) {
					continue;
				}
			}
			long applicationComponentId = callInfo.getApplicationComponentId();
			long destinationApplicationId = callInfo.getDestinationApplicationId();
			if (applicationComponentId <= 0
					&& destinationApplicationId <= 0) {
				if (!log.isDebugEnabled()) {
					if (earlyExit) {
						break;
					}
					continue;
				}
				log.debug(UnresolvedBackendResolver.strings[1] + callInfo + UnresolvedBackendResolver.strings[4] + UnresolvedBackendResolver.strings[5]);
				if (!earlyExit) {
					continue;
				}
			}
			// The entry's own NodeResolutionInfo supplies the exit point type, properties and
			// subtype, so it must be non-null.
			NodeResolutionInfo callResolution = callInfo.getResolutionInfo();

			// The full name is needed because the imported ExitCallInfo is the REST request type
			// with the same simple name.
			com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo exitCallInfo =
							new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo(callResolution.getExitPointType(), NameValuePair.convertNameValuePairsToMap(callResolution.getProperties()));
			exitCallInfo.setExitPointSubtype(callResolution.getExitPointSubtype());

			ComponentKey unresolvedCallId = new ComponentKey(id);
			// A positive component id makes a same-application BackendReference. Otherwise, with
			// earlyExit clear, the destination application id makes a CrossAppReference keyed by
			// that ComponentKey's string form and registered with the cross-app flag true.
			// Example: id 9 with component 5 gives BackendReference(key 5, key 9); id 9 with
			// component 0 and destination 15 gives a CrossAppReference for key 15 and key 9.
			if (applicationComponentId > 0) {
				ComponentKey backendId = new ComponentKey(applicationComponentId);
				resolutionInfo.getCallMappings().put(exitCallInfo, new BackendReference(backendId, unresolvedCallId));
				registerResolution(resolutionInfo, backendId, unresolvedCallId, false);
			}
			if (applicationComponentId <= 0 || earlyExit) {
				ComponentKey crossAppNodeId = new ComponentKey(destinationApplicationId);
				resolutionInfo.getCallMappings().put(exitCallInfo, new CrossAppReference(crossAppNodeId.toString(), unresolvedCallId));
				registerResolution(resolutionInfo, crossAppNodeId, unresolvedCallId, true);
			}
			// The call is listed once, whichever kind of reference it received.
			resolutionInfo.getExitCalls().add(exitCallInfo);
			// With earlyExit set, the loop ends after the first entry that gets this far.
			if (earlyExit) {
				break;
			}
		}
	}

	private static char[] encodedToChars(String encodedString) {
		char[] chars = encodedString.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 39;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] ^= i % 5 == 0 ? 125 : i % 5 == 1 ? 119 : i % 5 == 2 ? 37 : i % 5 == 3 ? 67 : 39;
		}
		return new String(chars).intern();
	}

	private static final String[] strings = {decodeString(encodedToChars("")),
			decodeString(encodedToChars("")),
			decodeString(encodedToChars("")),
			decodeString(encodedToChars("")),
			decodeString(encodedToChars("")),
			decodeString(encodedToChars(""))};
}
