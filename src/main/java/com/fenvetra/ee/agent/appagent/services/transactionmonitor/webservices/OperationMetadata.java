/*
 * Wraps a method-info object and reads an operation name, a secondary name and a namespace from it
 * through chains of reflective property lookups via ReflectionUtil. The property names are static
 * constants set once in the static initializer. On a ReflectionException2 each getter logs a
 * warning only when the exception is not marked expected, then returns an empty string instead of
 * throwing. The request URI, host and port accessors required by MetadataProvider are not
 * supported and throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class OperationMetadata implements MetadataProvider {
	private static final Logger logger;
	public static final String operationKey;
	/**
	 * The object passed to the constructor; every getter reads from it and it is never reassigned.
	 */
	private Object target;
	public static final String parentPropertyName;
	public static final String altParentPropertyName;
	public static final String childPropertyName;
	public static final String valuePropertyName;
	public static final String nameSuffix;
	/**
	 * Warning prefixes: index 1 is used by getOperationName, 0 by getSecondaryName and 2 by
	 * getNamespace.
	 */
	private static final String[] decodedStrings;

	static {
		String[] decoded = new String[3];

		parentPropertyName = decodeString(decodeChars(""));
		operationKey = decodeString(decodeChars(""));
		valuePropertyName = decodeString(decodeChars(""));
		childPropertyName = decodeString(decodeChars(""));
		nameSuffix = decodeString(decodeChars(""));
		altParentPropertyName = decodeString(decodeChars(""));
		decoded[0] = decodeString(decodeChars(""));
		decoded[1] = decodeString(decodeChars(""));
		decoded[2] = decodeString(decodeChars(""));
		decodedStrings = decoded;

		logger = Logger.getLogger(decodeString(decodeChars("")));
	}

	public OperationMetadata(Object methodInfo) {
		target = methodInfo;
	}

	/**
	 * Reads the parentPropertyName property of the target, then that object's valuePropertyName
	 * property, and passes the result to QNameUtil.getLocalPart2, whose result is returned as the
	 * name.
	 */
	public String getOperationName() {
		try {
			Object parentProperty = ReflectionUtil.getValue(target, parentPropertyName);
			Object parameterValue = ReflectionUtil.getValue(parentProperty, valuePropertyName);

			String operationNameQNamePair = QNameUtil.getLocalPart2(parameterValue);

			return operationNameQNamePair;
		} catch (ReflectionException2 ex) {
			if (!ex.isExpected()) {
				logger.warn(decodedStrings[1] + ex.getMessage(), ex);
			}
		}
		return "";
	}

	/**
	 * Walks the same two-step chain as getOperationName and appends nameSuffix; on an unexpected
	 * failure the warning text here does not include the exception message, unlike the other two
	 * getters.
	 */
	public String getSecondaryName() {
		try {
			Object parentProperty = ReflectionUtil.getValue(target, parentPropertyName);
			Object parameterValue = ReflectionUtil.getValue(parentProperty, valuePropertyName);

			String operationNameQNamePair = QNameUtil.getLocalPart2(parameterValue);

			return operationNameQNamePair + nameSuffix;
		} catch (ReflectionException2 ex) {
			if (!ex.isExpected()) {
				logger.warn(decodedStrings[0], ex);
			}
		}
		return "";
	}

	/**
	 * Uses a three-step chain, altParentPropertyName then childPropertyName then
	 * valuePropertyName, and casts the last value to String; only ReflectionException2 is caught,
	 * so other exceptions, such as a failed cast, reach the caller.
	 */
	public String getNamespace() {
		try {
			Object parentProperty = ReflectionUtil.getValue(target, altParentPropertyName);
			Object parameterValue = ReflectionUtil.getValue(parentProperty, childPropertyName);
			Object valueStr = ReflectionUtil.getValue(parameterValue, valuePropertyName);
			return (String) valueStr;
		} catch (ReflectionException2 ex) {
			if (!ex.isExpected()) {
				logger.warn(decodedStrings[2] + ex.getMessage(), ex);
			}
		}
		return "";
	}

	/**
	 * This and the next two accessors always throw UnsupportedOperationException, so callers
	 * cannot use this provider for request details.
	 */
	public String getRequestUri() {
		throw new UnsupportedOperationException();
	}

	public String getRequestHost() {
		throw new UnsupportedOperationException();
	}

	public String getRequestPort() {
		throw new UnsupportedOperationException();
	}

	// Applies the single-character XOR step before the main decoding.
	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 13);
		}
		return chars;
	}

	// XOR-decodes the characters with a rotating five-value key.
	private static String decodeString(char[] chars) {
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 60 : idx % 5 == 1 ? 80 : idx % 5 == 2 ? 44 : idx % 5 == 3 ? 117 : 13));
		}
		return new String(chars).intern();
	}
}
