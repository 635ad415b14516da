/*
 * Describes an outgoing remote call through three identifying properties, host, port and class
 * name, all read from a ThriftClassHashes transaction node. generateIdentifyingProperties and
 * getIdentifyingPairs publish the same three keys, taken from the strings table. The display name
 * and the cache key both fall back to the node's buildKey on the invoked object. getRuntimeValue
 * resolves the node lazily from the exit object before reading a property. A single shared
 * instance is created with the generic exit-call rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThriftClassHashes;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The abstraction for binary remoting protocol exit point.
 */
public class BinaryRemotingExitPoint extends BaseExitCallDetector {

  /**
   * Entries 0, 2 and 1 are the keys for host, port and class name, and every method here uses them
   * in that order. Entries 3 and 6 are debug-log prefixes, and entries 4 and 5 wrap the property
   * name in the exception text.
   */
  private static final String[] strings = new String[] {xorDecode(toXorChars("")),//0
      xorDecode(toXorChars("")),//1
      xorDecode(toXorChars("")),//2
      xorDecode(toXorChars("")),//3
      xorDecode(toXorChars("")),//4
      xorDecode(toXorChars("")),//5
      xorDecode(toXorChars(""))};//6

  private final static Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));
  /**
   * Host, port and class-name values that are null are replaced by this value in
   * getIdentifyingPairs only.
   */
  private final static String EMPTY_STRING = "";

  /**
   * The instance is created during class initialization after strings, LOG and EMPTY_STRING; its
   * constructor uses only the generic rule.
   */
  private final static BinaryRemotingExitPoint INSTANCE = new BinaryRemotingExitPoint();

  /**
   * The parts are read by index together with displayNameDefaults: a leading part comes first,
   * then the host, class-name and port keys.
   */
  private static final String[] displayNameParts =
      new String[]{xorDecode(toXorChars("")), strings[0], strings[2],
                   strings[1]};
  /**
   * The defaults line up with displayNameParts by index: null for the first part, a default value
   * for host, and an empty string for class name and port.
   */
  private final static String[] displayNameDefaults =
      new String[]{null, xorDecode(toXorChars("")), EMPTY_STRING, EMPTY_STRING};

  /**
   * Each character is XORed with the character of the five-character key at its position modulo 5.
   * For example, index 6 uses key index 1, the character 'f'.
   */
  private static String xorDecode(char[] chars) {
    for (int n = 0, max = chars.length; n < max; n++)
      chars[n] ^= "Wfhz$".charAt(n % "Wfhz$".length());
    return new String(chars).intern();
  }

  /**
   * Without an explicit rule, the detector uses the generic rule from ExitCallRules, which is how
   * INSTANCE is built.
   */
  protected BinaryRemotingExitPoint() {
    this(ExitCallRules.getGenericRule());
  }

  public static BinaryRemotingExitPoint getInstance() {
    return INSTANCE;
  }

  protected BinaryRemotingExitPoint(BackendDiscoveryRule config) {
    super(config);
  }

  /**
   * A configured name is built only when the node carries a snapshot rule and the inherited config
   * does not use the default definition. Otherwise the node's buildKey on the invoked object is
   * used, which is the same value that getOldFashionedCacheKey returns.
   */
  @Override
  protected String generateDisplayName(Object objectUnderInvocation,
                                       String instrumentedClassName,
                                       String instrumentedMethodName,
                                       Object[] arguments,
                                       Throwable thrown,
                                       Object returnValue,
                                       TransactionNode activity,
                                       Map<String, String> identifyingProperties,
                                       Map<String, String> maskedProperties) {
    // The activity must be a ThriftClassHashes; any other node type makes this cast throw
    // ClassCastException.
    ThriftClassHashes messageActivity = (ThriftClassHashes) activity;
    BackendDiscoveryRule config1 = messageActivity.getSnapshot();
    if (config1 != null && !config.usesDefaultDefinition()) {
      String name = buildDisplayName(displayNameParts, displayNameDefaults,
                                     identifyingProperties, config1);
      return name;
    }
    String classHashes = messageActivity.buildKey(objectUnderInvocation);
    // The debug check avoids building the concatenated message when debug logging is off.
    if (LOG.isDebugEnabled())
      LOG.debug(strings[3] + classHashes);

    return classHashes;
  }


  @Override
  protected TransactionExitPointType getExitPointType() {
    return TransactionExitPointType.CUSTOM;
  }

  /**
   * Values go into the map exactly as the node returns them, so a null host, port or class name
   * stays null here, unlike in getIdentifyingPairs.
   */
  @Override
  protected Map<String, String> generateIdentifyingProperties(
      Object objectUnderInvocation,
      String instrumentedClassName,
      String instrumentedMethodName,
      Object[] arguments, Throwable thrown,
      Object returnValue, TransactionNode activity)
      throws Exception {
    ThriftClassHashes messageActivity = (ThriftClassHashes) activity;
    Map<String, String> identifyingProperties = new HashMap<String, String>();
    identifyingProperties.put(strings[0], messageActivity.getHost());
    identifyingProperties.put(strings[2], messageActivity.getPort());
    identifyingProperties.put(strings[1],
                              messageActivity.getClassName());
    return identifyingProperties;
  }

  /**
   * The node is taken from the current TransactionMonitorService4 context instead of a parameter,
   * so it must be a ThriftClassHashes. The three pairs always come in the order host, port, class
   * name, and any null value becomes an empty string.
   */
  public NameValuePair[] getIdentifyingPairs() {
    final boolean temp = RuntimeFlags.flag;
    ThriftClassHashes activity =
        (ThriftClassHashes) TransactionMonitorService4.getInstance()
            .getCurrentNode();
    NameValuePair[] identifyingPropertyPairs = new NameValuePair[3];
    identifyingPropertyPairs[0] =
        new NameValuePair(strings[0],
                          activity.getHost() != null ? activity.getHost() : EMPTY_STRING);
    identifyingPropertyPairs[1] =
        new NameValuePair(strings[2],
                          activity.getPort() != null ? activity.getPort() : EMPTY_STRING);
    identifyingPropertyPairs[2] =
        new NameValuePair(strings[1],
                          activity.getClassName() != null ? activity.getClassName() : EMPTY_STRING);
    if (temp) {
      RuntimeFlags.state = !RuntimeFlags.state;
    }
    return identifyingPropertyPairs;
  }

  /**
   * The node is resolved from the exit object at most once, when isResolved is still false; the
   * property name is then compared with the three keys. Any other name is logged at debug level
   * and raises IllegalStateException.
   */
  @Override
  public String getRuntimeValue(ExitPointProperty exitPointProperty,
                                TransactionNode activity, Object exitPointObject) {
    ThriftClassHashes messageActivity = (ThriftClassHashes) activity;
    if (!messageActivity.isResolved())
      messageActivity.resolve(exitPointObject);
    if (exitPointProperty.getName().equals(strings[0]))
      return messageActivity.getHost();
    if (exitPointProperty.getName().equals(strings[2]))
      return messageActivity.getPort();
    if (exitPointProperty.getName().equals(strings[1]))
      return messageActivity.getClassName();
    LOG.debug(strings[6] + exitPointProperty.getName());
    throw new IllegalStateException(strings[5] +
                                    exitPointProperty.getName() + strings[4]);
  }

  /**
   * The cache key is the node's buildKey on the exit object, so calls whose objects produce the
   * same key share one cache entry.
   */
  @Override
  public String getOldFashionedCacheKey(TransactionNode activity,
                                        Object exitObject) {
    ThriftClassHashes businessTxnActivity2 = (ThriftClassHashes) activity;
    return businessTxnActivity2.buildKey(exitObject);
  }

  /**
   * Only a one-character input gets an extra XOR with 0x24 before xorDecode applies the positional
   * key.
   */
  private static char[] toXorChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 0x24;
    return chars;
  }
}
