/*
 * Exit-call handler for web-service calls. A static, volatile strategy set by initStrategy chooses
 * discovery mode or rule mode for all instances. createExitCall reads the transport URL from the
 * invoked object and tags the current node. It then either keys the call by that URL (discovery)
 * or picks a BackendDiscoveryRule as currentCall and builds the key from it. collectExitCallParams
 * and resolveDisplayName follow the same split, using reflected fields or the chosen rule. Service
 * class, operation and URL are read by reflection lazily, once per instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceExitCall
  extends AbstractExitCallHandler
{
  /**
   * Set by loadReflectiveFields even when reflection fails, so a failed read is not retried on
   * this instance.
   */
  private boolean initialized = false;
  Class serviceClass = null;
  String operationName = null;
  String className = null;
  String transportUrl = null;
  String displayName = null;
  /**
   * Volatile, so a config swapped in by initStrategy is seen by threads already running handlers.
   * Every instance shares it, and it starts as the detector's default config.
   */
  private static volatile ExitCallConfig2 strategy = BaseExitCallDetector.DEFAULT_CONFIG;;
  /**
   * Chosen by createExitCall in rule mode. While it is null, collectExitCallParams throws and
   * resolveDisplayName returns null.
   */
  private BackendDiscoveryRule currentCall = null;
  public static final String DEFAULT_NAME = decode(toChars(""));
  
  private static final String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
  private static final Logger LOG = Logger.getLogger(decode(toChars("")));
  
  public static void initStrategy(List<BackendDiscoveryRule> properties, boolean discoveryMode)
  {
    // Replaces the whole config in one write, so readers never see new rules paired with an old
    // mode.
    strategy = new ExitCallConfig2(discoveryMode, properties, isMatchingDefinition(properties, ExitCallRules.getWebServiceRule()));
  }

  @Override
  protected TransactionExitPointType getExitPointType(){ return TransactionExitPointType.WEB_SERVICE; }

  @Override
  public boolean isEnabled()
  {
    return strategy.isEnabled();
  }

  public WebServiceExitCall(MethodExecutionEnvironment env) {
        super(env);
        // When exitPoint4 is set, each construction inverts the static exitPoint1 flag, which
        // createExitCall reads in discovery mode.
        boolean previous = AgentFlags.exitPoint1;
        if (AgentFlags.exitPoint4) {
          AgentFlags.exitPoint1 = !previous;
        }
    }

  private static final String[] KEY_NAMES;
  static {
        // Four keys in fixed order: one built at class load, then the names of the service,
        // operation and transport URL constants.
        KEY_NAMES = new String[] { decode(toChars("")), WebServiceExitCallConstants.SERVICE_NAME.name(), WebServiceExitCallConstants.OPERATION_NAME.name(), WebServiceExitCallConstants.TRANSPORT_URL.name() };
    }

  /**
   * One static array sized to KEY_NAMES and passed with it to buildDisplayName; it is shared by
   * all instances.
   */
  private static final String[] keyValues = new String[KEY_NAMES.length];

  @Override
  protected Map<String, String> collectExitCallParams(TransactionNode node)
    throws Exception
  {
    if (strategy.isDiscoveryMode()) {
      return buildParams(node);
    }
    if (currentCall != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(strings[10] + currentCall.getName() + strings[8]);
      }
      return collectProperties(createValueArray(), currentCall, node, environment.getInvokedObject());
    }
    // Reached in rule mode with no rule chosen, for example after createExitCall returned early or
    // failed.
    throw new IllegalStateException(strings[9]);
  }
  
  protected Map<String, String> buildParams(TransactionNode node) throws Exception {
    // Captured before the lazy load. If it was true, the static exitPoint4 flag is inverted once
    // the params are built.
    boolean previous = AgentFlags.exitPoint1;
    if (!initialized) {
      loadReflectiveFields();
    }
    Map params = new HashMap(4);
    // The transport URL goes through truncate with limit 100 and the service class name with limit
    // 50; the operation name is stored as is.
    params.put(EnumUtil.toKey(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL), StringUtils.truncate(transportUrl, 100));
    params.put(EnumUtil.toKey(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME), operationName);
    // The service key is added only when the class was found, so the map holds two or three
    // entries.
    if (serviceClass != null) {
      params.put(EnumUtil.toKey(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME), StringUtils.truncate(serviceClass.getName(), 50));
    }
    if (previous) {
      AgentFlags.exitPoint4 = !AgentFlags.exitPoint4;
    }
    return params;
  }
  
  private void loadReflectiveFields()
  {
    Object[] paramValues = environment.getParamValues();
    // Assumes at least one parameter. With an empty array, indexing throws outside the try, so
    // initialized stays false.
    Object firstParam = paramValues[0];
    try {
      serviceClass = ((Class)ReflectionUtil.getFieldValue(environment.getInvokedObject(), strings[3]));
      operationName = ((String)ReflectionUtil.getFieldValue(firstParam, strings[0]));
      // A URL already set by createExitCall is kept rather than read again.
      if (transportUrl == null) {
        transportUrl = ((String)ReflectionUtil.getFieldValue(environment.getInvokedObject(), strings[2]));
      }
    } catch (ReflectionException2 e) {
      LOG.debug(strings[1], e);
    }
    if (serviceClass != null) {
      className = serviceClass.getName();
    }
    initialized = true;
  }

  @Override
  protected String resolveDisplayName(Map<String, String> runtimeProperties, Map<String, String> callProperties)
  {
    String name = null;
    if (strategy.isDiscoveryMode()) {
      return buildFallbackName(runtimeProperties, callProperties);
    }
    if (currentCall != null)
    {
      // With runtime properties, the name is built from KEY_NAMES, keyValues and the rule. Without
      // them, the rule's own name is used.
      if ((runtimeProperties != null) && (!runtimeProperties.isEmpty()))
      {
        name = buildDisplayName(KEY_NAMES, keyValues, runtimeProperties, currentCall);
      } else
        name = currentCall.getName();
    }
    return name;
  }
  
  protected String buildFallbackName(Map<String, String> runtimeProperties, Map<String, String> staticProperties)
  {
    try
    {
      // The class name plus the operation is preferred. Next comes the operation alone after a
      // prefix, and DEFAULT_NAME when neither is known.
      if (serviceClass != null) {
        return serviceClass.getSimpleName() + "" + operationName;
      }
      
      if (operationName != null) {
        return strings[6] + operationName;
      }
    } catch (Exception e) {
      LOG.warn(strings[7], e);
    }
    
    return DEFAULT_NAME;
  }

  @Override
  public String getRuntimeValue(ExitPointProperty property, TransactionNode node, Object env)
  {
    if (!initialized)
      loadReflectiveFields();
    // Three property names are recognised, and each returns strings[16] when StringUtils.isEmpty
    // holds for its field. Any other name is logged and rejected with IllegalStateException.
    if (property.getName().equals(strings[13])) {
      return !StringUtils.isEmpty(className) ? className : strings[16];
    }
    if (property.getName().equals(strings[12])) {
      return !StringUtils.isEmpty(transportUrl) ? transportUrl : strings[16];
    }
    if (property.getName().equals(strings[14])) {
      return !StringUtils.isEmpty(operationName) ? operationName : strings[16];
    }
    
    LOG.debug(strings[15] + property.getName());
    throw new IllegalStateException(strings[11] + property.getName() + strings[17]);
  }

  @Override
  public TransactionKey2 createExitCall()
  {
    try
    {
      // If no node is current, the setTag call below throws, and the catch turns that into a null
      // result.
      TransactionNode node = TransactionThreadContext.get().getCurrentNode();
      // Always re-reads the URL, so loadReflectiveFields later skips its own URL read.
      transportUrl = ((String)ReflectionUtil.getFieldValue(environment.getInvokedObject(), strings[2]));
      if (StringUtils.isEmpty(transportUrl)) {
        transportUrl = DEFAULT_NAME;
      }
      displayName = transportUrl;
      node.setTag(transportUrl);
      // With no rules, the method warns and returns null without choosing a rule, leaving
      // currentCall as it was.
      if ((strategy.getRules() == null) || (strategy.getRules().isEmpty())) {
        LOG.warn(strings[4] + node.getExitPointType().name());
        return null;
      }
      if (strategy.isDiscoveryMode())
      {
        // Discovery mode snapshots the first rule. The key is the URL unless exitPoint1 is set, in
        // which case control falls through to rule selection.
        node.setSnapshot((BackendDiscoveryRule)strategy.getRules().get(0));
        if (!AgentFlags.exitPoint1)
        {
          return createKey(displayName);
        }
      }
      // selectExitPoint picks the rule from the values, buildKey derives the display name, and the
      // chosen rule becomes the node's snapshot.
      String[] values = createValueArray();
      currentCall = selectExitPoint(strategy.getRules(), values, node, environment.getInvokedObject());
      displayName = buildKey(currentCall, values, node, environment.getInvokedObject());
      node.setSnapshot(currentCall);
      return createKey(displayName);
    }
    catch (Exception e) {
      // Any failure is logged and the method returns null.
      LOG.warn(strings[5], e);
    }
    return null;
  }

  // Turns a literal into a char array, masking the first char of very short literals.
  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    // Only one-character input gets this extra mask. Such a char is XORed with 0x27 here and then
    // with 103 in decode.
    if (chars.length == 1) {
      chars[0] ^= 0x27;
    }
    return chars;
  }

  // Reverses the rotating XOR mask of an encoded literal.
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Index 8 takes key 19, since 8 % 5 is 3.
      switch (i % 5) {
        case 0:
          key = 103;
          break;
        case 1:
          key = 67;
          break;
        case 2:
          key = 86;
          break;
        case 3:
          key = 19;
          break;
        default:
          key = 39;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
}
