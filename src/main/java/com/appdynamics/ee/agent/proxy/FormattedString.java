/*
 * Holds a piece of text together with a flag saying whether it is quoted. toString always returns
 * the raw text. describe returns unquoted text as is and wraps quoted text with a format pattern
 * and an argument taken from a two-entry table built once when the class loads.
 */
package com.appdynamics.ee.agent.proxy;

public final class FormattedString {
  public final String value;
  public final boolean quoted;

  FormattedString(String value, boolean quoted) {
    this.value = value;
    this.quoted = quoted;
  }

  @Override
  public String toString() {
    return value;
  }

  
  /**
   * For unquoted values the text comes back unchanged. Otherwise strings[0] is the format pattern,
   * with strings[1] and then value as its two arguments.
   */
  public String describe() {
    if (!quoted) return value;
    return String.format(strings[0], strings[1], value);
  }

  
  private static final String[] strings;
  static {
    // The loop makes two passes. The first pass (i == -1) fills slot 0, then moves to slot 1 and
    // sets i to 0. The second pass fills slot 1 and publishes the array into strings.
    String[] values = new String[2];
    String s = "";
    int i = -1;
    String[] strings2 = values;
    int n = 0;
    while (true) {
      // Each character is XORed with a mask chosen by its position mod 5, so positions 0 and 5
      // share the same mask.
      char[] c = s.toCharArray();
      for (int pos = 0; pos < c.length; pos++) {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 84;
            break;
          case 1:
            mask = 100;
            break;
          case 2:
            mask = 52;
            break;
          case 3:
            mask = 30;
            break;
          default:
            mask = 50;
            break;
        }
        c[pos] = (char) (c[pos] ^ mask);
      }
      String key = new String(c).intern();
      switch (i) {
        case 0:
          strings2[n] = key;
          strings = values;
          break;
        default:
          strings2[n] = key;
          s = "";
          strings2 = values;
          n = 1;
          i = 0;
          continue;
      }
      break;
    }
  }
}
