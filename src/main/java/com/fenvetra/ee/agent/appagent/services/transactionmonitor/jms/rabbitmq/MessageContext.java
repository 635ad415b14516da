/*
 * Holds two reusable instances of a metadata class and hands out one of them with a correlation id
 * added to its map. The constructor builds both instances from the class's fourteen-argument
 * constructor and installs this object's own HashMaps in their map field. select compares the
 * incoming object with a static value reached through the class's loader. On a match it returns
 * the secondary instance; otherwise it copies fields into the primary one. reset clears the
 * primary map between deliveries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageContext {
	private static final String[] lookupStrings;
	private static final Logger LOG;
	/**
	 * The thirteen field names that bindPrimary copies from the incoming object to the primary
	 * instance.
	 */
	private static final String[] copiedFields;

	/**
	 * The primary and secondary instances are reused on every call, so what one call writes is
	 * still there on the next call.
	 */
	private final Object primary;
	private final HashMap<String, Object> primaryData;
	private final Object secondary;
	private final HashMap<String, Object> secondaryData;
	/**
	 * Weakly held, so this context does not keep the static value reachable.
	 */
	private final WeakReference<Object> classLoaderRef;

	static {
		String[] tmpStrings = new String[8];
		tmpStrings[0] = decodeString(prepareChars(""));
		tmpStrings[1] = decodeString(prepareChars(""));
		tmpStrings[2] = decodeString(prepareChars(""));
		tmpStrings[3] = decodeString(prepareChars(""));
		tmpStrings[4] = decodeString(prepareChars(""));
		tmpStrings[5] = decodeString(prepareChars(""));
		tmpStrings[6] = decodeString(prepareChars(""));
		tmpStrings[7] = decodeString(prepareChars(""));
		lookupStrings = tmpStrings;
		LOG = Logger.getLogger(decodeString(prepareChars("")));

		String[] tmpStrings2 = new String[13];
		
		tmpStrings2[0] = decodeString(prepareChars(""));
		tmpStrings2[1] = decodeString(prepareChars(""));
		tmpStrings2[2] = decodeString(prepareChars(""));
		tmpStrings2[3] = decodeString(prepareChars(""));
		tmpStrings2[4] = decodeString(prepareChars(""));
		tmpStrings2[5] = decodeString(prepareChars(""));
		tmpStrings2[6] = decodeString(prepareChars(""));
		tmpStrings2[7] = decodeString(prepareChars(""));
		tmpStrings2[8] = decodeString(prepareChars(""));
		tmpStrings2[9] = decodeString(prepareChars(""));
		tmpStrings2[10] = decodeString(prepareChars(""));
		tmpStrings2[11] = decodeString(prepareChars(""));
		tmpStrings2[12] = decodeString(prepareChars(""));
		copiedFields = tmpStrings2;
		
	}

	public MessageContext(Class mgcClass) throws Exception {
		int level = RuntimeFlags.level;
		primaryData = new HashMap();
		secondaryData = new HashMap();

		Class type = mgcClass;
		// Only a public constructor with exactly these parameter types is found; otherwise
		// getConstructor throws and the constructor's throws clause passes that on.
		Constructor ctor = type.getConstructor(new Class[] { String.class,
				String.class, Map.class, Integer.class, Integer.class,
				String.class, String.class, String.class, String.class,
				Date.class, String.class, String.class, String.class,
				String.class });

		// Passing null for all fourteen arguments gives two blank instances to fill in later.
		primary = ctor.newInstance(new Object[] { null, null, null, null,
				null, null, null, null, null, null, null, null, null, null });
		secondary = ctor.newInstance(new Object[] { null, null, null, null,
				null, null, null, null, null, null, null, null, null, null });

		// Points each instance's map field at this context's HashMap, so later puts into
		// primaryData or secondaryData show up in the instances.
		ReflectionUtil.setFieldValue(primary, lookupStrings[3], primaryData, false);
		ReflectionUtil.setFieldValue(secondary, lookupStrings[3], secondaryData, false);

		// Reads a static field through the message class's own loader, so the value belongs to the
		// same class family as the messages.
		Object loaderRef = ReflectionUtil.getStaticFieldValue(lookupStrings[5], mgcClass
				.getClassLoader(), lookupStrings[4]);
		classLoaderRef = new WeakReference(loaderRef);
		if (level != 0) {
			RuntimeFlags.state = !RuntimeFlags.state;
		}
	}

	/**
	 * Compares by identity. Once the weakly held value is collected, get() returns null, so any
	 * non-null hint takes the primary path.
	 */
	public Object select(Object hint, String correlationId)
			throws ReflectionException2 {
		if (hint == classLoaderRef.get()) {
			return bindSecondary(correlationId);
		}
		return bindPrimary(hint, correlationId);
	}

	/**
	 * Acts only on this context's own primary instance. secondaryData is not cleared here; the
	 * next bindSecondary overwrites its id key.
	 */
	public void reset(Object mgc) {
		if (primary == mgc) {
			primaryData.clear();
			if (LOG.isDebugEnabled())
				LOG.debug(lookupStrings[6]);
		}
	}

	/**
	 * Null values are skipped, so a field set by an earlier message stays on the primary instance.
	 */
	private void copyField(String name, Object source, Object target)
			throws ReflectionException2 {
		Object val = ReflectionUtil.getFieldValue(source, name);
		if (val != null) {
			ReflectionUtil.setFieldValue(target, name, val, false);
		}
	}

	private Object bindSecondary(String correlationId) {
		// Only the id key is written; the secondary instance copies nothing from the incoming
		// object.
		secondaryData.put(lookupStrings[2], correlationId);
		if (LOG.isDebugEnabled()) {
			LOG.debug(lookupStrings[1] + correlationId + lookupStrings[0]);
		}
		return secondary;
	}

	private Object bindPrimary(Object hint, String correlationId)
			throws ReflectionException2 {
		int level = RuntimeFlags.level;
		int i = 0;
		int len = copiedFields.length;
		// Copies each name in copiedFields in order, as long as level stays zero.
		while (i < len) {
			copyField(copiedFields[i], hint, primary);
			i++;
			if (level != 0)
				break;
		}
		// Entries from the incoming object's map are added to whatever is left from earlier calls
		// since the last reset.
		Object map = ReflectionUtil.getFieldValue(hint, lookupStrings[3]);
		if (map != null)
			primaryData.putAll((Map) map);
		// Put after the merge, so it overrides any value the incoming map had under the same key.
		primaryData.put(lookupStrings[2], correlationId);
		if (LOG.isDebugEnabled())
			LOG.debug(lookupStrings[1] + correlationId + lookupStrings[7]);
		return primary;
	}

	/**
	 * A one-character input has that character XORed with 115; longer input passes through
	 * unchanged.
	 */
	private static char[] prepareChars(String chars) {
		char[] charz = chars.toCharArray();
		if (charz.length == 1)
			charz[0] = (char) (charz[0] ^ 115);
		return charz;
	}

	// XOR-decodes an encoded string constant with a repeating five-value key.
	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; ++i) {
			char x = chars[i];
			int k;
			// Position 6 gives 6 % 5 = 1, so key 63; every fifth position, starting at 4, uses
			// 115.
			label_103: switch (i % 5) {
			case 0:
				k = 58;
				break label_103;
			case 1:
				k = 63;
				break label_103;
			case 2:
				k = 69;
				break label_103;
			case 3:
				k = 51;
				break label_103;
			case 4:
			default:
				k = 115;
			}
			chars[i] = ((char) (x ^ k));
		}
		return new String(chars).intern();
	}
}
