/*
 * Intercepts a JMS exit call and turns the destination name, destination type and vendor held in a
 * JmsCallContext into a transaction key, a backend snapshot, identifying properties and a display
 * name. A single static configuration, replaced by configure2, is shared by every instance. When
 * that configuration holds only the default rule, values are read straight from the context.
 * Otherwise doExecute selects a rule and stores it in matchedExitPoint, which
 * buildIdentifyingProperties and buildDisplayName then read. Without that stored rule,
 * buildIdentifyingProperties throws IllegalStateException and buildDisplayName falls back to the
 * vendor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.FlowState;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JmsExitCall extends ExitCallInterceptor
{
  /**
   * Same bound as the literal 50 passed to StringUtils.truncate in buildIdentifyingProperties.
   */
  public static final int MAX_DESTINATION_LENGTH = 50;

  /**
   * Volatile, so a configuration swapped in by configure2 on one thread is seen by interceptors
   * running on other threads; until configure2 runs it is the detector's default config.
   */
  private static volatile ExitCallConfig2 configuration = BaseExitCallDetector.DEFAULT_CONFIG;
  /**
   * Set by doExecute only in the non-default path; it stays null otherwise.
   */
  private BackendDiscoveryRule matchedExitPoint = null;
  private String resolvedName;
  /**
   * Keys handed to the inherited buildDisplayName overload; the last three are the vendor,
   * destination-name and destination-type constants.
   */
  private static final String[] propertyKeys;
  /**
   * One static array shared by all instances, sized to propertyKeys so positions line up.
   */
  private static final String[] propertyValues;
  Logger logger40;
  /**
   * Built once at class load through prepare and decode. Index 10 names the logger, and indices 0,
   * 1 and 6 are compared against property names in getRuntimeValue.
   */
  private static final String[] encodedStrings = { decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")) };
  /**
   * Must be non-null before getRuntimeValue, doExecute or buildDisplayName run, since they
   * dereference it without a check.
   */
  protected JmsCallContext messageInfo = null;

  static {
    // Filled in a static block because the first key needs decode at class load.
    propertyKeys = new String[] { decode(prepare("")), JMSExitCallConstants.VENDOR.name(),
        JMSExitCallConstants.DESTINATION_NAME.name(), JMSExitCallConstants.DESTINATION_TYPE.name() };
    propertyValues = new String[propertyKeys.length];
  }

  /**
   * Binds the interceptor to the intercepted method's environment; its invoked object is passed to
   * rule selection and property collection.
   */
  public JmsExitCall(MethodExecutionEnvironment env, JmsCallContext messageInfo) {
    super(env);
    this.logger40 = Logger.getLogger(encodedStrings[10]);

    this.messageInfo = messageInfo;

    // Re-applies the context's own destination name through applyDestinationName; skipped when no
    // context is given.
    if (messageInfo != null)
      messageInfo.applyDestinationName(messageInfo.getDestinationName());
  }

  /**
   * Skips super(env), so the environment read in doExecute's non-default path comes only from the
   * superclass's no-argument constructor.
   */
  public JmsExitCall(JmsCallContext messageInfo) {
    this.logger40 = Logger.getLogger(encodedStrings[10]);
    this.messageInfo = messageInfo;
  }

  public static void configure2(List<BackendDiscoveryRule> rules, boolean isNodeProperty)
  {
    // isMatchingDefinition compares the rules with ExitCallRules.getJmsRule(), and its result
    // becomes the third constructor argument; the new object replaces the old one in a single
    // volatile write.
    configuration = new ExitCallConfig2(isNodeProperty, rules, isMatchingDefinition(rules, ExitCallRules.getJmsRule()));
  }

  @Override
  public boolean isNodeProperty() {
    return configuration.isNodeProperty();
  }

  @Override
  public String getRuntimeValue(ExitPointProperty prop, TransactionNode txNode, Object obj) {
    if (prop.getName().equals(encodedStrings[1])) {
      String destName = messageInfo.getDestinationName();
      return !StringUtils.isEmpty(destName) ? destName : encodedStrings[3];
    }if (prop.getName().equals(encodedStrings[0])) {
      String destType = messageInfo.getDestinationType().toString();
      return !StringUtils.isEmpty(destType) ? destType : encodedStrings[3];
    }if (prop.getName().equals(encodedStrings[6])) {
      return !StringUtils.isEmpty(messageInfo.getVendor()) ? messageInfo.getVendor() : encodedStrings[3];
    }
    logger40.debug(encodedStrings[5] + prop.getName());
    throw new IllegalStateException(encodedStrings[2] + prop.getName() + encodedStrings[4]);
  }

  @Override
  public TransactionKey2 doExecute()
  {
    try {
      TransactionNode txNode = AgentContext.getInstance().getCurrentTransactionNode();

      String methodName = messageInfo.getDestinationName() + messageInfo.getVendor();
      txNode.setTag(methodName);
      // Checked before get(0) below, which would fail on an empty list.
      if ((configuration.getRules() == null) || (configuration.getRules().isEmpty())) {
        logger40.warn(encodedStrings[12] + txNode.getExitPointType().name());
        return null;
      }

      if (configuration.isDefaultOnly())
      {
        txNode.setSnapshot((BackendDiscoveryRule)configuration.getRules().get(0));
      }
      else {
        // This local array shadows the static field of the same name; the same array goes to
        // selectExitPoint and then to buildKey, so both calls see the same values.
        String[] propertyValues = new String[ExitCallRules.getJmsRule().getResolvers().length];
        this.matchedExitPoint = selectExitPoint(configuration.getRules(), propertyValues, txNode, this.environment.getInvokedObject());

        // The returned key is built from resolvedName, not from the node tag.
        this.resolvedName = buildKey(this.matchedExitPoint, propertyValues, txNode, this.environment.getInvokedObject());
        txNode.setSnapshot(this.matchedExitPoint);
        return buildKey(this.resolvedName);
      }

      return buildKey(methodName);
    }
    catch (Exception e) {
      this.logger40.error(encodedStrings[11], e);
    }return null;
  }

  @Override
  protected TransactionExitPointType getExitPointType()
  {
    return TransactionExitPointType.JMS;
  }

  @Override
  protected Map<String, String> buildIdentifyingProperties(TransactionNode txNode) throws Exception {
    // Snapshot of the counter. It is written back to FlowState only in the matched-rule path, and
    // only when secondaryFlag is set.
    int counter = FlowState.counter;
    // Builds the map directly: a null name becomes empty, a null type becomes UNKNOWN, and both
    // are cut to 50 characters. The vendor is stored untruncated and may be null.
    if (configuration.isDefaultOnly()) {
      if (logger40.isDebugEnabled())
        logger40.debug(encodedStrings[8]);
      Map data = new HashMap();

      String outDestination = messageInfo.getDestinationName();
      if (outDestination == null)
        outDestination = "";
      data.put(EnumUtil.keyOf(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME), StringUtils.truncate(outDestination, 50));

      MessageDestinationType outDestinationType = messageInfo.getDestinationType();
      if (outDestinationType == null)
        outDestinationType = MessageDestinationType.UNKNOWN;
      data.put(EnumUtil.keyOf(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE), StringUtils.truncate(EnumUtil.labelOf(outDestinationType, outDestinationType), 50));

      data.put(EnumUtil.keyOf(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR), messageInfo.getVendor());

      return data;
    }

    if (this.matchedExitPoint != null) {
      if (logger40.isDebugEnabled()) {
        logger40.debug(encodedStrings[9] + this.matchedExitPoint.getName());
      }
      // A fresh array sized by the JMS rule's resolver count goes to collectProperties, together
      // with the stored rule.
      String[] resolverValues = new String[ExitCallRules.getJmsRule().getResolvers().length];
      Map lookup = collectProperties(resolverValues, this.matchedExitPoint, txNode, this.environment.getInvokedObject());
      if (FlowState.secondaryFlag) {
        counter++;
        FlowState.counter = counter;
      }
      return lookup;
    }
    // Reached only when the configuration is not default-only and doExecute stored no rule.
    throw new IllegalStateException(encodedStrings[7]);
  }

  @Override
  protected String buildDisplayName(Map<String, String> data, Map<String, String> excludedProperties)
  {
    String defaultResult = this.messageInfo.getVendor();
    if (configuration.isDefaultOnly()) {
      return this.messageInfo.getVendor() + "" + 
        data.get(EnumUtil.keyOf(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
    }

    if (this.matchedExitPoint != null) {
      if ((data != null) && (!data.isEmpty()))
      {
        defaultResult = buildDisplayName(propertyKeys, propertyValues, data, this.matchedExitPoint);
        if (FlowState.counter == 0) {
          return defaultResult;
        }
      }
      defaultResult = this.matchedExitPoint.getName();
    }
    return defaultResult;
  }

  // Prepares an entry of the string table for decoding.
  private static char[] prepare(String s) {
    // Only one-character inputs change, by an XOR with 0x61; inputs of any other length pass
    // through as their char array.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x61;
    }
    return chars;
  }

  // Decodes an entry of the string table.
  private static String decode(char[] chars) {
    // Each char is XORed in place with a key chosen by its position modulo 5 (33, 8, 30, 69, 97),
    // so index 7 uses 30; interning makes equal entries share one instance.
    for (int i = 0; chars.length > i; i++) {
      char current = chars[i];
      int key;
      switch (i % 5) { case 0:
        key = 33; break;
      case 1:
        key = 8; break;
      case 2:
        key = 30; break;
      case 3:
        key = 69; break; default:
        key = 97;
      }
      chars[i] = (char)(current ^ key);
    }
    return new String(chars).intern();
  }
}
