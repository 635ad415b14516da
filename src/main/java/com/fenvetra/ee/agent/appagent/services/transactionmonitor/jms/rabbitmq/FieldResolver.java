/*
 * Handles a message whose metadata object sits directly in one field, named by fieldName.
 * propagate reads that field, passes the value to the inherited resolve, and writes the returned
 * object back into the same field. readResult is that single read, and the inherited release uses
 * it to clear the per-thread context afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

class FieldResolver
  extends AbstractRabbitHandler
{
  /**
   * Name of the field on the message that holds the metadata object, read by readResult and
   * overwritten by propagate.
   */
  public static final String fieldName;
  private static final String[] lookupStrings;
  private static final Logger LOG4;

  /**
   * A null field skips resolving completely. The field is only replaced when resolve returns an
   * object.
   */
  public void propagate(Object mgc, String correlationId)
    throws Exception
  {
	int level = RuntimeFlags.level;
    Object id = readResult(mgc);
    if (id != null)
    {
      Object mgcId = resolve(id, correlationId);
      if (mgcId != null) {
        ReflectionUtil.setFieldValue(mgc, fieldName, mgcId, false);
      }
      if ((mgcId == null || level != 0) && LOG4.isDebugEnabled()) {
        LOG4.debug(lookupStrings[0]);
      }
      if (level == 0) return;
    }
    if (LOG4.isDebugEnabled()) {
      LOG4.debug(lookupStrings[1]);
    }
  }

  /**
   * Unlike the two-step lookup in CorrelationPropagator, this reads a single field with no
   * intermediate null check.
   */
  public Object readResult(Object mgc)
    throws Exception
  {
    return ReflectionUtil.getFieldValue(mgc, fieldName);
  }
  
  /**
   * A one-character input has that character XORed with 74; longer input passes through unchanged.
   */
  private static char[] prepareChars(String chars) {
	   char[] charz = chars.toCharArray();
	   if (charz.length == 1) charz[0] = (char)(charz[0] ^ 74);
	   return charz;
	}
  
  // XOR-decodes an encoded string constant with a repeating five-value key.
  private static String decodeString(char[] chars) {
	   for (int i = 0, len = chars.length; i < len; ++i){
	     char x = chars[i];
	     int k;
	     // Position 9 gives 9 % 5 = 4, so key 74; positions 0 to 4 use 43, 6, 19, 29 and 74.
	     label_103: switch (i % 5){
	     case 0: k = 43; break label_103;
	     case 1: k = 6; break label_103;
	     case 2: k = 19; break label_103;
	     case 3: k = 29; break label_103;        case 4: 
	     default: k = 74;
	     }
	     chars[i] = ((char)(x ^ k));
    }
	   return new String(chars).intern();
	}

  static
  {
	String[] tmpStr = new String[2];
    fieldName = decodeString(prepareChars(""));
    tmpStr[0] = decodeString(prepareChars(""));
    tmpStr[1] = decodeString(prepareChars(""));
    lookupStrings = tmpStr;
    LOG4 = Logger.getLogger(decodeString(prepareChars("")));
  }
}
