/*
 * Translates a log name into a replacement name using a fixed four-entry table, returning names
 * not in the table unchanged. The four keys are public constants. The table is filled once in the
 * static initializer and only read afterwards. LatestLogFinder calls mapName on its prefix before
 * filtering file names.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.util.HashMap;
import java.util.Map;

public class LogNameMapper
{
  public static final String firstKey = decode(toScrambledChars(
		"")
		);
  public static final String secondKey = decode(toScrambledChars(
		""));
  public static final String thirdKey = decode(toScrambledChars("")
		);
  public static final String fourthKey = decode(toScrambledChars(
		""));

  /**
   * Filled only in the static block below. mapName reads it without synchronization, which relies
   * on class initialization having finished.
   */
  private static final Map<String, String> nameMap = new HashMap();

  static
  {
    nameMap.put(firstKey, decode(toScrambledChars(
		"")));
    nameMap.put(secondKey, decode(toScrambledChars(
		""
		)));
    nameMap.put(thirdKey, decode(toScrambledChars(
		"")));
    nameMap.put(fourthKey, decode(toScrambledChars(
		"")));
  }

  /**
   * Looks the name up and falls back to the input itself. Because HashMap allows a null key
   * lookup, a null name yields null.
   */
  public static String mapName(String name)
  {
    String mapped = (String)nameMap.get(name);
    if (mapped == null) {
      mapped = name;
    }
    return mapped;
  }

  /**
   * A one-character string gets an extra XOR with 0xc. Other lengths are returned as they are.
   */
  private static char[] toScrambledChars(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length == 1) {
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0xc);
    }
    return arrayOfChar;
  }

  /**
   * XORs each character in place with keys 3, 36, 60, 99 and 12, chosen by index mod 5, and
   * interns the result.
   */
  private static String decode(char[] paramArrayOfChar) {
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 3;
        break;
      case 1:
        key = 36;
        break;
      case 2:
        key = 60;
        break;
      case 3:
        key = 99;
        break;
      default:
        key = 12;
        break;
      }
      paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ key);
    }
    return new String(paramArrayOfChar).intern();
  }
}
