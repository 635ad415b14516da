/*
 * Turns a sampled class and method name into a ResolvedCall for snapshot reporting. resolve first
 * asks SnapshotService4 for a CallInfo by class name. It then optionally tries the ColdFusion and
 * JRuby resolvers, then a lookup on a caller-class prefix, and finally falls back to a call typed
 * POCO on .NET or POJO otherwise. The string constants used for matching and trace messages are
 * built in the static initializer through toXorChars and decodeChars. Class initialization
 * therefore completes them before any resolve call.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.CallInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CallResolver
{
	/**
	 * Indices 0 and 4 are class-name prefixes, 5 and 10 are method names, 2 is a method-name
	 * marker, 1 and 3 are call names, and 6 to 9 are trace message pieces.
	 */
	private static final String[] decodedStrings;
	private static final String delimiter;
	private static final String splitSeparator;
	private static final String stripTarget;
	static {
		String[] staticDecodedStrings = new String[11];
		delimiter = decodeChars(toXorChars(""));
		splitSeparator = decodeChars(toXorChars(""));
		stripTarget = decodeChars(toXorChars(""));

		staticDecodedStrings[0] = decodeChars(toXorChars(""));
		staticDecodedStrings[1] = decodeChars(toXorChars(""));
		staticDecodedStrings[2] = decodeChars(toXorChars(""));
		staticDecodedStrings[3] = decodeChars(toXorChars(""));
		staticDecodedStrings[4] = decodeChars(toXorChars(""));
		staticDecodedStrings[5] = decodeChars(toXorChars(""));
		staticDecodedStrings[6] = decodeChars(toXorChars(""));
		staticDecodedStrings[7] = decodeChars(toXorChars(""));
		staticDecodedStrings[8] = decodeChars(toXorChars(""));
		staticDecodedStrings[9] = decodeChars(toXorChars(""));
		staticDecodedStrings[10] = decodeChars(toXorChars(""));
		decodedStrings = staticDecodedStrings;
	}
	
	private static final int defaultDepth = 5;
	/*
	 * Logging abstraction
	 */
	private static final Logger LOG = Logger.getLogger(decodeChars(toXorChars("")));
	/**
	 * Wraps the log4j logger because StringUtils.extractFileName takes an AgentLogger.
	 */
	private static final AgentLogger log = new LoggerAdapter(LOG);
	
	private static final String EMPTY = "";

	/**
	 * A CallInfo with a call type wins over every resolver. The method name is checked for the
	 * decodedStrings[2] marker only when no CallInfo was found at all.
	 */
	public ResolvedCall resolve(String className, String methodName, String jrubyScriptFileName, boolean resolveColdFusion, boolean resolveJRuby)
	{
		boolean flag = AgentFlags.branchFlag != 0;
		
		CallInfo callInfo = SnapshotService4.lookup(className);
		if (callInfo != null && callInfo.getCallType() != null)
		{
			return HotspotRegistry.createCall(callInfo.getName(), EMPTY, methodName, callInfo.getCallType());
		}
		// Normally only the first requested resolver is tried; with the flag set all of them are
		checks:
		{
			if (resolveColdFusion)
			{
				ResolvedCall rc = resolveColdFusion(className, methodName);
				if (rc != null)
				{
					return rc;
				}
				// Leaving the labeled block also skips the caller-class lookup and goes straight
				// to the fallbacks.
				if (!flag)
				{
					break checks;
				}
			}
			if (resolveJRuby)
			{
				ResolvedCall rc = resolveJRuby(className, jrubyScriptFileName);
				if (rc != null)
				{
					return rc;
				}
				if (!flag)
				{
					break checks;
				}
			}
			if (className.contains(EMPTY))
			{
				String callerClass = className.substring(0, className.indexOf(EMPTY));
				
				callInfo = SnapshotService4.lookup(callerClass);
				if (callInfo != null && callInfo.getCallType() != null)
				{
					return HotspotRegistry.createCall(decodedStrings[1], callInfo.getName(), EMPTY, methodName, callInfo.getCallType());
				}
			}
		}
		
		// A CallInfo found without a call type still counts as found, so this branch is skipped
		// for it.
		if (callInfo == null && methodName.contains(decodedStrings[2]))
		{
			return HotspotRegistry.createCall(decodedStrings[3], className, defaultCallType());
		}
		
		// The last fallback keeps the raw class and method names with the platform default type.
		return HotspotRegistry.createCall(className, EMPTY, methodName, defaultCallType());
	}
	
	private CallType defaultCallType()
	{
		if (AgentKernel.getInstance().isDotNet())
		{
			return com.fenvetra.ee.controller.api.constants.CallType.POCO;
		}
		else
		{
			return com.fenvetra.ee.controller.api.constants.CallType.POJO;
		}

	}
	
	/**
	 * Returns null unless the class has the decodedStrings[0] prefix, a script file name is given
	 * and StringUtils extracts a file name. The script file becomes the class part and the
	 * extracted name the method part.
	 */
	private ResolvedCall resolveJRuby(String className, String jrubyScriptFileName)
	{
		if (className.startsWith(decodedStrings[0]) && jrubyScriptFileName != null)
		{
			String fileName = StringUtils.extractFileName(className, log);
			if (fileName != null)
			{
				return HotspotRegistry.createCall(jrubyScriptFileName, EMPTY, fileName, CallType.JRUBY);
			}
		}
		return null;
	}
	
	/**
	 * Handles two shapes. If the class contains the delimiter and the method is one of two known
	 * names, it yields an entity and a script typed COLD_FUSION_FUNCTION. Otherwise the whole
	 * class reduces to one name typed COLD_FUSION_SCRIPT.
	 */
	private ResolvedCall resolveColdFusion(String className, String methodName)
	{
		if (!className.startsWith(decodedStrings[4]))
		{
			return null;
		}
		
		if ((className.contains(delimiter)) && ((methodName.equals(decodedStrings[5])) || (methodName.equals(decodedStrings[10])) ))
		{
			int sepIndex = className.indexOf(delimiter);
			// The delimiter must sit at index 2 or later, or substring throws. Removing
			// stripTarget and keeping the first split piece trims the entity name.
			String entity = className.substring(2, sepIndex);
			entity = entity.replace(stripTarget, "");
			entity = StringSplitter.split(entity, splitSeparator)[0];
			// sepIndex plus 5 must not exceed the class name's length, or substring throws.
			String script = className.substring(sepIndex + 5);
			
			// The guard builds the concatenated message only when trace logging is on.
			if (LOG.isTraceEnabled())
			{
				LOG.trace(decodedStrings[9] + className + decodedStrings[6] + methodName + decodedStrings[8] + entity + decodedStrings[7] + script);
			}
			
			return HotspotRegistry.createCall(entity, EMPTY, script, com.fenvetra.ee.controller.api.constants.CallType.COLD_FUSION_FUNCTION);
		}
		
		String what = className.substring(2);
		what = what.replace(stripTarget, "");
		what = StringSplitter.split(what, splitSeparator)[0];
		if (LOG.isTraceEnabled())
		{
			LOG.trace(decodedStrings[9] + className + decodedStrings[6] + methodName + decodedStrings[8] + what);
		}
		
		return HotspotRegistry.createCall(what, com.fenvetra.ee.controller.api.constants.CallType.COLD_FUSION_SCRIPT);
	}

	/**
	 * Flips the lowest bit only for one-character input; empty and longer input pass through
	 * unchanged.
	 */
	private static char[] toXorChars(String string)
	{
		char[] chars = string.toCharArray();
		if(chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 1);
		}
		return chars;
	}
	
	// Decodes an obfuscated string constant with a repeating XOR key
	private static String decodeChars(char[] chars)
	{
		int len = chars.length;
		for(int i = 0; i < len; i++) {
			// The key repeats every five characters, so index 7 uses the same key as index 2.
			int pos = i % 5;
			int xor;
			switch(pos) {
				case 0:
					xor = 17;
					break;
				case 1:
					xor = 120;
					break;
				case 2:
					xor = 74;
					break;
				case 3:
					xor = 72;
					break;
				default:
					xor = 1;
					break;
			}
			chars[i] = (char) (chars[i] ^ xor);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

}
