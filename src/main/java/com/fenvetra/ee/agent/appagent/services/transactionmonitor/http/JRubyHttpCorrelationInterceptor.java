package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class JRubyHttpCorrelationInterceptor
  extends AbstractHttpInterceptor
{
  private static final String name = fromXorChars(toXorChars(""));
  public static final String description = fromXorChars(toXorChars(""));
  private static final String setterMethodName = fromXorChars(toXorChars(""));
  private static final String[] strings;

  static {
    String[] values = new String[18];
    values[0] = fromXorChars(toXorChars(""));
    values[1] = fromXorChars(toXorChars(""));
    values[2] = fromXorChars(toXorChars(""));
    values[3] = fromXorChars(toXorChars(""));
    values[4] = fromXorChars(toXorChars(""));
    values[5] = fromXorChars(toXorChars(""));
    values[6] = fromXorChars(toXorChars(""));
    values[7] = fromXorChars(toXorChars(""));
    values[8] = fromXorChars(toXorChars(""));
    values[9] = fromXorChars(toXorChars(""));
    values[10] = fromXorChars(toXorChars(""));
    values[11] = fromXorChars(toXorChars(""));
    values[12] = fromXorChars(toXorChars(""));
    values[13] = fromXorChars(toXorChars(""));
    values[14] = fromXorChars(toXorChars(""));
    values[15] = fromXorChars(toXorChars(""));
    values[16] = fromXorChars(toXorChars(""));
    values[17] = fromXorChars(toXorChars(""));
    strings = values;
  }

  private static final Logger logger = Logger.getLogger(fromXorChars(toXorChars("")));
  private static final int interceptorId = FastInterceptorClassRegistry.Id.JRubyHttpCorrelationInterceptor.ordinal();
  private static final Class[] parameterTypes = { String.class };
  
  @Override
  protected ExitCallInfo2 createExitInfo(Object obj, String paramString1, String paramString2, Object[] paramArrayOfObject)
  {
    if ((paramArrayOfObject == null) || (paramArrayOfObject.length != 4) || 
    
      (paramArrayOfObject[0] == null) || (paramArrayOfObject[1] == null) || (paramArrayOfObject[2] == null) || (!paramArrayOfObject[2].getClass().isArray())) {
      return null;
    }
    Object localObject = paramArrayOfObject[1];
    Object[] arrayOfObject = (Object[])paramArrayOfObject[2];
    Object localObject2 = arrayOfObject[0];
    
    String str1 = strings[10];
    try
    {
      Object localObject3 = invokeReflectively(localObject, strings[15], new Object[0], paramArrayOfObject[0]);
      if (null != localObject3) {
        str1 = localObject3.toString();
      }
    } catch (Exception localException) {
      logger.warn(strings[12] + str1 + strings[9], localException);
    }
    int i = 80;
    try
    {
      Object localObject4 = invokeReflectively(localObject, strings[7], new Object[0], paramArrayOfObject[0]);
      if (null != localObject4) {
        i = Integer.parseInt(localObject4.toString());
      }
    } catch (Exception localException1) {
      logger.warn(strings[14] + i + strings[9], localException1);
    }
    
    String str2 = "";
    try
    {
      Object localObject5 = invokeReflectively(localObject2, strings[13], new Object[0], paramArrayOfObject[0]);
      if (null != localObject5) {
        str2 = localObject5.toString();
      }
    } catch (Exception localException2) {
      logger.warn(strings[11] + str2 + strings[9], localException2);
    }
    try
    {
      URL localURL = new URL(strings[8], str1, i, str2);
      return new ExitCallInfo2(localURL.getProtocol(), localURL.getHost(), localURL.getPort(), localURL, "");
    } catch (MalformedURLException localMalformedURLException) {
      logger.warn(strings[6], localMalformedURLException);
    }
    return null;
  }
  
  @Override
  public int getInterceptorId() { return interceptorId; }

  
  @Override
  public String getName() { return name; }

  
  @Override
  public String getDescription() { return description; }

  
  @Override
  protected void reportEntry(Object thisObject, String parametrizedMethod, String exitCall, Object[] params, Throwable mightBeThrown, Object returnValue, TransactionContext txCtx, int txId)
  {
    try
    {
      if ((params != null) && (params.length == 4) && (params[0] != null) && 
        (params[2] != null) && (params[2].getClass().isArray())) {
        Object[] foo = (Object[])params[2];
        Object foo0 = foo[0];
        
        Object hashCalledByRequestHeaders = ReflectionUtil.getFieldValue(foo0, strings[1]);
        
        Class classOfHash = hashCalledByRequestHeaders.getClass();
        
        Object passedInTracer = params[0];
        
        String headerValue = txCtx != null ? ExitCallCorrelator.correlationHeader(txCtx, txCtx.getCurrentNode()) : ExitCallCorrelator.emptyCorrelationHeader();
        
        // the same argument array is reused for both reflective calls
        Object[] args = new Object[1];
        args[0] = strings[4];
        Object foo2 = ReflectionUtil.invokeMethod(classOfHash, hashCalledByRequestHeaders, setterMethodName, parameterTypes, args);
        
        args[0] = headerValue;
        Object foo3 = ReflectionUtil.invokeMethod(classOfHash, hashCalledByRequestHeaders, setterMethodName, parameterTypes, args);
        
        invokeReflectively(foo0, strings[5], new Object[] { foo2, foo3 }, passedInTracer);
        logger.info(strings[0] + headerValue + strings[2]);
      }
      
      return;
    }
    catch (Exception e) {
      logger.warn(strings[3], e);
    }
  }
  
  private Object invokeReflectively(Object box, String param, Object[] param1ArrayOfObject, Object param2)
    throws Exception 
  {
    boolean flagy = AgentFlags.singlePass;
    Class objectArray = Class.forName(strings[17], true, box.getClass().getClassLoader());
    
    // arguments are copied into an array of the class loaded from the target's loader
    Object[] objectArray2 = (Object[])Array.newInstance(objectArray, param1ArrayOfObject.length);
    for (int i = 0; i < param1ArrayOfObject.length; i++) {
      objectArray2[i] = param1ArrayOfObject[i];
      if (flagy) break;
    }
    Method method = objectArray.getDeclaredMethod(strings[16], new Class[] { param2.getClass(), String.class, objectArray2.getClass() });
    
    return method.invoke(box, new Object[] { param2, param, objectArray2 });
  }
  
  // first decoding step: a single character is masked on its own
  private static char[] toXorChars(String s)
  {
    char[] foo = s.toCharArray();
    if (foo.length == 1) {
      foo[0] = ((char)(foo[0] ^ 0x42));
    }
    return foo;
  }
  
  // second decoding step: each character is masked with a repeating five-value key
  private static String fromXorChars(char[] bar)
  {
    char[] foo = new char[bar.length];
    int bah = 0;
    for (char c : bar)
    {
      switch (bah % 5)
      {
      case 0: 
        foo[bah] = ((char)(c ^ 0x5A));
        break;
      case 1: 
        foo[bah] = ((char)(c ^ 0xC));
        break;
      case 2: 
        foo[bah] = ((char)(c ^ 0x47));
        break;
      case 3: 
        foo[bah] = ((char)(c ^ 0x25));
        break;
      default: 
        foo[bah] = ((char)(c ^ 0x42));
      }
      bah++;
    }
    return new String(foo).intern();
  }
}
