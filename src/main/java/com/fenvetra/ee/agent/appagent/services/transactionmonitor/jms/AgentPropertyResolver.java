/*
 * Reads agent metadata and a per-sender property by reflection, and returns fallback values
 * instead of throwing. The three metadata getters read static fields of one class, named by
 * strings[7] and loaded through the caller's class loader, and return an empty string on failure.
 * resolveProperty tries a field read first and then a no-argument method. It keeps two volatile
 * flags, shared by all threads, so that a path that failed once is skipped on later calls; neither
 * flag is reset after the static block sets it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AgentPropertyResolver
{
	private static Logger logger;
	/**
	 * Cleared once the getter path throws or nothing yields a name; from then on resolveProperty
	 * returns strings[0] without any reflection.
	 */
	private static volatile boolean enabled;
	/**
	 * Set once the field read gives null; later calls go straight to the getter.
	 */
	private static volatile boolean useFallback;
	/**
	 * Member names and log texts, read by fixed index, so changing the order in the static block
	 * changes what every lookup targets.
	 */
	private static final String[] strings;

	static
	{
		String[] arrayOfString = new String[15];
		arrayOfString[0] = decodeString(toXorChars(""));
		arrayOfString[1] = decodeString(toXorChars(""));
		arrayOfString[2] = decodeString(toXorChars(""));
		arrayOfString[3] = decodeString(toXorChars(""));
		arrayOfString[4] = decodeString(toXorChars(""));
		arrayOfString[5] = decodeString(toXorChars(""));
		arrayOfString[6] = decodeString(toXorChars(""));
		arrayOfString[7] = decodeString(toXorChars(""));
		arrayOfString[8] = decodeString(toXorChars(""));
		arrayOfString[9] = decodeString(toXorChars(""));
		arrayOfString[10] = decodeString(toXorChars(""));
		arrayOfString[11] = decodeString(toXorChars(""));
		arrayOfString[12] = decodeString(toXorChars(""));
		arrayOfString[13] = decodeString(toXorChars(""));
		arrayOfString[14] = decodeString(toXorChars(""));

		logger = Logger.getLogger(decodeString(toXorChars("")));
		enabled = true;
		useFallback = false;
		strings = arrayOfString;
	}

	private AgentPropertyResolver() {
	}

	/**
	 * Reads static field strings[8]. String.valueOf turns a null field value into "null" rather
	 * than "". An expected ReflectionException2 is silent and any other is logged at warn; both
	 * cases return "".
	 */
	public static String getAgentVersion(ClassLoader classLoader) {
		try {
			return String.valueOf(
					(Object) ReflectionUtil.getStaticFieldValue(strings[7], classLoader, strings[8]));
		} catch (ReflectionException2 e) {
			if (!e.isExpected())
			{
				logger.warn(strings[9], e);
			}

		}

		return "";
	}

	/**
	 * Same lookup as getAgentVersion but for field strings[10], and unexpected failures are logged
	 * at error.
	 */
	public static String getAgentBuild(ClassLoader classLoader)
	{
		try {
			return 
					String.valueOf((Object) ReflectionUtil.getStaticFieldValue(strings[7], classLoader, strings[10]));

		}
		catch (ReflectionException2 e) {
			if (!e.isExpected())
			{
				logger.error(strings[11], e);
			}
		}

		return "";
	}

	/**
	 * Same lookup for field strings[5], with unexpected failures logged at error.
	 */
	public static String getAgentRevision(ClassLoader classLoader)
	{
		try {
			return 
					String.valueOf((Object) ReflectionUtil.getStaticFieldValue(strings[7], classLoader, strings[5]));

		}
		catch (ReflectionException2 e) {
			if (!e.isExpected()) {
				logger.error(strings[6], e);
			}
		}
		return "";
	}

	/**
	 * Example: on the first call the field read returns null, so useFallback is set and the
	 * getter's "abc" is returned; the next call skips the field read. If the getter also returns
	 * null, enabled is cleared and strings[0] is returned now and on all later calls.
	 */
	public static String resolveProperty(Object sender) {
		String name = null;

		if (enabled)
		{
			if (!useFallback) {
				name = readFieldValue(sender, name);
			}

			if (name == null)
			{
				useFallback = true;

				name = invokeGetter(sender, name);
			}

		}

		if (name == null)
		{
			enabled = false;

			name = strings[0];
		}

		if (logger.isDebugEnabled())
		{
			logger.debug(strings[1] + name);
		}

		return name;
	}

	/**
	 * When the read throws, the incoming name is returned unchanged, so a caller passing null gets
	 * null on failure.
	 */
	private static String readFieldValue(Object sender, String name) {
		try {
			name = (String)ReflectionUtil.readField(sender, strings[12], true);
		}
		catch (ReflectionException2 e)
		{
			if (!e.isExpected()) {
				logger.warn(strings[14] + 
						sender.getClass() + 
						strings[13] + e);
			}

		}

		return name;
	}

	private static String invokeGetter(Object sender, String name) {
		try {
			name = 
					(String)ReflectionUtil.invokeMethod(sender, strings[2]);
		}
		catch (ReflectionException2 e) {
			if (!e.isExpected()) {
				logger.warn(strings[4] + 
						sender.getClass() + 
						strings[3] + e);
			}

			// Any failure, expected or not, turns resolution off for every later call.
			enabled = false;
		}

		return name;
	}

	/**
	 * Only a one-character input is changed, by an XOR on that character; input of any other
	 * length comes back as is.
	 */
	private static char[] toXorChars(String paramString)
	{
		char[] arrayOfChar = paramString.toCharArray();

		if (arrayOfChar.length == 1) {
			arrayOfChar[0] ^= 0x3f;
		}
		return arrayOfChar;
	}

	// Decodes an obfuscated string constant with a repeating five-value XOR key.
	private static String decodeString(char[] paramArrayOfChar) {
		int i = paramArrayOfChar.length;

		for (int k = 0; k < i; k++) {
			int j = 0;

			switch (k % 5) {
			case 0:
				j = 122;
				break;
			case 1:
				j = 114;
				break;
			case 2:
				j = 88;
				break;
			case 3:
				j = 33;
				break;
			default:
				j = 63;
			}

			paramArrayOfChar[k] = (char)(paramArrayOfChar[k] ^ j);
		}

		// Interning makes equal results share one String instance.
		return new String(paramArrayOfChar).intern();
	}
}
