package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMFilterSupport;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMHtmlParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMHtmlParserHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.fileupload.util.Streams;

public class EumFilterBootstrap {
  public static void installFilter(Object xRef, ClassLoader cl) {
    try {

      loadFilterClasses(cl);
      Class<?> myFilterClass = xRef.getClass().getClassLoader().loadClass(filterClassName);
      Object myFilter = myFilterClass.newInstance();

      ReflectionUtil.invokePath(myFilter, new String[]{strings[7]});
      ReflectionUtil.invokePath(myFilter, new String[]{strings[3] + EUMInjectedFilter.class.getName() + ""});

      Class<?> myFilterResponseProxy = xRef.getClass().getClassLoader().loadClass(proxyClassName);
      Object myFilterResponseProxyObject = myFilterResponseProxy.newInstance();

      ReflectionUtil.invokePath(myFilterResponseProxyObject, new String[]{strings[7]});

      try {
        ReflectionUtil.invokePath(myFilterResponseProxyObject, new String[]{strings[4]});
      } catch (ReflectionException2 e) {
        // fall back to the alternative path
        ReflectionUtil.invokePath(myFilterResponseProxyObject, new String[]{strings[6]});
      }

      Method setFilter = xRef.getClass().getMethod(strings[2], new Class[]{myFilterClass});
      setFilter.invoke(xRef, myFilter);

      Method setFilterResponseProxy = xRef.getClass().getMethod(strings[5], new Class[]{myFilterResponseProxy});
      setFilterResponseProxy.invoke(xRef, myFilterResponseProxyObject);

    } catch (Exception e) {
      logger.error(e, e);
    }
  }
  static final String filterClassName;
  static final String proxyClassName;
  public static final String bootstrapClassName;

  private static final Class[] defineParamTypes;

  private static final Logger logger;
  /**
   * Defines the filter helper classes in the given class loader where they are missing.
   */
  public static void loadFilterClasses(ClassLoader cl) throws Exception
  {
boolean savedFlag = RuntimeFlags.bootstrapFlag;
    synchronized (cl) {
      defineClassIfMissing(cl, EUMHtmlParserHelper.class);
      defineClassIfMissing(cl, EUMFilterSupport.class);
      defineClassIfMissing(cl, EUMHtmlParser.MyCharBuffer.class);
      defineClassIfMissing(cl, EUMInjectedFilter.class);
      defineClassIfMissing(cl, EUMInjectedFilter.OutputDelegate.class);
      defineClassIfMissing(cl, EUMInjectedFilter.MyHttpServletResponse.class);
      defineClassIfMissing(cl, EUMInjectedFilter.MyPrintWriter.class);
      defineClassIfMissing(cl, EUMInjectedFilter.MyServletOutputStream.class);
      defineClassIfMissing(cl, EUMInjectedFilter.MyServletResponseWrapper.class);

      logger.info(strings[1] + cl.getClass().getName() + "" + cl.hashCode());
    }
if (savedFlag)
RuntimeFlags.toggle = !RuntimeFlags.toggle;
  }

  private static void defineClassIfMissing(ClassLoader cl, Class clazz) throws Exception {
    String className = clazz.getName();
    try {
      cl.loadClass(className);
    } catch (ClassNotFoundException e) {

      byte[] data = readClassBytes(clazz);

      Class classLoaderClass = Class.forName(strings[9]);

      Method defineMethod = classLoaderClass.getDeclaredMethod(strings[10], defineParamTypes);
      defineMethod.setAccessible(true);
      try {

        Object[] params = new Object[]{className, data, new Integer(0), new Integer(data.length)};

        try {
          defineMethod.invoke(cl, params);
        }
        catch (InvocationTargetException e2) {
          if ((e2.getCause() != null) && (e2.getCause() instanceof LinkageError) && (e2.getCause().getMessage().contains(strings[8])))
          {
            // this linkage error is expected and ignored
          } else {
            throw e2;
          }
        }
      } finally {
        defineMethod.setAccessible(false);
      }
    }
  }

  public static byte[] readClassBytes(Class clazz) throws IOException {
boolean savedFlag = RuntimeFlags.bootstrapFlag;
    String classFileName = clazz.getName().replace('.', '/') + strings[0];
    InputStream input = clazz.getClassLoader().getResourceAsStream(classFileName);
    byte[] data;
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      Streams.copy(input, output, false);
      data = output.toByteArray();
    } finally {
      input.close();
    }
if (RuntimeFlags.toggle)
RuntimeFlags.bootstrapFlag = !savedFlag;
    return data;
  }

private static final String[] strings;
static {
String[] decoded = new String[11];
filterClassName = xorDecode(toXorChars(""));
proxyClassName = xorDecode(toXorChars(""));
bootstrapClassName = xorDecode(toXorChars(""));
decoded[0] = xorDecode(toXorChars(""));
decoded[1] = xorDecode(toXorChars(""));
decoded[2] = xorDecode(toXorChars(""));
decoded[3] = xorDecode(toXorChars(""));
decoded[4] = xorDecode(toXorChars(""));
decoded[5] = xorDecode(toXorChars(""));
decoded[6] = xorDecode(toXorChars(""));
decoded[7] = xorDecode(toXorChars(""));
decoded[8] = xorDecode(toXorChars(""));
decoded[9] = xorDecode(toXorChars(""));
decoded[10] = xorDecode(toXorChars(""));
strings = decoded;
logger = Logger.getLogger(xorDecode(toXorChars("")));
defineParamTypes = new Class[]{String.class, byte[].class, Integer.TYPE, Integer.TYPE};
}
               private static char[] toXorChars(String str) {
                                char[] dataXar = str.toCharArray();
                                if (dataXar.length == 1) {
                                                dataXar[0] ^= 0x63;
                                }
                                return dataXar;
                }

                private static String xorDecode(char[] dataXar) {
                                for (int xy23 = 0; (dataXar.length) > xy23; xy23++) {
                                                char xCharPlease = dataXar[xy23];

                                                dataXar[xy23] = (char) (xCharPlease ^ ((xy23 % 5) == 0 ? '*' : ((xy23 % 5) == 1 ? '+' : ((xy23 % 5) == 2 ? 'W' : ((xy23 % 5) == 3 ? 0x3 : 'c')))));
                                }

                                return new String(dataXar).intern();
                }

}
