/*
 * Fills the reflective message holder through one of three entry points: a message with its
 * session, a message with a body object, or a message with an explicit destination. Each entry
 * point finds a destination object, read from the message or from getters on the body. It then
 * derives serviceName from the class names of the destination, body or message. loadHeaders later
 * resolves headers from the session, destination, serviceName and operationName. getConnectionInfo
 * maps messages of the classes named at encodedStrings[3] and encodedStrings[5] to connection
 * details.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.ConnectionInfo;
import com.fenvetra.ee.agent.util.FlowState;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsMessageInfo extends JmsMessageBase2
  implements TransactionContext3, HttpRequestInfo
{
  private static final Logger logger = Logger.getLogger(decode(prepare(""))); 
  private static final String[] classNames = { decode(prepare("")), decode(prepare("")), decode(prepare("")) };

  private Object destination;
  private Object messageBody;
  private String serviceName = null;
  private String operationName;
  private Object session;
  private static final String[] encodedStrings = { decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")) };

  /**
   * Tries an exact class-name match first, then ReflectionUtil's subclass check; obj must be
   * non-null.
   */
  public static boolean isOfType(Object obj, String targetClassName)
  {
    if (obj.getClass().getName().equals(targetClassName)) {
      return true;
    }
    return ReflectionUtil.isSubclassOf(obj.getClass(), targetClassName);
  }

  @Override
  public void reset() {
    // The parent reset clears the message, type, selector and headers first; the fields added here
    // are cleared after it.
    super.reset();

    this.session = null;
    this.destination = null;
    this.messageBody = null;
    this.serviceName = null;
    this.operationName = null;
  }

  /**
   * The destination comes from the message getter named at encodedStrings[8]. If reflection fails,
   * the field keeps its prior value and only non-suppressed failures are logged. serviceName is
   * derived either way.
   */
  public void initFromSession(Object message, Object session, String operationName, Logger nodeLogger)
  {
    JmsReflectionHelper.ensureJmsMessage(message);
    this.message = message;
    this.session = session;
    this.operationName = operationName;

    try
    {
      this.destination = ReflectionUtil.invoke(message, encodedStrings[8]);
    }
    catch (ReflectionException2 re) {
      if (!re.isSuppressed()) {
        nodeLogger.warn(encodedStrings[9] + re.getMessage(), re);
      }
    }

    updateServiceName();
  }

  public void initFromMessage(Object message, Object messageBody, String operationName, Logger nodeLogger)
  {
    JmsReflectionHelper.ensureJmsMessage(message);
    initFromCandidates(message, messageBody, operationName, nodeLogger);
    updateServiceName();
  }

  protected void initFromCandidates(Object message, Object messageBody, String operationName, Logger nodeLogger)
  {
    boolean flag = FlowState.primaryFlag;
    this.message = message;
    this.messageBody = messageBody;
    this.operationName = operationName;


    for (String method : JmsMethodNames.DESTINATION_GETTERS) {
      this.destination = resolveProperty(this.messageBody, method, nodeLogger);
      if (this.destination != null)
        return;
      if (flag)
        break;
    }
    try
    {
      this.destination = ReflectionUtil.invoke(this.message, encodedStrings[8]);
    }
    catch (ReflectionException2 re) {
      if (!re.isSuppressed())
        nodeLogger.warn(encodedStrings[9] + ReflectionUtil.describeClass(this.message
          .getClass()), re);
    }
  }

  public void initWithDestination(Object message, Object body, Object destination, String operationName)
  {
    JmsReflectionHelper.ensureJmsMessage(message);
    this.message = message;
    this.messageBody = body;
    this.destination = destination;
    this.operationName = operationName;

    updateServiceName();
  }

  /**
   * Priority is destination, then body, then message class. When FlowState.primaryFlag is set
   * there is no early return, so a later non-null source overwrites the name; with both
   * destination and message set, the message's class wins.
   */
  private void updateServiceName() {
    boolean flag = FlowState.primaryFlag;
    if (this.destination != null) {
      this.serviceName = JmsDestinationNames.resolveName(this.destination.getClass().getName());
      if (!flag)
        return;
    }

    if (this.messageBody != null) {
      this.serviceName = JmsDestinationNames.resolveName(this.messageBody.getClass().getName());
      if (!flag)
        return;
    }

    if (this.message != null)
      this.serviceName = JmsDestinationNames.resolveName(this.message.getClass().getName());
  }

  public String getServiceName()
  {
    return this.serviceName;
  }

  @Override
  protected void loadHeaders()
  {
    // Headers are filled in place; session is null unless the instance came through
    // initFromSession.
    JmsReflectionHelper.resolveDestination(this.session, this.destination, this.headers, this.serviceName, this.operationName);
  }

  public String getOperationName()
  {
    return this.operationName;
  }

  public Object getSession()
  {
    return this.session;
  }

  public Object getDestination()
  {
    return this.destination;
  }

  @Override
  public String toString()
  {
    boolean flag = FlowState.primaryFlag;
    String result = encodedStrings[1] + encodedStrings[0] + getMessageType() + encodedStrings[2] + getHeaders() + ']' + ']';
    // Produces the same text as the parent's toString, but flips FlowState.secondaryFlag instead
    // when primaryFlag is set.
    if (flag) {
      FlowState.secondaryFlag = !FlowState.secondaryFlag;
    }
    return result;
  }

  public ConnectionInfo getConnectionInfo() {
  // Returns null for a null message, for unrecognized classes (logged at debug) and on any
  // reflection failure; suppression only decides whether a warning is written.
  try {
      Object currentMessage = this.message;
      if (currentMessage == null)
        return null;
      if (isOfType(currentMessage, encodedStrings[3])) {
        return AgentContext2.resolveConnection(currentMessage);
      }

      if (isOfType(currentMessage, encodedStrings[5])) {
        return SocketAddressResolver.resolveAddresses(currentMessage);
      }

      logger.debug(encodedStrings[4] + currentMessage.getClass() + encodedStrings[7]);
    }
    catch (ReflectionException2 re) {
      if (!re.isSuppressed()) {
        logger.warn(encodedStrings[6], re);
      }
    }
    return null; } 

  private Object resolveProperty(Object obj, String methodName, Logger nodeLogger) {
    // Checking that the method exists before invoking means an absent getter costs only a trace
    // line, not a reflection exception.
    if (ReflectionUtil.findMethod(obj, methodName) == null)
    {
      if (nodeLogger.isTraceEnabled())
        nodeLogger.trace(methodName + encodedStrings[15]);
      return null;
    }
    if (nodeLogger.isTraceEnabled()) {
      nodeLogger.trace(methodName + encodedStrings[14]);
    }
    return invokeGetter(obj, methodName, nodeLogger);
  }

  private Object invokeGetter(Object obj, String methodName, Logger nodeLogger) {
    // Returns null on any reflection failure; a NoSuchMethodException cause is also logged at
    // info, regardless of the suppression check.
    Object result = null;
    try {
      result = ReflectionUtil.invoke(obj, methodName);
    }
    catch (ReflectionException2 re) {
      if (re.getCause() instanceof NoSuchMethodException) {
        nodeLogger.info(encodedStrings[10] + methodName + encodedStrings[11] + ReflectionUtil.describeClass(obj
          .getClass()) + encodedStrings[12]);
      }
      if (!re.isSuppressed())
        nodeLogger.warn(encodedStrings[13] + ReflectionUtil.describeClass(this.messageBody
          .getClass()), re);
    }
    return result;
  }

  // Prepares an entry of the string table for decoding.
  private static char[] prepare(String s) {
    // XORs a one-character input with 0x79; inputs of other lengths are returned unchanged.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x79;
    }
    return chars;
  }

  // Decodes an entry of the string table.
  private static String decode(char[] chars) {
    // Keys by position modulo 5 are 100, 65, 118, 17 and 121, so index 9 uses 121; the char array
    // is modified in place before interning.
    for (int i = 0; chars.length > i; i++) {
      char current = chars[i];
      int key;
      switch (i % 5) { case 0:
        key = 100; break;
      case 1:
        key = 65; break;
      case 2:
        key = 118; break;
      case 3:
        key = 17; break; default:
        key = 121;
      }
      chars[i] = (char)(current ^ key);
    }
    return new String(chars).intern();
  }
}
