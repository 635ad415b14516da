/*
 * Supplies three string constants, each decoded once at class initialisation by decode, which XORs
 * every character with a key that cycles over five positions.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

public class SnapshotConstants {
   public static final String SNAPSHOT_KEY = decode("");
   public static final String SNAPSHOT_VALUE = decode("");
   public static final String SNAPSHOT_NAME = decode("");

   // Undoes the position-keyed XOR applied to the stored string constants.
   private static String decode(String s) {
      char[] chars = s.toCharArray();

      // Index 7 takes the key for 7 % 5 = 2, which is 112, and index 9 takes 48.
      for(int index = 0; chars.length > index; ++index) {
         char c = chars[index];
         switch(index % 5) {
         case 0:
            chars[index] = (char)(c ^ 88);
            break;
         case 1:
            chars[index] = (char)(c ^ 41);
            break;
         case 2:
            chars[index] = (char)(c ^ 112);
            break;
         case 3:
            chars[index] = (char)(c ^ 111);
            break;
         default:
            chars[index] = (char)(c ^ 48);
         }
      }

      // Interning makes each constant the canonical String instance for its value.
      return (new String(chars)).intern();
   }
}
