/*
 * Holds one prepared SQL call: the SQL text, an index, a map of parameters keyed by Integer, and a
 * mutable enabled flag. The four-argument constructor delegates to the three-argument one and then
 * sets enabled. The three-argument constructor leaves enabled false. toString joins the SQL, the
 * index and the parameters with label strings built in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

public class PreparedSqlCall
{
  private String sql;
  private int index;
  /**
   * Stored exactly as passed and returned by getParameters, so callers that hold this map see each
   * other's changes.
   */
  private Map<Integer, Object> parameters;
  private boolean enabled;
  private static final String[] strings = new String[3];

  public PreparedSqlCall(String sql, Map<Integer, Object> parameters, int index) {
    this.sql = sql;
    this.parameters = parameters;
    this.index = index;
  }

  public PreparedSqlCall(String sql, Map<Integer, Object> parameters, int index, boolean enabled) {
    this(sql, parameters, index);
    this.enabled = enabled;
  }

  public String getSql() {
    return this.sql;
  }

  public int getIndex() {
    return this.index;
  }

  public Map<Integer, Object> getParameters() {
    return this.parameters;
  }

  @Override
  public String toString () {
    // The labels are used in the order strings[1], strings[2], strings[0], which is not the order
    // the static block fills them.
    return strings[1] + this.sql + "" + strings[2] + this.index + strings[0] + this.parameters;
  }

  public boolean getEnabled() {
    return this.enabled;
  }
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  // xor-decodes the obfuscated string constants
  static
  {
  	// The block fills strings[0], strings[1] and strings[2] in turn, using the same five-char key
  	// for each.
  	char[] chars = "".toCharArray();
  	for (int idx = 0, size = chars.length; idx < size; idx++)
  	{
  	  chars[idx] = (char)(chars[idx] ^ (idx % 5 == 0 ? '\007' : idx % 5 == 1 ? 'v' : idx % 5 == 2 ? '>' : idx % 5 == 3 ? 'i' : '.'));
  	}
  	strings[0] =
  	    new String(chars).intern();
  	chars = "".toCharArray();
  	for (int idx = 0, size = chars.length; idx < size; idx++) {
  	  chars[idx] = (char)(chars[idx] ^ (idx % 5 == 0 ? '\007' : idx % 5 == 1 ? 'v' : idx % 5 == 2 ? '>' : idx % 5 == 3 ? 'i' : '.'));
  	}
  	strings[1] =
  	    new String(chars).intern();
  	chars = "".toCharArray();
  	for (int idx = 0, size = chars.length; idx < size; idx++) {
  	  chars[idx] = (char)(chars[idx] ^ (idx % 5 == 0 ? '\007' : idx % 5 == 1 ? 'v' : idx % 5 == 2 ? '>' : idx % 5 == 3 ? 'i' : '.'));
  	}
  	strings[2] =
  	    new String(chars).intern();
  }

}
