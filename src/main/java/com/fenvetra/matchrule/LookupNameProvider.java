/*
 * Supplies a fixed name to NameProvider callers. The name is decoded once at class load by XOR
 * with a five-value cycle chosen by index modulo 5, then interned.
 */
package com.fenvetra.matchrule;

public class LookupNameProvider
  extends NameProvider
{
  private static final String LOOKUP_NAME;
  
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
        k = 96;
        break;
      case 1: 
        k = 9;
        break;
      case 2: 
        k = 80;
        break;
      case 3: 
        k = 101;
        break;
      case 4: 
      default: 
        k = 99;
      }
      arrayOfChar[j] = ((char)(c ^ k));
    }
    LOOKUP_NAME = new String(arrayOfChar).intern();
  }
  
  @Override
  public String getName()
  {
    // The same interned instance is returned on every call.
    return LOOKUP_NAME;
  }
}
