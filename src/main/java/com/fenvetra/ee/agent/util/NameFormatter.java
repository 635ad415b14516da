/*
 * Builds a display name from a class descriptor's target name followed by the values of a map
 * joined with dots, with the separator constant between the two parts.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ClassDescriptor;

import java.util.Iterator;
import java.util.Map;

public class NameFormatter {

	public static boolean debugMode;

	private final static String separator = "".intern();

	public static String formatName(Map<String, String> reverseClassNames, ClassDescriptor cls) {
		boolean obf = debugMode;
		StringBuilder sb = new StringBuilder();
		// The target name is left out when the descriptor is null or excluded, or when its target
		// or name is null.
		if(cls != null && !cls.isExcluded() && cls.getTarget() != null && cls.getTarget().getName() != null) {
			sb.append(cls.getTarget().getName());
			if(reverseClassNames != null && reverseClassNames.size()>0){
				sb.append(separator);
			}
		}
		// Values follow the map's key iteration order, with a dot between values but none after
		// the last. Example: target "Svc" and values "a", "b" give "Svc", then the separator, then
		// "a.b". A null value is appended as "null".
		if(reverseClassNames != null) {
			Iterator<String> i = reverseClassNames.keySet().iterator();
			int j=0;
			while(i.hasNext()) {
				Object k = i.next();
				sb.append(reverseClassNames.get(k));
				j++;
				if(j<reverseClassNames.size()) {
					sb.append(".");
				}
				// While debugMode is set, only the first value is appended.
				if (obf) {
					break;
				}
			}
		}
		return sb.toString();
	}
}
