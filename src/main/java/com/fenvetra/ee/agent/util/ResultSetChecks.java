/*
 * Reports whether an object is a java.sql.ResultSet, false for null.
 */
package com.fenvetra.ee.agent.util;

import java.sql.ResultSet;

public class ResultSetChecks {

    public static boolean enabled;
    
	public static boolean isResultSet(Object obj) {
		return obj instanceof ResultSet;
	}
}
