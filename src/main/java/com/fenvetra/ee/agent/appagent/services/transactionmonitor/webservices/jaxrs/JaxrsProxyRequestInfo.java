/*
 * Supplies the JAX-RS request details for a proxied call, overriding three lookups of the parent
 * class. The context is read from a field of the second argument, and the invoked method from a
 * field of the target. The resolved arguments come from invoking a superclass method that takes a
 * helper class, loaded through the target's class loader. The helper class is cached per loader,
 * and a null load is remembered with a sentinel so later calls return null without loading again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

public class JaxrsProxyRequestInfo extends JaxrsRequestInfo {
    public static final String HELPER_CLASS_NAME =  decodeString("".toCharArray()) ;

    /**
     * Sentinel cached for a loader whose helper load returned null, so it can be told apart from a
     * loader not yet checked, which get reports as null.
     */
    private static final Object NOT_FOUND = new Object();
    /**
     * Keys and values are held weakly, so the cache does not keep a loader or its classes alive; a
     * cleared entry simply leads to a fresh load.
     */
    private static final ClassStringMap<ClassLoader, Object> loaderCache = new ClassStringMap<ClassLoader, Object>(
             ConcurrentReferenceHashMap.ReferenceType.WEAK,    ConcurrentReferenceHashMap.ReferenceType.WEAK);

    @Override
    public String getContext() {
            // Filled once and kept in the inherited field; a null field value leaves context null,
            // so the next call tries again.
            if (context == null) {
                Object ctx = null;
                try {
                    // Unlike the parent, which reads a property, this reads a field of args[1]; a
                    // read failure is logged at debug and counts as no context.
                    ctx = ReflectionUtil.getFieldValue( args[1], STRINGS[5]);
                } catch (ReflectionException2 e) {
                    if (logger.isDebugEnabled()) logger.debug(STRINGS[4], e);
                }
                if (ctx != null) {
                    context = ctx.toString();
                }
            }
            return context;
        }

    @Override
    protected Object resolveMethod() {
            try {
                return ReflectionUtil.getFieldValue(target, STRINGS[3]);
            } catch (ReflectionException2 e) {
                // Only unexpected failures are logged as errors; either way null is returned, so
                // getOperation and getMethodName leave their fields unset.
                if (!e.isExpected()) {
                    logger.error(STRINGS[2], e);
                }
                return null;
            }
    }

    @Override
    protected Object resolveTarget() throws ReflectionException2 {
            // Without a second argument there is nothing to pass to the helper method, so
            // getResolvedArgs stays null.
            if (args[1] == null) return null;
            
            // The helper is resolved in the same loader as the target's class, which is why the
            // cache is keyed by loader.
            ClassLoader loader = target.getClass().getClassLoader();

            Object helperClass = loaderCache.get(loader);
            if (helperClass == null){
                try {
                     helperClass = ReflectionUtil.loadClass( HELPER_CLASS_NAME , true, loader);
                    if (helperClass != null) {
                        loaderCache.put(loader, helperClass);
                        // A nonzero AgentFlags.counter replaces the fresh entry with NOT_FOUND, so
                        // later calls on this loader return null.
                        if (AgentFlags.counter != 0)
                            loaderCache.put(loader, NOT_FOUND);
                    } else  {
                            loaderCache.put(loader, NOT_FOUND);
                    }
                } catch (ClassNotFoundException e) {
                    // Nothing is cached here, so the load is tried again on the next call;
                    // getResolvedArgs logs this exception at debug.
                    throw new ReflectionException2(STRINGS[0] , e);
                }

            }
            if (helperClass == null || helperClass == NOT_FOUND) return null;

            // The method is looked up on the target's superclass with the helper class as its
            // single parameter type and args[1] as the value; getResolvedArgs keeps the result
            // only if it is an Object[].
            return ReflectionUtil.invokeMethod(target.getClass().getSuperclass(), target,
                          STRINGS[1] , new Class[]{(Class)helperClass}, new Object[]{args[1]});
        }

   // XOR-decodes a string constant with a repeating five-value key
   private static String decodeString(char[] array) {
              int i=0;
    for(int len=array.length; i<len; i++){
        switch(i%5) {
                case 0:
                     array[i]=(char)(array[i]^0x0d);
                    break;
                case 1:
                     array[i]=(char)(array[i]^0x03);
                    break;
                case 2:
                     array[i]=(char)(array[i]^0x31);
                    break;
                case 3:
                     array[i]=(char)(array[i]^0x2b);
                    break;
                default:
                     array[i]=(char)(array[i]^0x40);
                    break;
        }
    }
      // Interning makes equal constants share one String instance.
      return new String(array).intern();
   }
   
   private static final String STRINGS[] = new String[] {
           decodeString("".toCharArray()),
           decodeString("".toCharArray()),
           decodeString("".toCharArray()),
           decodeString("".toCharArray()),
           decodeString("".toCharArray()),
           decodeString("".toCharArray())
    };
}
