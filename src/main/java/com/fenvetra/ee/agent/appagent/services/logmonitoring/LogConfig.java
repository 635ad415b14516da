/*
 * Extends ConfigBase with fixed defaults: a count of 5, an interval of 10 and a size of 4. It also
 * holds a BANNER string that createBanner computes once, when the interface is initialized.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public abstract interface LogConfig extends ConfigBase
{
public static final int DEFAULT_COUNT = 5;
public static final int DEFAULT_INTERVAL = 10;
public static final String BANNER = createBanner();
public static final int DEFAULT_SIZE = 4;

  /**
   * XORs each character with a key picked by index mod 5 (121, 92, 14, 21, 118) and returns the
   * interned string.
   */
  static String createBanner() {
    char[] arrayOfChar = "".toCharArray();

    for (int j = 0; j < arrayOfChar.length; j++) {
      int key;
      switch (j % 5) {
      case 0:
        key = 121;
        break;
      case 1:
        key = 92;
        break;
      case 2:
        key = 14;
        break;
      case 3:
        key = 21;
        break;
      default:
        key = 118;
        break;
      }
      arrayOfChar[j] = (char)(arrayOfChar[j] ^ key);
    }
    return new String(arrayOfChar).intern();
  }
}
