/*
 * Carries what one resolver produced for a request: a resolution, which may be null, plus sets of
 * call ids and removed backend ids that callers fill through the getters. The resolvers construct
 * it and add their call ids directly into the returned set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.RuntimeFlags;

import java.util.HashSet;
import java.util.Set;

public class ResolutionResult {
	
	private final ExitCallResolution resolutionInfo;
	/**
	 * Mutable, unsynchronized and returned as is by its getter, so additions made by callers land
	 * here.
	 */
	private final Set<Long> callIds = new HashSet<Long>();
	private final Set<Long> removedBackendIds = new HashSet<Long>();

	public ResolutionResult(ExitCallResolution resolutionInfo) {
		this.resolutionInfo = resolutionInfo;
	}
	
	public ExitCallResolution getResolutionInfo() {
		return this.resolutionInfo;
	}
	
	public Set<Long> getCallIds() {
		return this.callIds;
	}

	public Set<Long> getRemovedBackendIds() {
		return this.removedBackendIds;
	}

	/**
	 * Returns null when no resolution was made; otherwise builds a new RegistryState on every
	 * call.
	 */
	public RegistryState getRegistryState() {
		return this.resolutionInfo == null ? null : new RegistryState(this.resolutionInfo);
	}
	
	@Override
	public String toString() {
		boolean earlyExit = RuntimeFlags.earlyExit;
		// The description holds a prefix, the labelled resolution and the call ids; removed
		// backend ids are left out.
		StringBuilder builder = new StringBuilder(strings[2]);
		builder.append(strings[1]).append(this.resolutionInfo);
		builder.append(strings[0]).append(this.callIds);
		builder.append('}');
		String text = builder.toString();
		if (RuntimeFlags.toggleEnabled) {
			RuntimeFlags.earlyExit = !earlyExit;
		}
		return text;
	}
	
	private static final String[] strings;
	
	static {
		String[] decodedStrings = new String[3];
        decodedStrings[0] = decodeString("".toCharArray());
        decodedStrings[1] = decodeString("".toCharArray());
        decodedStrings[2] = decodeString("".toCharArray());
        strings = decodedStrings;
	}	
	
 	private static String decodeString(char[] chars) {
    	for (int i = 0, len = chars.length; i < len; i++) {
    		chars[i] ^= i % 5 == 0 ? 0x0b : i % 5 == 1 ? 0x1f : i % 5 == 2 ? 0x2b : i % 5 == 3 ? 0x4a : 0x0e;
    	}
    	return new String(chars).intern();
    }
}
