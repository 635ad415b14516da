/*
 * Holds seven public string constants for the match-rule code, each built once when the class
 * loads. The static block turns each literal into its final text with the same XOR pass, then
 * interns the result. Every pass reuses the same array and length variables and the same
 * five-value cycle, and assigns exactly one field. The implemented KeyProvider interface adds no
 * member here.
 */
package com.fenvetra.matchrule;

public class KeyNames
  implements KeyProvider
{
  /**
   * Each field is final and assigned exactly once in the static block below, so it can be read
   * only after class initialization has run that block.
   */
  public static final String PREFIX_KEY;
  public static final String SECONDARY_KEY;
  public static final String SUFFIX_KEY;
  public static final String QUATERNARY_KEY;
  public static final String KEY_R_NAME;
  public static final String TERTIARY_KEY;
  public static final String KEY_T_NAME;
  
  /**
   * The seven passes run in declaration order and do not depend on each other, so changing one
   * leaves the other fields as they are.
   */
  static
  {
    // The literal is copied into a fresh char array, so the in-place XOR below never touches the
    // literal itself.
    char[] arrayOfChar = "".toCharArray();
    int i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      int k;
      // The XOR value cycles with period five by position. For example, index 7 gives 7 % 5 = 2,
      // so that char uses the case 2 value, and index 10 wraps back to case 0.
      switch (j % 5)
      {
      case 0: 
        k = 22;
        break;
      case 1: 
        k = 35;
        break;
      case 2: 
        k = 115;
        break;
      case 3: 
        k = 110;
        break;
      case 4: 
      // Case 4 falls into default. Because j % 5 of a non-negative j is always 0 to 4, default is
      // never reached on its own.
      default: 
        k = 102;
      }
      // The XOR of a char and an int is an int, so the cast brings it back to a 16-bit char. All
      // five values fit in the low byte, so only the low eight bits of each char change.
      arrayOfChar[j] = ((char)(c ^ k));
    }
    // Interning makes equal strings share one instance, so these constants also compare equal by
    // reference with any other interned equal string.
    PREFIX_KEY = new String(arrayOfChar).intern();
    // The array and length variables are reassigned for the next constant. Each pass therefore
    // starts from its own literal, not from the previous result.
    arrayOfChar = "".toCharArray();
    i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      int m;
      switch (j % 5)
      {
      case 0: 
        m = 22;
        break;
      case 1: 
        m = 35;
        break;
      case 2: 
        m = 115;
        break;
      case 3: 
        m = 110;
        break;
      case 4: 
      default: 
        m = 102;
      }
      arrayOfChar[j] = ((char)(c ^ m));
    }
    SECONDARY_KEY = new String(arrayOfChar).intern();
    arrayOfChar = "".toCharArray();
    i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      int n;
      switch (j % 5)
      {
      case 0: 
        n = 22;
        break;
      case 1: 
        n = 35;
        break;
      case 2: 
        n = 115;
        break;
      case 3: 
        n = 110;
        break;
      case 4: 
      default: 
        n = 102;
      }
      arrayOfChar[j] = ((char)(c ^ n));
    }
    SUFFIX_KEY = new String(arrayOfChar).intern();
    arrayOfChar = "".toCharArray();
    i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      int i1;
      switch (j % 5)
      {
      case 0: 
        i1 = 22;
        break;
      case 1: 
        i1 = 35;
        break;
      case 2: 
        i1 = 115;
        break;
      case 3: 
        i1 = 110;
        break;
      case 4: 
      default: 
        i1 = 102;
      }
      arrayOfChar[j] = ((char)(c ^ i1));
    }
    QUATERNARY_KEY = new String(arrayOfChar).intern();
    arrayOfChar = "".toCharArray();
    i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      int i2;
      switch (j % 5)
      {
      case 0: 
        i2 = 22;
        break;
      case 1: 
        i2 = 35;
        break;
      case 2: 
        i2 = 115;
        break;
      case 3: 
        i2 = 110;
        break;
      case 4: 
      default: 
        i2 = 102;
      }
      arrayOfChar[j] = ((char)(c ^ i2));
    }
    KEY_R_NAME = new String(arrayOfChar).intern();
    arrayOfChar = "".toCharArray();
    i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      int i3;
      switch (j % 5)
      {
      case 0: 
        i3 = 22;
        break;
      case 1: 
        i3 = 35;
        break;
      case 2: 
        i3 = 115;
        break;
      case 3: 
        i3 = 110;
        break;
      case 4: 
      default: 
        i3 = 102;
      }
      arrayOfChar[j] = ((char)(c ^ i3));
    }
    TERTIARY_KEY = new String(arrayOfChar).intern();
    arrayOfChar = "".toCharArray();
    i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      int i4;
      switch (j % 5)
      {
      case 0: 
        i4 = 22;
        break;
      case 1: 
        i4 = 35;
        break;
      case 2: 
        i4 = 115;
        break;
      case 3: 
        i4 = 110;
        break;
      case 4: 
      default: 
        i4 = 102;
      }
      arrayOfChar[j] = ((char)(c ^ i4));
    }
    // This is the last assignment. After it, every constant of the class is set.
    KEY_T_NAME = new String(arrayOfChar).intern();
  }
}
