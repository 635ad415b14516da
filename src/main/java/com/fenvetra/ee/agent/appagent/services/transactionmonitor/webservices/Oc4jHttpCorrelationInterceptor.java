/*
 * Correlates outgoing HTTP calls made through URLConnection objects. createExitInfo reads the
 * connection's URL through a getter found by reflection and turns it into exit info with
 * HttpExitInfoFactory. reportEntry writes a correlation header onto the connection by calling a
 * two-String setter by name. The static block at the end resolves every string, the interceptor
 * id, the logger, that getter and a declared field. Because both lookups can fail, the getter and
 * the field may each stay null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitInfoFactory;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

public class Oc4jHttpCorrelationInterceptor
  extends AbstractHttpInterceptor
{
  private static final int interceptorId;
  private static final String name;
  private static final Logger logger;
  public static final String description;
  private static final String headerSetterName;
  private static final Class[] headerSetterParamTypes;
  private static final Method urlGetter;
  private static final Field connectionField;
  private static final String[] messages;

  @Override
  protected void reportEntry(Object connection, String methodClassName, String methodName, Object[] params, Throwable error, Object retVal, TransactionContext transactionService, int transactionContextIndex)
  {
      // Without a transaction context, an empty correlation header is still written, so the header
      // is present on every call.
      String correlationHeader =  (transactionService != null)
          ? ExitCallCorrelator.correlationHeader(transactionService, transactionService.getCurrentExitNode())
          : ExitCallCorrelator.emptyCorrelationHeader();

      try {
          // The header name comes from messages[5], and the value is the correlation header. The
          // setter is looked up on the connection's runtime class with two String parameters.
          ReflectionUtil.invokeMethod(connection, headerSetterName, headerSetterParamTypes, new String[] { messages[5], correlationHeader });
          if (logger.isDebugEnabled())
              logger.debug(messages[6]);
      } catch (ReflectionException2 ex) {
          // Ignorable reflection failures return silently. Any other failure is logged together
          // with the connection and then swallowed, so the call itself goes on.
          if (ex.isIgnorable())
              return;
          logger.error(messages[7] + connection, ex);
      }
  }

  @Override
  protected ExitCallInfo2 createExitInfo(Object connection, String methodClassName, String methodName, Object[] params)
  {
    return resolveCorrelation(connection);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  private ExitCallInfo2 resolveCorrelation(Object connection) {
    // The getter is null when the lookup in the static block failed; then no exit info is ever
    // built.
    if (urlGetter == null) {
      return null;
    }
    try
    {
      // The getter takes no arguments, and its result is cast to URL.
      URL correlationURL = (URL)urlGetter.invoke(connection, new Object[0]);

      if (logger.isDebugEnabled()) {
        logger.debug(messages[2] + correlationURL + messages[0] + messages[4] + messages[3]);
      }

      // A null URL yields no exit info rather than an exception from the factory.
      if (correlationURL == null) {
        return null;
      }

      return HttpExitInfoFactory.fromUrl(correlationURL);
    } catch (Exception e) {
      logger.error(messages[1], e);
    }
    return null;
  }

  @Override
  public int getInterceptorId()
  {
    return interceptorId;
  }

  // First step of decoding an obfuscated string literal.
  private static char[] unmask(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      // Only a one-character input is changed, by XOR with 0x6B.
      chars[0] ^= 0x6B;
    }
    return chars;
  }

  // Second step of decoding an obfuscated string literal: XOR with a repeating five-value key.
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Indexes 3 and 4 both use key 107, so the cycle has four distinct values across five
      // positions.
      switch (i % 5) {
      case 0:
        key = 75; break;
      case 1:
        key = 63; break;
      case 2:
        key = 73; break;
      case 3:
        key = 107; break;
      default:
        key = 107;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static
  {
    String[] values = new String[8];
    description = decode(unmask(""));
    headerSetterName = decode(unmask(""));
    name = decode(unmask(""));
    values[0] = decode(unmask(""));
    values[1] = decode(unmask(""));
    values[2] = decode(unmask(""));
    values[3] = decode(unmask(""));
    values[4] = decode(unmask(""));
    values[5] = decode(unmask(""));
    values[6] = decode(unmask(""));
    values[7] = decode(unmask(""));
    messages = values;
    // The id is the ordinal of the registry enum constant, so it changes if constants are
    // reordered in that enum.
    interceptorId = FastInterceptorClassRegistry.Id.Oc4JHTTPCorrelationInterceptor.ordinal();
    // The logger is assigned before the reflection lookups because their catch blocks log through
    // it.
    logger = Logger.getLogger(name);
    headerSetterParamTypes = new Class[] { String.class, String.class };

    Method getter = null;
    Class connectionClass = URLConnection.class;
    String getterName = decode(unmask(""));
    try {
       // getMethod finds public methods, including inherited ones, whereas getDeclaredField below
       // sees only fields declared on URLConnection itself.
       getter = connectionClass.getMethod(getterName);
    } catch (NoSuchMethodException ex) {
        logger.error(decode(unmask("")), ex);
    }
    urlGetter = getter; // May be null

    Field field = null;
    String fieldName = decode(unmask(""));
    try {
        field = connectionClass.getDeclaredField(fieldName);
        // setAccessible lets a non-public field be read. A failure here is caught by the broad
        // catch and leaves the field null.
        field.setAccessible(true);
    } catch (Exception ex) {
        logger.error(decode(unmask("")), ex);
    }
    connectionField = field; // May be null
  }
}
