package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Installs the EUM filter wrapper through a class resolver and then
 * defines the filter classes in the resolver's class loader.
 */
public class EumProxyInstaller implements InvocationHandler {

  private static final Logger logger;

  private static final String[] strings = {xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                                                                                                 xorDecode(toXorChars("")),
                                                                                                 xorDecode(toXorChars("")),
                                                                                                 xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars(""))};

  public static void installViaProxy(Object classResolver, Object proxyWrapper) {
    try {
      ReflectiveInvoker resolverInvoker = new ReflectiveInvoker(classResolver);
      ClassLoader cl = (ClassLoader) resolverInvoker.invokeMethod(strings[0], null);

      // construct the filter wrapper with access to the application classes
      ReflectiveClassHandle wrapperClass = new ReflectiveClassHandle(strings[1], cl);
      ReflectiveInvoker wrapperObject;
      try {
        // single-argument constructor
        wrapperObject = wrapperClass.instantiate(null, strings[4]);
      } catch (NoSuchMethodException e) {
        // fall back to the constructor that also takes the parameter wrapper
        logger.warn(strings[11]);
        Class<?> paramClass = Class.forName(strings[12], true, cl);
        wrapperObject = wrapperClass.instantiate(new Class[]{String.class, paramClass}, strings[4], proxyWrapper);
        logger.info(strings[6]);
      }

      wrapperObject.invokeMethod(strings[8], (Class[]) null, EUMInjectedFilter.class.getName());

      wrapperObject.invokeMethod(strings[2], (Class[]) null, new Object[]{new int[]{0}});

      wrapperObject.invokeMethod(strings[7], (Class[]) null, strings[4]);

      // hand the wrapper over to the class resolver
      Object com = ReflectiveInvoker.getTarget(wrapperObject);
      new ReflectiveInvoker(classResolver).invokeMethod(strings[3],
                                                        new Class[]{String.class, Class.forName(strings[5], true, cl)}, strings[10], com);


      // now load the filter classes into the class loader
      EumFilterBootstrap.loadFilterClasses(cl);
    }
    catch (Exception e) {
      logger.error(strings[9], e);
    }
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // incoming invocations are ignored
    return null;
  }
static {
logger = Logger.getLogger(xorDecode(toXorChars("")));}
               private static char[] toXorChars(String str) {
                                char[] dataXar = str.toCharArray();
                                if (dataXar.length == 1) {
                                                dataXar[0] ^= 0x61;
                                }
                                return dataXar;
                }

                private static String xorDecode(char[] dataXar) {
                                for (int xy23 = 0; (dataXar.length) > xy23; xy23++) {
                                                char xCharPlease = dataXar[xy23];

                                                dataXar[xy23] = (char) (xCharPlease ^ ((xy23 % 5) == 0 ? ';' : ((xy23 % 5) == 1 ? 0x1f : ((xy23 % 5) == 2 ? 'Q' : ((xy23 % 5) == 3 ? 'C' : 'a')))));
                                }

                                return new String(dataXar).intern();
                }

}
