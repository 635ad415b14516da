/*
 * Decides which stack frames a call-stack snapshot keeps and how deep the captured stack goes.
 * Depth settings are held in counters: getDepth returns the max depth on request, otherwise the
 * configured depth, or fallbackDepth when that depth is zero or less. The setters build include
 * and exclude prefix arrays from class-name entries or a package list, and isIncludedClass and
 * isExcludedClass match against them. shouldIgnoreFrame checks the fixed prefixes in
 * CallStackRules, or in enhanced mode the frame and the frames before it. When AgentFlags.stateJc
 * is set, the loops over entries, prefixes and frames stop after their first element.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

public class CallStackFilter
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static final boolean DEBUG = false;
  /**
   * The logger name is computed by decodeString while the class is initialized, before any
   * instance exists.
   */
  private static final Logger LOGGER = Logger.getLogger(decodeString(toScrambledChars("")));
  private static final int MIN_DEPTH = 10;
  private static final int MAX_DEPTH = 50;
  private static final int INITIAL_DEPTH = 10;
  private static final int DEFAULT_THRESHOLD = 30;
  private AtomicCounter depth = new BoundedCounter();
  private AtomicCounter maxDepth = new BoundedCounter(50);
  public static final String EMPTY = "";
  private final String name;
  private AtomicCounter fallbackDepth = new BoundedCounter();
  private AtomicCounter threshold = new BoundedCounter();
  private ToggleFlag enabled = new DefaultToggleGate();
  /**
   * One shared zero-length array is returned for null or empty input, so the prefix fields are
   * never null and the match loops simply run zero times.
   */
  private static String[] emptyPrefixes = new String[0];
  /**
   * The setters replace these arrays whole and never edit them in place. The fields are volatile
   * so that an array set on one thread is seen by threads that are matching class names.
   */
  private volatile String[] excludedClassPrefixes = emptyPrefixes;
  private volatile String[] excludedPackages = emptyPrefixes;
  private volatile String[] includedClassPrefixes = emptyPrefixes;
  private volatile String[] includedPackages = emptyPrefixes;
  private volatile int maxStackSize;
  private volatile boolean enhanced = false;

  /**
   * fallbackDepth starts at 10, so a filter built with initialDepth 0 returns 10 from
   * getDepth(false). enhanced is turned on when SystemProperties returns a non-null value for the
   * key in strings[6].
   */
  public CallStackFilter(String name, int initialDepth)
  {
    this.fallbackDepth.set(10);

    this.threshold.set(30);

    this.depth.set(initialDepth);
    this.name = name;

    this.enhanced = (SystemProperties.getProperty(strings[6]) != null);
  }

  public void setFallbackDepth(int newDepth)
  {
    // The value is stored and logged only when it differs from the current one, so repeated calls
    // with the same depth stay quiet.
    if (newDepth != this.fallbackDepth.get())
    {
      LOGGER.info(strings[11] + this.fallbackDepth.get() + strings[12] + newDepth);

      this.fallbackDepth.set(newDepth);
    }
  }

  public boolean isDepthDisabled()
  {
    return this.depth.get() <= 0;
  }

  /**
   * Example: with depth -1 and fallbackDepth 10, getDepth(false) returns 10; getDepth(true)
   * ignores both and returns maxDepth.
   */
  public int getDepth(boolean useMaxDepth)
  {
    if (useMaxDepth) {
      return this.maxDepth.get();
    }
    if (isDepthDisabled()) {
      return this.fallbackDepth.get();
    }
    return this.depth.get();
  }

  public void setDepth(String value)
  {
    // An empty value sets depth to 0, which isDepthDisabled treats as off. With debug logging
    // disabled the method returns here. With debug on it logs, then returns unless
    // AgentFlags.stateJc is set; in that case it goes on to parse the empty value.
    if (StringUtils.isEmpty(value))
    {
      this.depth.set(0);
      if (!LOGGER.isDebugEnabled())
        return;
      LOGGER.info(strings[1]);
      if (!AgentFlags.stateJc)
        return;
    }
    // The value is parsed with 0 as the fallback argument, so the depth can end up at 0 and switch
    // capture to fallbackDepth.
    this.depth.set(StringUtils.parseInt(value, 0));

    if (LOGGER.isDebugEnabled())
      LOGGER.debug(strings[0] + this.depth.get() + "");
  }

  public int getMaxDepth()
  {
    return this.maxDepth.get();
  }

  public void setMaxDepth(String value)
  {
    // 50 is the fallback argument for parsing. Any result below 10 is raised to 10, so "5" stores
    // 10; no upper limit is applied here.
    int newMaxDepth = StringUtils.parseInt(value, 50);
    if (newMaxDepth < 10) newMaxDepth = 10;

    this.maxDepth.set(newMaxDepth);
  }

  public int getThreshold()
  {
    return this.threshold.get();
  }

  public void setThreshold(int value) {
    this.threshold.set(value);
  }

  public boolean isEnabled() {
    return this.enabled.get();
  }

  public void setEnabled(boolean value) {
    this.enabled.set(value);
  }

  public void setExcludedClassPrefixes(String[] classNames) {
    this.excludedClassPrefixes = normalizeClassNames(classNames);
    LOGGER.info(strings[10] + CollectionUtils.arrayToString(this.excludedClassPrefixes));
  }

  public void setIncludedClassPrefixes(String[] classNames) {
    this.includedClassPrefixes = normalizeClassNames(classNames);
    LOGGER.info(strings[8] + CollectionUtils.arrayToString(this.includedClassPrefixes));
  }

  /**
   * Each entry is cut at a marker and trimmed, and a suffix is appended when missing. An entry
   * that throws, such as a null entry, is logged and skipped, so count can end below the input
   * length. Example: three entries with the second null give count 2, and Arrays.copyOf returns a
   * two-element array.
   */
  private String[] normalizeClassNames(String[] classNames)
  {
    boolean singlePass = AgentFlags.stateJc;
    if ((classNames == null) || (classNames.length == 0)) return emptyPrefixes;
    String[] prefixes = new String[classNames.length];
    int count = 0;
    for (int index = 0; index < classNames.length; index++) {
      String entry = classNames[index];
      try
      {
        String head = entry.substring(0, entry.indexOf(""));
        String className = head.substring(head.indexOf("") + 1);
        if (LOGGER.isDebugEnabled()) LOGGER.debug(strings[4] + className);
        String trimmed = StringUtils.trim(className);
        prefixes[count++] = trimmed.endsWith("") ? trimmed : trimmed + "";
      } catch (Exception e) {
        // a malformed entry is left out
        LOGGER.warn(strings[5] + entry, e);
      }
      if (singlePass)
        break;
    }
    return count == prefixes.length ? prefixes : Arrays.copyOf(prefixes, count);
  }

  public void setExcludedPackages(String packageList) {
    this.excludedPackages = parsePackageList(packageList);
    LOGGER.info(strings[2] + CollectionUtils.arrayToString(this.excludedPackages));
  }

  public void setIncludedPackages(String packageList) {
    this.includedPackages = parsePackageList(packageList);
    LOGGER.info(strings[7] + CollectionUtils.arrayToString(this.includedPackages));
  }

  /**
   * Unlike normalizeClassNames, there is no per-part error handling and no shrinking copy. In
   * single-pass mode only slot 0 is filled, and the matchers in that mode read only slot 0.
   */
  private String[] parsePackageList(String packageList)
  {
    boolean singlePass = AgentFlags.stateJc;
    if (StringUtils.isEmpty(packageList)) return emptyPrefixes;

    String[] parts = StringUtils.split(packageList);
    String[] prefixes = new String[parts.length];
    for (int index = 0; index < parts.length; index++) {
      String trimmed = StringUtils.trim(parts[index]);
      prefixes[index] = trimmed.endsWith("") ? trimmed : trimmed + "";
      if (singlePass)
        break;
    }
    return prefixes;
  }

  public boolean isExcludedMethod(String className, String methodName)
  {
    // The lookup uses the merged CallStackRules.excludedMethods table with the exact class name. A
    // class without an entry yields null, which gives false.
    Set methods = CallStackRules.excludedMethods.get(className);
    return (methods != null) && (methods.contains(methodName));
  }

  public boolean isExcludedClass(String className) {
    boolean singlePass = AgentFlags.stateJc;
    // Explicit class prefixes are tried before package prefixes, and the method returns true on
    // the first startsWith hit in either array.
    for (int index = 0; index < this.excludedClassPrefixes.length; index++) {
      if (className.startsWith(this.excludedClassPrefixes[index])) return true;
      if (singlePass)
        break;
    }
    for (int index = 0; index < this.excludedPackages.length; index++) {
      if (className.startsWith(this.excludedPackages[index])) return true;
      if (singlePass)
        break;
    }
    return false;
  }

  public boolean isIncludedClass(String className) {
    boolean singlePass = AgentFlags.stateJc;
    for (int index = 0; index < this.includedClassPrefixes.length; index++) {
      if (className.startsWith(this.includedClassPrefixes[index])) return true;
      if (singlePass)
        break;
    }
    for (int index = 0; index < this.includedPackages.length; index++) {
      if (className.startsWith(this.includedPackages[index])) return true;
      if (singlePass)
        break;
    }
    return false;
  }

  public boolean shouldIgnoreFrame(String className, ReversedArray<StackTraceElement> frames, int frameIndex)
  {
    // Plain mode checks only the fixed CallStackRules.ignoredPrefixes; frames and frameIndex are
    // used only in enhanced mode.
    if (!this.enhanced) {
      return matchesIgnoredPrefix(className);
    }
    return matchesEnhanced(className, frames, frameIndex);
  }

  private boolean matchesIgnoredPrefix(String className)
  {
    boolean singlePass = AgentFlags.stateJc;
    boolean matched = false;
    // Without single-pass mode the loop stops at the first matching prefix. With it, only the
    // first prefix is tested, whether or not it matches.
    for (int index = 0; index < CallStackRules.ignoredPrefixes.length; index++) {
      if (className.startsWith(CallStackRules.ignoredPrefixes[index])) {
        matched = true;
        if (!singlePass)
          break;
      }
      if (singlePass)
        break;
    }
    return matched;
  }

  // Looks back through the earlier frames for a marker class, stopping at internal classes
  private boolean matchesEnhanced(String className, ReversedArray<StackTraceElement> frames, int frameIndex) { boolean singlePass = AgentFlags.stateJc;
    boolean matched = false;
    // A frame whose class matches an internal prefix is never ignored here, whatever its callers
    // are.
    if (!isInternalClass(className)) {
      if (isMarkerClass(className)) {
        matched = true;
        if (!singlePass)
          return matched;
      }
      // The backward scan runs only for classes starting with strings[3] when earlier frames
      // exist. Example: frameIndex 3 checks indices 2, 1 and 0, and returns true on the first
      // marker class. It stops early at an internal class unless single-pass mode is on, which
      // limits the scan to index 2.
      if ((className.startsWith(strings[3])) && (frameIndex > 0) && (frames != null)) {
        for (int index = frameIndex - 1; index >= 0; index--) {
          String callerName = frames.get(index).getClassName();
          if ((isInternalClass(callerName)) && (!singlePass))
            break;
          if (isMarkerClass(callerName)) {
            matched = true;
            if (!singlePass)
              break;
          }
          if (singlePass)
            break;
        }
      }
    }
    return matched;
  }

  private boolean isMarkerClass(String className) {
    return className.startsWith(strings[9]);
  }

  private boolean isInternalClass(String className)
  {
    boolean singlePass = AgentFlags.stateJc;
    boolean matched = false;
    // Same stopping rules as matchesIgnoredPrefix, applied to CallStackRules.internalPrefixes.
    for (int index = 0; index < CallStackRules.internalPrefixes.length; index++) {
      if (className.startsWith(CallStackRules.internalPrefixes[index])) {
        matched = true;
        if (!singlePass)
          break;
      }
      if (singlePass)
        break;
    }
    return matched;
  }

  public String getName() {
    return this.name;
  }

  public void setMaxStackSize(int value) {
    this.maxStackSize = value;
  }

  public int getMaxStackSize() {
    return this.maxStackSize;
  }

  public void setEnhanced(boolean value) {
    this.enhanced = value;
  }

  private static char[] toScrambledChars(String text) {
    // Only a one-character input is changed here: its char is XORed with 0x5A before decodeString
    // applies its own key.
    char[] chars = text.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char)(chars[0] ^ 0x5A);
    }
    return chars;
  }

  // XOR-decodes a string constant with a five-value key
  private static String decodeString(char[] chars) {
    // The key cycles with index % 5, so index 7 uses key 34. The passed array is changed in place,
    // and the result is interned so that equal constants share one instance.
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
      case 0:
        key = 108;
        break;
      case 1:
        key = 8;
        break;
      case 2:
        key = 34;
        break;
      case 3:
        key = 57;
        break;
      default:
        key = 90;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * The 13 slots are filled once in the static block below. They serve as log message parts, as
   * the system property key read by the constructor, and as class prefixes in matchesEnhanced and
   * isMarkerClass.
   */
  private static final String[] strings = new String[13];

  static
  {
    strings[0] = decodeString(toScrambledChars(""));

    strings[1] = decodeString(toScrambledChars(""));

    strings[2] = decodeString(toScrambledChars(""));

    strings[3] = decodeString(toScrambledChars(""));

    strings[4] = decodeString(toScrambledChars(""));

    strings[5] = decodeString(toScrambledChars(""));

    strings[6] = decodeString(toScrambledChars(""));

    strings[7] = decodeString(toScrambledChars(""));

    strings[8] = decodeString(toScrambledChars(""));

    strings[9] = decodeString(toScrambledChars(""));

    strings[10] = decodeString(toScrambledChars(""));

    strings[11] = decodeString(toScrambledChars(""));

    strings[12] = decodeString(toScrambledChars(""));
  }
}
