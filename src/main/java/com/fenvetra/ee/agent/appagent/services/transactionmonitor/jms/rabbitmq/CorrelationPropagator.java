/*
 * Finds a metadata object two reflective steps inside a message: first the field named
 * contextField, then the field named resultField on the object found there. propagate passes that
 * object to the inherited resolve and stores the returned object back into the same field, so the
 * message carries the context's object in its place. readResult walks the same two-step path for
 * the inherited release.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

class CorrelationPropagator
  extends AbstractRabbitHandler
{
  /**
   * Field names for the reflective lookups: contextField is read on the message, and resultField
   * is read and written on the object it holds.
   */
  public static final String resultField;
  public static final String contextField;
  private static final String[] lookupStrings;
  private static final Logger LOG3;

  /**
   * Each step stops on null. With no object under contextField, or a null result, nothing is
   * written back.
   */
  public void propagate(Object mgc, String correlationId)
    throws Exception
  {
	int level = RuntimeFlags.level;
    Object ctx = ReflectionUtil.getFieldValue(mgc, contextField);
    if (ctx != null)
    {
      Object result = ReflectionUtil.getFieldValue(ctx, resultField);
      if (result != null)
      {
        Object mgcResult = resolve(result, correlationId);
        if (mgcResult != null) {
          // The field is replaced only when resolve gives an object, so a failed lookup leaves the
          // message's own object in place.
          ReflectionUtil.setFieldValue(ctx, resultField, mgcResult, false);
        }
        if ((mgcResult == null || level != 0) && LOG3.isDebugEnabled()) {
          LOG3.debug(lookupStrings[1]);
        }
        if (level == 0) return;
      }
      if (LOG3.isDebugEnabled()) {
        LOG3.debug(lookupStrings[0]);
      }
      if (level == 0) return;
    }
    if (LOG3.isDebugEnabled()) {
      LOG3.debug(lookupStrings[2]);
    }
  }

  /**
   * Walks the same two-step path as propagate and returns null if the first field is empty.
   */
  public Object readResult(Object mgc)
    throws ReflectionException2
  {
    Object ctx = ReflectionUtil.getFieldValue(mgc, contextField);
    if (ctx != null) {
      return ReflectionUtil.getFieldValue(ctx, resultField);
    }
    return null;
  }
  
  /**
   * A one-character input has that character XORed with 127; longer input passes through
   * unchanged.
   */
  private static char[] prepareChars(String chars) {
	   char[] charz = chars.toCharArray();
	   if (charz.length == 1) charz[0] = (char)(charz[0] ^ 127);
	   return charz;
	}
  
  // XOR-decodes an encoded string constant with a repeating five-value key.
  private static String decodeString(char[] chars) {
	   for (int i = 0, len = chars.length; i < len; ++i){
	     char x = chars[i];
	     int k;
	     // Position 3 gives 3 % 5 = 3, so key 34; position 5 wraps back to key 33.
	     label_103: switch (i % 5){
	     case 0: k = 33; break label_103;
	     case 1: k = 96; break label_103;
	     case 2: k = 52; break label_103;
	     case 3: k = 34; break label_103;        case 4: 
	     default: k = 127;
	     }
	     chars[i] = ((char)(x ^ k));
     }
	   return new String(chars).intern();
	}

  /**
   * Decodes the two field names, three debug messages and the logger name. All of them must be set
   * before propagate or readResult can run.
   */
  static
  {
	String[] tmpStr = new String[3];
	resultField = decodeString(prepareChars(""));
    contextField = decodeString(prepareChars(""));
    tmpStr[0] = decodeString(prepareChars(""));
    tmpStr[1] = decodeString(prepareChars(""));
    tmpStr[2] = decodeString(prepareChars(""));
    lookupStrings = tmpStr;   
    LOG3 = Logger.getLogger(decodeString(prepareChars("")));
  }
}
