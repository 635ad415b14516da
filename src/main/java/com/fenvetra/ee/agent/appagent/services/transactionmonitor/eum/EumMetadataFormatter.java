/*
 * Turns metadata key/value pairs into label-prefixed strings. `label` picks a table entry for each
 * key when `jsFormat` is true and an empty string otherwise. `formatEntry` joins that label with
 * the value's text, and `formatAll` applies `formatEntry` over a map's keys. The string table is
 * built once at class initialization through `decode`.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EumMetadataFormatter {

	/**
	 * Each listed key has its own table slot, but only when `jsFormat` is true; with `jsFormat`
	 * false every listed key gets an empty label, so the value stands alone. Any other constant
	 * throws `IllegalArgumentException` with slot 1 as its message, and a null key fails in the
	 * switch itself.
	 */
	public static String label(EUMMetadataKey key, boolean jsFormat) {
		switch (key) {
		case APP_KEY : return (jsFormat) ? (String)encodedStrings[7] : "";
		case TRANSACTION_ID : return (jsFormat) ? (String)encodedStrings[2] : "";
		case APP_NAME : return (jsFormat) ? (String)encodedStrings[6] : "";
		case AUTO_INSTRUMENT : return (jsFormat) ? (String)encodedStrings[4] : "";
		case TAG : return (jsFormat) ? (String)encodedStrings[3] : "";
		case SERVLET_TIME : return (jsFormat) ? (String)encodedStrings[0] : "";
		case INSTRUMENT_LISTS : return (jsFormat) ? (String)encodedStrings[5] : "";
		default: throw new IllegalArgumentException(encodedStrings[1]);
		}
	}
	
	public static String formatEntry(EUMMetadataKey label, Object value, boolean jsFormat) {
		// The value is turned into text by string concatenation, so a null value becomes the text
		// "null".
		return label(label, jsFormat) + "" + value;
	}
	
	public static List<String> formatAll(Map<EUMMetadataKey, Object> data, boolean jsFormat) {
		// The counter is read once before the loop; if it is nonzero, the loop stops after the
		// first entry, so the list holds at most one string.
		int flowCounter = AgentFlags.flowCounter;
		// The order of results follows the map's key iteration order.
		List<String> result = new ArrayList<String>(data.size());
		for (EUMMetadataKey key : data.keySet()) {
			result.add(formatEntry(key, data.get(key), jsFormat));
			if (flowCounter != 0) {
				break;
			}
		}
		return result;
	}

	// Reverses the XOR encoding of the string table.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key repeats every five characters: index 7 gives 7 % 5 = 2, so it uses the same
			// key as indexes 2 and 12.
			switch (index % 5) {
			case 0: key = 124; break;
			case 1: key = 31; break;
			case 2: key = 14; break;
			case 3: key = 61; break;
			default: key = 62; break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Eight entries, indexes 0 to 7, each one used by `label`.
	 */
	private static final String[] encodedStrings = new String[]{
		  decode(""), decode(""), decode(""), decode("")
		, decode(""), decode(""), decode(""), decode("")
		};
}
