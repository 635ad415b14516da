/*
 * Holds a JMS message object that is reached only through reflection and exposes its type,
 * headers, selector and typed properties. The type, headers and selector are loaded lazily on
 * first access. Subclasses supply loadHeaders. reset clears all state so an instance can be reused
 * for another message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResettableObject;
import com.fenvetra.ee.agent.util.FlowState;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public abstract class JmsMessageBase2 extends ResettableObject
{
  /**
   * Every property getter reads this through JmsReflectionHelper, so it must be set before they
   * are called.
   */
  protected Object message;
  protected MessageType messageType;
  /**
   * Never replaced, only cleared by reset; a null destination marks the headers as not yet loaded.
   */
  protected MessageHeaders headers = new MessageHeaders();
  protected String selector;
  private static final String[] encodedStrings;
  
  @Override
  public void reset()
  {
    this.message = null;
    this.messageType = null;
    this.selector = null;
    this.headers.clear();
  }

  protected abstract void loadHeaders();

  public MessageType getMessageType()
  {
    // If the helper returns null, the field stays null and the lookup repeats on the next call;
    // getSelector behaves the same way.
    if (this.messageType == null) {
      loadMessageType();
    }
    return this.messageType;
  }

  public MessageHeaders getHeaders()
  {
    // Headers count as loaded once a destination is set; if loadHeaders cannot set one, every call
    // reloads.
    if (this.headers.getDestination() == null) {
      loadHeaders();
    }
    return this.headers;
  }

  public String getSelector()
  {
    if (this.selector == null) {
      loadSelector();
    }
    return this.selector;
  }

  public boolean hasProperty(String name) {
    return JmsReflectionHelper.getBooleanProperty(this.message, name);
  }

  /**
   * These typed getters unbox the helper's value, so it must be of the matching wrapper type, and
   * a null value throws NullPointerException.
   */
  public boolean getBooleanProperty(String name) {
    return ((Boolean)JmsReflectionHelper.getPropertyValue(this.message, JMSPropertyType.BOOLEAN, name)).booleanValue();
  }

  public byte getByteProperty(String name)
  {
    return ((Byte)JmsReflectionHelper.getPropertyValue(this.message, JMSPropertyType.BYTE, name)).byteValue();
  }

  public double getDoubleProperty(String name)
  {
    return ((Double)JmsReflectionHelper.getPropertyValue(this.message, JMSPropertyType.DOUBLE, name)).doubleValue();
  }

  public float getFloatProperty(String name)
  {
    return ((Float)JmsReflectionHelper.getPropertyValue(this.message, JMSPropertyType.FLOAT, name)).floatValue();
  }

  public int getIntProperty(String name)
  {
    return ((Integer)JmsReflectionHelper.getPropertyValue(this.message, JMSPropertyType.INT, name)).intValue();
  }

  public long getLongProperty(String name)
  {
    return ((Long)JmsReflectionHelper.getPropertyValue(this.message, JMSPropertyType.LONG, name)).longValue();
  }

  public Object getObjectProperty(String name)
  {
    return JmsReflectionHelper.getPropertyValue(this.message, JMSPropertyType.OBJECT, name);
  }

  public short getShortProperty(String name) {
    return ((Short)JmsReflectionHelper.getPropertyValue(this.message, JMSPropertyType.SHORT, name)).shortValue();
  }

  public String getStringProperty(String name)
  {
    return (String)JmsReflectionHelper.getPropertyValue(this.message, JMSPropertyType.STRING, name);
  }

  private void loadMessageType()
  {
    this.messageType = JmsReflectionHelper.getMessageType(this.message);
  }

  private void loadSelector()
  {
    this.selector = JmsReflectionHelper.getMessageText(this.message);
  }

  @Override
  public String toString() {
    boolean flag = FlowState.primaryFlag;
    // Calls getMessageType and getHeaders, so printing can trigger the lazy loads.
    String result = encodedStrings[1] + encodedStrings[0] + getMessageType() + encodedStrings[2] + getHeaders() + ']' + ']';
    if (FlowState.secondaryFlag) {
      FlowState.primaryFlag = !flag;
    }
    return result;
  }

  // Decodes the string table.
  static {
    // The first entry is decoded with a position-keyed XOR (4, 57, 99, 37, 72 for positions 0 to 4
    // modulo 5), and the other two entries are stored as written.
    char[] chars = "".toCharArray();
    int key;
    for (int i = 0; chars.length > i; i++) {
      char current = chars[i];
      switch (i % 5) { case 3:
        key = '%'; break;
      case 2:
        key = 99; break;
      case 1:
        key = '9'; break;
      case 0:
        key = '\004'; break; default:
        key = 72;
      }
      chars[i] = (char)(current ^ key);
    }
    encodedStrings = new String[] { new String(chars).intern(), "", "" };
  }
}
