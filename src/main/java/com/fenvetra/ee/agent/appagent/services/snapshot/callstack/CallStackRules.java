/*
 * Holds fixed matching tables for CallStackFilter, all built once during class initialization.
 * ignoredPrefixes and internalPrefixes are class-name prefix arrays. excludedMethods maps class
 * names to method names to skip and is built by merging baseRules into allRules, so a class
 * present in both ends up with its baseRules set. excludedMethodsByClass keeps baseRules alone and
 * is what isMethodExcluded queries.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CallStackRules
{
  static final Map<String, Set<String>> excludedMethods;
  static final Map<String, Set<String>> excludedMethodsByClass;
  static final String[] ignoredPrefixes;
  static final String basePrefix;
  /**
   * This initializer comes before the static block in the source, so primaryPrefix is already set
   * when the block puts it in slot 0 of ignoredPrefixes.
   */
  static final String primaryPrefix = decodeString(toScrambledChars(""));

  static final String[] internalPrefixes;

  static
  {
    basePrefix = decodeString(toScrambledChars(""));
    ignoredPrefixes = new String[] { primaryPrefix, decodeString(toScrambledChars("")) };
    // Seven prefixes. CallStackFilter.isInternalClass uses them to stop its backward frame scan.
    internalPrefixes = new String[] { decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")) };

    // Three classes with two, one and three method names. Each set is made unmodifiable before it
    // is stored.
    Map<String, Set<String>> baseRules = new HashMap<>();
    String firstClass = decodeString(toScrambledChars(""));
    Set<String> firstMethods = new HashSet<>();
    firstMethods.add(decodeString(toScrambledChars("")));
    firstMethods.add(decodeString(toScrambledChars("")));
    baseRules.put(firstClass, Collections.unmodifiableSet(firstMethods));
    String secondClass = decodeString(toScrambledChars(""));
    Set<String> secondMethods = new HashSet<>();
    secondMethods.add(decodeString(toScrambledChars("")));
    baseRules.put(secondClass, Collections.unmodifiableSet(secondMethods));
    String thirdClass = decodeString(toScrambledChars(""));
    Set<String> thirdMethods = new HashSet<>();
    thirdMethods.add(decodeString(toScrambledChars("")));
    thirdMethods.add(decodeString(toScrambledChars("")));
    thirdMethods.add(decodeString(toScrambledChars("")));
    baseRules.put(thirdClass, Collections.unmodifiableSet(thirdMethods));

    Map<String, Set<String>> allRules = new HashMap<>();
    // One unmodifiable set is stored under three class keys, so those classes share a single
    // method list; the next two sets are shared the same way by two keys each.
    Set<String> firstSharedMethods = new HashSet<>();
    firstSharedMethods.add(decodeString(toScrambledChars("")));
    Set<String> firstShared = Collections.unmodifiableSet(firstSharedMethods);
    allRules.put(decodeString(toScrambledChars("")), firstShared);
    allRules.put(decodeString(toScrambledChars("")), firstShared);
    allRules.put(decodeString(toScrambledChars("")), firstShared);
    Set<String> secondSharedMethods = new HashSet<>();
    secondSharedMethods.add(decodeString(toScrambledChars("")));
    Set<String> secondShared = Collections.unmodifiableSet(secondSharedMethods);
    allRules.put(decodeString(toScrambledChars("")), secondShared);
    allRules.put(decodeString(toScrambledChars("")), secondShared);
    Set<String> thirdSharedMethods = new HashSet<>();
    thirdSharedMethods.add(decodeString(toScrambledChars("")));
    thirdSharedMethods.add(decodeString(toScrambledChars("")));
    Set<String> thirdShared = Collections.unmodifiableSet(thirdSharedMethods);
    allRules.put(decodeString(toScrambledChars("")), thirdShared);
    allRules.put(decodeString(toScrambledChars("")), thirdShared);
    String lastClass = decodeString(toScrambledChars(""));
    Set<String> lastMethods = new HashSet<>();
    lastMethods.add(decodeString(toScrambledChars("")));
    allRules.put(lastClass, Collections.unmodifiableSet(lastMethods));
    // putAll runs last, so a baseRules entry replaces any allRules entry with the same class name.
    allRules.putAll(baseRules);

    // Both maps are wrapped unmodifiable, and neither the maps nor their sets can be changed after
    // class initialization.
    excludedMethods = Collections.unmodifiableMap(allRules);
    excludedMethodsByClass = Collections.unmodifiableMap(baseRules);
  }

  public static boolean isMethodExcluded(String className, String methodName)
  {
    // Only the three baseRules classes can match. Any other class name, including null, which
    // HashMap accepts as a key, returns false.
    Set methods = excludedMethodsByClass.get(className);
    return (methods != null) && (methods.contains(methodName));
  }

  private static char[] toScrambledChars(String text)
  {
    // A one-character input is XORed with 0xE before decodeString; longer or empty inputs pass
    // through unchanged.
    char[] chars = text.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char)(chars[0] ^ 0xE);
    }
    return chars;
  }

  // XOR-decodes a string constant with a five-value key
  private static String decodeString(char[] chars) {
    // The key repeats every five characters by i % 5, so index 6 uses key 68. The array is changed
    // in place, and the result is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 5;
        break;
      case 1:
        key = 68;
        break;
      case 2:
        key = 93;
        break;
      case 3:
        key = 41;
        break;
      default:
        key = 14;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
