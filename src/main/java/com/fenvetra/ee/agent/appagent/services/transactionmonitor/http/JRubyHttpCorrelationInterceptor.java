/*
 * Adds exit-call tracking and a correlation header to an HTTP client call that is reached only
 * through reflection. The intercepted call must have four arguments: a tracer object, an address
 * object and an array whose first element is the request. createExitInfo builds a URL from the
 * host and port read from the address and the path read from the request. reportEntry reads a
 * headers object from a field of that request, wraps two strings with it and passes the pair back
 * to the request. Both methods call into the target through invokeReflectively, handing it the
 * tracer, a method name and the arguments.
 */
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
  /**
   * Method names, field names and log text for the reflective calls, filled once in the static
   * block.
   */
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
  /**
   * Parameter list for the setterMethodName lookup: a single String.
   */
  private static final Class[] parameterTypes = { String.class };
  
  @Override
  protected ExitCallInfo2 createExitInfo(Object invokedObject, String className, String methodName, Object[] params)
  {
    // Any other argument shape returns null before reflection starts. Accepted shapes have exactly
    // four arguments, the first three non-null and the third an array.
    if ((params == null) || (params.length != 4) || 
    
      (params[0] == null) || (params[1] == null) || (params[2] == null) || (!params[2].getClass().isArray())) {
      return null;
    }
    Object address = params[1];
    Object[] requestArgs = (Object[])params[2];
    Object request = requestArgs[0];
    
    // The default host is kept when the read fails or yields null, and a failure is only logged.
    String host = strings[10];
    try
    {
      Object hostValue = invokeReflectively(address, strings[15], new Object[0], params[0]);
      if (null != hostValue) {
        host = hostValue.toString();
      }
    } catch (Exception e) {
      logger.warn(strings[12] + host + strings[9], e);
    }
    // The port falls back to 80 when the read fails, yields null or is not an int. For example, a
    // value printing "8080" gives 8080, while "80a" throws NumberFormatException, which the catch
    // logs.
    int port = 80;
    try
    {
      Object portValue = invokeReflectively(address, strings[7], new Object[0], params[0]);
      if (null != portValue) {
        port = Integer.parseInt(portValue.toString());
      }
    } catch (Exception e) {
      logger.warn(strings[14] + port + strings[9], e);
    }
    
    String path = "";
    try
    {
      Object pathValue = invokeReflectively(request, strings[13], new Object[0], params[0]);
      if (null != pathValue) {
        path = pathValue.toString();
      }
    } catch (Exception e) {
      logger.warn(strings[11] + path + strings[9], e);
    }
    try
    {
      // An unknown protocol makes this constructor throw MalformedURLException, which is logged
      // and turns into a null result. The ExitCallInfo2 takes protocol, host and port back from
      // the URL.
      URL url = new URL(strings[8], host, port, path);
      return new ExitCallInfo2(url.getProtocol(), url.getHost(), url.getPort(), url, "");
    } catch (MalformedURLException e) {
      logger.warn(strings[6], e);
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
      // Same shape check as createExitInfo, except that the address argument is not needed here.
      if ((params != null) && (params.length == 4) && (params[0] != null) && 
        (params[2] != null) && (params[2].getClass().isArray())) {
        Object[] foo = (Object[])params[2];
        Object foo0 = foo[0];
        
        // If this field is null, getClass throws, and the catch below logs the exception, so no
        // header is added.
        Object hashCalledByRequestHeaders = ReflectionUtil.getFieldValue(foo0, strings[1]);
        
        Class classOfHash = hashCalledByRequestHeaders.getClass();
        
        Object passedInTracer = params[0];
        
        // Without a transaction context, the empty correlation header from ExitCallCorrelator is
        // sent instead.
        String headerValue = txCtx != null ? ExitCallCorrelator.correlationHeader(txCtx, txCtx.getCurrentNode()) : ExitCallCorrelator.emptyCorrelationHeader();
        
        // the same argument array is reused for both reflective calls
        Object[] args = new Object[1];
        args[0] = strings[4];
        // Each call wraps one String through the headers object's own class. The first result
        // comes from a constant name and the second from headerValue, and the pair is then handed
        // to the request.
        Object foo2 = ReflectionUtil.invokeMethod(classOfHash, hashCalledByRequestHeaders, setterMethodName, parameterTypes, args);
        
        args[0] = headerValue;
        Object foo3 = ReflectionUtil.invokeMethod(classOfHash, hashCalledByRequestHeaders, setterMethodName, parameterTypes, args);
        
        invokeReflectively(foo0, strings[5], new Object[] { foo2, foo3 }, passedInTracer);
        logger.info(strings[0] + headerValue + strings[2]);
      }
      
      return;
    }
    catch (Exception e) {
      // Exceptions from any step end up here as a warning, so they do not propagate from
      // reportEntry.
      logger.warn(strings[3], e);
    }
  }
  
  private Object invokeReflectively(Object box, String methodName, Object[] args, Object tracer)
    throws Exception 
  {
    boolean flagy = AgentFlags.singlePass;
    // The class is resolved through the target object's own loader, and the true argument runs its
    // static initializer if it has not run yet.
    Class objectType = Class.forName(strings[17], true, box.getClass().getClassLoader());
    
    // arguments are copied into an array of the class loaded from the target's loader
    Object[] typedArgs = (Object[])Array.newInstance(objectType, args.length);
    // The array is typed by the loaded class, so an argument that is not an instance of it throws
    // ArrayStoreException to the caller.
    for (int i = 0; i < args.length; i++) {
      typedArgs[i] = args[i];
      if (flagy) continue;
    }
    // getDeclaredMethod only finds a method declared on that class itself, and the first parameter
    // must match the tracer's exact runtime class.
    Method method = objectType.getDeclaredMethod(strings[16], new Class[] { tracer.getClass(), String.class, typedArgs.getClass() });
    
    return method.invoke(box, new Object[] { tracer, methodName, typedArgs });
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
