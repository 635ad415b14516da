/*
 * Pulls a SOAP parameter map from a message context by reading a chain of three fields
 * reflectively: the context's message, that message's SOAP message, and the SOAP message's
 * parameters. A null at any step gives null rather than an empty map, and a parameters value that
 * is not a Map is logged at info level and also gives null. Field names and log texts come from
 * the table built in the static block, and a ReflectionException2 from any field read reaches the
 * caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class WebServiceParamReader {
	/**
	 * Indexes 1, 5 and 2 are the field names, read in that order; 0 is the debug message, and 3
	 * and 4 surround the class name in the info message.
	 */
	private static final String[] decodedStrings;

	// Decode the XOR-obfuscated string table.
	static {
		String[] decoded = new String[6];

		char[] chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 12 : idx % 5 == 1 ? 73 : idx % 5 == 2 ? 121 : idx % 5 == 3 ? 94 : 10));
		}
		decoded[0] = new String(chars).intern();

		chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 12 : idx % 5 == 1 ? 73 : idx % 5 == 2 ? 121 : idx % 5 == 3 ? 94 : 10));
		}
		decoded[1] = new String(chars).intern();

		chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 12 : idx % 5 == 1 ? 73 : idx % 5 == 2 ? 121 : idx % 5 == 3 ? 94 : 10));
		}
		decoded[2] = new String(chars).intern();

		chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 12 : idx % 5 == 1 ? 73 : idx % 5 == 2 ? 121 : idx % 5 == 3 ? 94 : 10));
		}
		decoded[3] = new String(chars).intern();

		chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 12 : idx % 5 == 1 ? 73 : idx % 5 == 2 ? 121 : idx % 5 == 3 ? 94 : 10));
		}
		decoded[4] = new String(chars).intern();

		chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 12 : idx % 5 == 1 ? 73 : idx % 5 == 2 ? 121 : idx % 5 == 3 ? 94 : 10));
		}
		decoded[5] = new String(chars).intern();

		decodedStrings = decoded;
	}

	/**
	 * The caller supplies the logger, so messages go to the caller's category; callers must handle
	 * both a null result and a thrown ReflectionException2.
	 */
	public static Map<String, String> extractParameterMap(Object msgContext, Logger log) throws ReflectionException2 {
		if (msgContext == null) {
			return null;
		}
		Object msg = ReflectionUtil.getFieldValue(msgContext, decodedStrings[1]);
		if (msg == null) {
			return null;
		}
		Object soapMsg = ReflectionUtil.getFieldValue(msg, decodedStrings[5]);
		if (soapMsg == null) {
			return null;
		}
		// The debug message is written only once the SOAP message has been found, before its
		// parameters are read.
		if (log.isDebugEnabled()) {
			log.debug(decodedStrings[0]);
		}
		Object soapParameters = ReflectionUtil.getFieldValue(soapMsg, decodedStrings[2]);

		// The cast checks only that the value is a Map, so a non-Map value throws
		// ClassCastException here and is caught; key and value types are not checked, so a Map
		// holding other types is returned as it is.
		try {
			if (soapParameters == null) {
				return null;
			}
			return (Map<String, String>) soapParameters;
		} catch (ClassCastException e) {
			log.info(decodedStrings[3] + soapParameters.getClass().getName() + decodedStrings[4]);
		}
		return null;
	}
}
