/*
 * Holds two public name constants, each decoded once at class load. Each char is XORed with one of
 * five values chosen by its index modulo 5, and the result is interned.
 */
package com.fenvetra.matchrule;

public class ResourceNames
{
  /**
   * Both fields are final and assigned only in the static block.
   */
  public static final String PRIMARY_NAME;
  public static final String SECONDARY_NAME;
  
  static
  {
    char[] arrayOfChar = "".toCharArray();
    int i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      int k;
      switch (j % 5)
      {
      case 0: 
        k = 39;
        break;
      case 1: 
        k = 64;
        break;
      case 2: 
        k = 75;
        break;
      case 3: 
        k = 3;
        break;
      case 4: 
      default: 
        k = 47;
      }
      arrayOfChar[j] = ((char)(c ^ k));
    }
    PRIMARY_NAME = new String(arrayOfChar).intern();
    // This second pass repeats the same five-value cycle on its own literal. The result does not
    // depend on the first constant.
    arrayOfChar = "".toCharArray();
    i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      int m;
      switch (j % 5)
      {
      case 0: 
        m = 39;
        break;
      case 1: 
        m = 64;
        break;
      case 2: 
        m = 75;
        break;
      case 3: 
        m = 3;
        break;
      case 4: 
      default: 
        m = 47;
      }
      arrayOfChar[j] = ((char)(c ^ m));
    }
    SECONDARY_NAME = new String(arrayOfChar).intern();
  }
}
