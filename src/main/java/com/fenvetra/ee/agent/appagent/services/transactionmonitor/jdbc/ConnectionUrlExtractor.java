/*
 * Reads a value held in a field of the connection's runtime class by reflection, splits its text
 * in at most two parts and returns those as name parts. One shared instance is exposed through
 * getInstance, and the embedded text is decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.AgentReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;

public class ConnectionUrlExtractor extends ConnectionNameReader
{
  private static final String[] encodedStrings = { unscramble(toChars("")), unscramble(toChars("")) };

  private static final Logger logger = Logger
    .getLogger(unscramble(toChars("")));

  private static final ConnectionUrlExtractor INSTANCE = new ConnectionUrlExtractor();

  @Override
  public String[] getNameParts(Connection c)
  {
    try
    {
      // The field is looked up on the concrete class of the connection, and a null value yields
      // null rather than an empty array.
      Object cfo = ReflectionUtil.getValue(c.getClass(), c, encodedStrings[1], true);

      if (cfo == null) {
        return null;
      }

      String url = cfo.toString();

      String[] nameParts = url.split("", 2);
      // Parts come back when there are exactly two, or whenever debug is off; only with debug on
      // is another count logged with the full text and turned into null.
      if ((nameParts.length == 2) || 
        (!logger.isDebugEnabled())) {
        return nameParts;
      }
      logger.debug(
        encodedStrings[0] + 
        url);
    } catch (AgentReflectionException e) {
      // A reflection failure ends in null and is logged only when not quiet and debug is on.
      if ((!e.isQuiet()) && (logger.isDebugEnabled()))
        logger.debug(e.getMessage(), e);
    }
    return null;
  }

  public static ConnectionUrlExtractor getInstance() {
    return INSTANCE;
  }

  // Single-character strings get an extra XOR before decoding
  private static char[] toChars(String s) {
    char[] c = s.toCharArray();
    if (c.length == 1)
      c[0] = (char)(c[0] ^ 0x42);
    return c;
  }

  // XOR-decodes an embedded string with a repeating five-value key
  private static String unscramble(char[] c) {
    // The key is chosen by position, so index 6 takes 6 % 5 = 1, key 0x71; a one-character string
    // ends up XORed with 0x42, then 0xC.
    int length = c.length; for (int i = 0; length > i; i++)
      switch (i % 5) { case 0:
        c[i] = (char)(c[i] ^ 0xC); break;
      case 1:
        c[i] = (char)(c[i] ^ 0x71); break;
      case 2:
        c[i] = (char)(c[i] ^ 0xB); break;
      case 3:
        c[i] = (char)(c[i] ^ ')'); break;
      default:
        c[i] = (char)(c[i] ^ 0x42); }
    return new String(c).intern();
  }
}
