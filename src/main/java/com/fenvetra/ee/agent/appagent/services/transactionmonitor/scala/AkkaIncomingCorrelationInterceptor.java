/*
 * Looks for a correlation id on an incoming message when a tracked method begins and stashes it
 * for a later transaction to pick up. onMethodBeginTracked passes the second call argument to
 * correlateIncoming, which does its work only while TransactionMonitorService4 reports no current
 * transaction record. It reads a holder object with findHolder, follows a field path from that
 * holder to a list, and checks the last list entry's type field. On a match it reads the entry's
 * payload and the payload's correlation id, then hands the id to
 * ScalaTransactionContext.stashPendingName. The interceptor's name, description, field names and
 * log messages are all built once at class load by passing literals through toXorChars and then
 * xorDecodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Interceptor that looks for a correlation id in incoming Akka remote messages
 * and stashes it so that it can be picked up later.
 */
public class AkkaIncomingCorrelationInterceptor extends AbstractInterceptor {

    /**
     * The id is the ordinal of a registry enum constant, so reordering that enum changes the value
     * returned by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Akka210RemoteActorIncomingCorrelationInterceptor
            .ordinal();

    private static final String interceptorName = xorDecodeString(toXorChars(""));
    private static final String interceptorDescription = xorDecodeString(toXorChars(""));
    /**
     * Indexes 0 to 9 and 11 to 14 hold log messages. Index 10 is not a log message:
     * correlateIncoming compares it with a message's type field.
     */
    private static final String decodedStrings[] = new String[15];
    static {
      decodedStrings[0]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[1]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[2]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[3]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[4]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[5]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[6]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[7]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[8]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[9]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[10]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[11]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[12]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[13]= new String(xorDecodeString(toXorChars("")));
      decodedStrings[14]= new String(xorDecodeString(toXorChars("")));
    }
  
    private static Logger log = Logger.getLogger(xorDecodeString(toXorChars("")));

    /**
     * findHolder compares this string with the holder's exact runtime class name, so a subclass of
     * the wrapper class does not match.
     */
    private static final String wrapperClassName = xorDecodeString(toXorChars(""));
    
    private static final String typeFieldName = xorDecodeString(toXorChars(""));
    private static final String payloadFieldName = xorDecodeString(toXorChars(""));
    private static final String correlationIdFieldName = xorDecodeString(toXorChars(""));
    
    private static final String holderFieldName = xorDecodeString(toXorChars(""));
    private static final String listFieldName = xorDecodeString(toXorChars(""));
    /**
     * The path is applied to the object findHolder returned, so holderFieldName is read again on
     * that holder before listFieldName. This block relies on both names having been assigned by
     * the earlier static initializers above it.
     */
    private static final List<String> lookupFieldPath = new ArrayList<String>();
    static {
    	// field path followed from the holder to the message list
    	lookupFieldPath.add(holderFieldName);
    	lookupFieldPath.add(listFieldName);    	
    }

  @Override
  public boolean shouldPassParamsToOnMethodBegin() {
    // The arguments are needed because onMethodBeginTracked reads params[1].
    return true;
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    // onMethodEndTracked has an empty body, so no end callback is requested.
    return false;
  }

  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int hash)
  {
    // A null array or fewer than two arguments is ignored. Returning null passes no state on to
    // the end of the method.
    if (params != null && params.length > 1) {
      log.debug(decodedStrings[14]);
      correlateIncoming(params[1]);
    }
    return null;
  }

  public void onMethodEndTracked(Object invokedObject, Object retValue, String className, String methodName,
      Object[] params, Throwable retThrowable, Object state, int hash)
  {
  }

  
  private Object findHolder(Object message) throws ReflectionException2 {
	  /*
	   * Returns the value of the holder field if it is an instance of the
	   * expected wrapper class, otherwise null.
	   */
	  Object result = null;
	  // A ReflectionException2 from this call is not caught here and reaches the handler in
	  // correlateIncoming.
	  Object tmpObj = ReflectionUtil.getFieldValue(message, holderFieldName);
	  if (tmpObj != null){
		  if (tmpObj.getClass().getName().equals(wrapperClassName)) {
			  result = tmpObj;
		  }
		  else {
			  if (log.isDebugEnabled()) {
				  log.debug(decodedStrings[12] 
						  + tmpObj.getClass().getName());
			  }
			  // With the agent debug flag off, a holder of the wrong class returns null at once.
			  // With the flag on, the method falls through and also writes the second debug
			  // message.
			  if (!AgentFlags.agentDebugEnabled) {
				  return result;
			  }
		  }
	  }
	  if (result == null){
		  if(log.isDebugEnabled()){
			  log.debug(decodedStrings[13]);
		  }
	  }
	  
	  return result;
  }
  
  /**
   * Looks for a correlation id in the given message and, if one is found,
   * stashes it for later use.
   * 
   * @param message The Akka Object
   */
  private void correlateIncoming(Object message)
  {
	  // when this flag is set, additional trace messages are written
	  final boolean agentDebugEnabled = AgentFlags.agentDebugEnabled;
	  // Both flags are read once, so a single call logs consistently even if they change
	  // meanwhile.
	  final boolean debugEnabled = log.isDebugEnabled();

    // only when there is no current transaction record
    TransactionRecord tr = TransactionMonitorService4.getInstance().getTransactionRecord();
    // An existing record means the message is not correlated, and the record is only logged.
    if (tr == null)
    {
      if(debugEnabled){
        log.debug(decodedStrings[6]+ message);
      }

      try
      {
    	  Object holder = findHolder(message);
    	  
    	  if (holder != null) {
    		  // This is a raw, unchecked cast: a field holding a non-List throws
    		  // ClassCastException, which the generic catch handles.
    		  List msgList = (List) ReflectionUtil.getFieldValueByPath(holder, lookupFieldPath);
    		  if (msgList != null && msgList.size() > 0) {
    			  // Only the most recent entry is examined. For example, with three entries only
    			  // index 2 is read.
    			  Object lastMessage = msgList.get(msgList.size() - 1);

    			  String type = (String) ReflectionUtil.getFieldValue(lastMessage, typeFieldName);
    			  // A null or different type stashes nothing.
    			  if (type == null || !decodedStrings[10].equals(type)) {
    				  // not a correlated message
    				  if (debugEnabled) {
    					  log.debug(decodedStrings[2]);
    				  }
    			  }
    			  else {
    				  // this is a correlated message
    				  Object payload = ReflectionUtil.getFieldValue(lastMessage, payloadFieldName);
    				  if (payload != null) {
    					  // A correlation id that is not a String raises ClassCastException,
    					  // handled by the generic catch.
    					  String correlationId = (String)ReflectionUtil.getFieldValue(payload, correlationIdFieldName);
    					  if (correlationId != null) {
    						  // happy path
    						  if(debugEnabled){
    							  log.debug(decodedStrings[4] 
    									  + correlationId);
    						  }
    						  // save the correlation id for later use
    						  ScalaTransactionContext.stashPendingName(correlationId);
    						  if(agentDebugEnabled){
    							  log.debug(decodedStrings[11]);
    						  }
    					  }
    					  else {
    						  // This message is written whenever the logger's debug level allows
    						  // it, without checking either flag.
    						  log.debug(decodedStrings[11]);
    					  }
    					  if (agentDebugEnabled && debugEnabled) {
    						  log.debug(decodedStrings[1]);
    					  }
    				  }
    				  else {
    					  if(debugEnabled){
    						  log.debug(decodedStrings[1]);
    					  }
    				  }
    				  if (agentDebugEnabled && debugEnabled) {
    					  log.debug(decodedStrings[2]);
    				  }
    			  }
    			  if (agentDebugEnabled) {
    				  log.debug(decodedStrings[7]);
    			  }
    		  }
    		  else {
    			  log.debug(decodedStrings[7]);
    		  }
    		  if (agentDebugEnabled) {
    			  log.debug(decodedStrings[9]);
    		  }
    	  }
    	  else {
    		  log.debug(decodedStrings[9]);
    	  }
      }
      catch(ReflectionException2 e)
      {
    	  // Do not spam logs if the field is just plain not there.
    	  if (!e.isFieldNotFound())
    	  {
    		  // A missing field is swallowed silently. Any other reflection failure logs a short
    		  // info line and then the stack trace at debug level.
    		  log.info(decodedStrings[5]);
    		  log.debug(decodedStrings[3], e);
    	  }
      }
      catch(Exception e)
      {
		  // Every other failure is swallowed too, so the intercepted method always goes on
		  // unaffected.
		  log.info(decodedStrings[0]);
		  log.debug(decodedStrings[3], e);
		  if (agentDebugEnabled && debugEnabled) {
			  log.debug(decodedStrings[8] + tr);
		  }
      }
    }
    else if(debugEnabled){
      log.debug(decodedStrings[8] +tr);
    }
  }


  public String getName() {
    return interceptorName;
  }

  public String getDescription() {
    return interceptorDescription;
  }

  public int getInterceptorId() {
    return interceptorId;
  }
  /**
   * Only a one-character input is first XORed with 's'. Longer or empty input is returned as a
   * fresh array from toCharArray.
   */
  private static char[] toXorChars(String input) {
	   char[] chars = input.toCharArray();
	   if (chars.length == 1) chars[0] ^= 's';
	   return chars;
  }
  private static String xorDecodeString(char[] input) {
    char[] chars = input;
    for(int index = 0, length = chars.length; index < length; index++) {
      // The key repeats every five positions: indexes 0 and 5 use 'S', index 1 uses '\027', and
      // index 4 uses 's'. The array is changed in place, which is harmless because toXorChars
      // always supplies a new array.
      chars[index] ^= (index%5)==0?'S':(index%5)==1?'\027':(index%5)==2?'Y':(index%5)==3?'\016':'s'; // choose xor key
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
   }
  	
}
