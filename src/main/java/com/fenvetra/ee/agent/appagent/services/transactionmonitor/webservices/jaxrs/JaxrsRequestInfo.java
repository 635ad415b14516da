/*
 * Gathers details of an instrumented JAX-RS call from the target and argument array given to init,
 * reading each one through reflection only when its getter is first called and caching it in a
 * field. args[0] supplies the class name and class-level annotation, args[1] the URI, context and
 * path, and target the invoked method and resolved argument array. A failed lookup is logged and
 * leaves its field null, so the next call retries it. reset clears every field for reuse, and
 * toString builds a one-line summary by calling each getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.URI;

public class JaxrsRequestInfo extends AbstractCallData {
    /**
     * Shared with subclasses, which log through it too.
     */
    protected static final Logger logger = Logger.getLogger(decodeString(decodeChars("") ));
    private static final Class[] EMPTY_TYPES = new Class[0];

    /**
     * Each cached value is null until resolved; a null also makes its getter try again, so failed
     * lookups are never cached.
     */
    protected String host;
    protected String port;
    protected String context;

    protected String uriPath;

    protected String className;
    protected String operation;

    protected String pathTemplate;
    protected String methodName;

    /**
     * Set only by init; every resolver reads these, so init must run before any getter.
     */
    protected Object target;
    protected Object[] args;

    protected Object[] resolvedArgs;


    @Override
    public void reset() {
            // AgentFlags.counter is read first and written back plus one only when
            // AgentFlags.toggled is set.
            int counter = AgentFlags.counter;
            host = null;
            port = null;
            context = null;
            uriPath = null;
            className = null;
            operation = null;
            pathTemplate = null;
            methodName = null;
            target = null;
            args = null;
            resolvedArgs = null;
            if (AgentFlags.toggled) {
                counter++;
                AgentFlags.counter = counter;
            }
    }

    /**
     * transactionContext, className and operation are ignored; className and operation are derived
     * later from args and target.
     */
    public TransactionContext3 init(TransactionContext transactionContext, Object target, String className, String operation, Object[] args) {
        this.args = args;
        this.target = target;
        return this;
    }

    /**
     * Get host
     * @return host
     */
    public String getHost() {
        if(host == null) {
            // Host and port are resolved together, so calling either getter fills both when the
            // URI is found.
            resolveHostAndPort();
        }

        return host;
    }

    public String getPort() {
        if(port == null) {
            resolveHostAndPort();
        }

        return port;
    }

    public String getContext() {
        if(context == null) {
            Object ctx = null;
            try {
                // A failure is logged at debug and context stays null, which makes the next call
                // try again.
                ctx = ReflectionUtil.getPropertyValue(args[1], STRINGS[18]);
            } catch (ReflectionException2 e) {
                if(logger.isDebugEnabled()) {
                    logger.debug(STRINGS[19], e);
                }
            }
            if(ctx != null) {
                context = ctx.toString();
            }
        }

        return context;
    }

     public Object[] getResolvedArgs() {
        if(resolvedArgs == null) {
            try {
                // A result that is not an Object[], including null, leaves resolvedArgs null, so
                // the next call invokes resolveTarget again.
                Object resolved = resolveTarget();

                if(resolved instanceof Object[]) {
                    resolvedArgs = (Object[]) resolved;
                }

            } catch (ReflectionException2 e) {
                if(logger.isDebugEnabled()) {
                    logger.debug(STRINGS[20], e);
                }
            }
        }
        return resolvedArgs;

    }

   protected Object resolveTarget() throws ReflectionException2 {
        if(target !=null) {
            // EMPTY_TYPES serves both as the empty parameter-type list and as the empty argument
            // array for this no-argument call on the superclass.
            return ReflectionUtil.invokeMethod(target.getClass().getSuperclass(), target,
                     STRINGS[21], EMPTY_TYPES, EMPTY_TYPES);
        }
        return null;
    }

    public String getUriPath() {
        if(uriPath == null) {
            try {
                String path = (String) ReflectionUtil.getFieldValue(args[1], PATH);

                // A path without a leading slash gets one, so "orders/1" becomes "/orders/1"; a
                // nonzero AgentFlags.counter prepends it in every case.
                if(path.charAt(0) != '/' || AgentFlags.counter != 0) {
                    path = '/' + path;
                }

                uriPath = path;
            } catch (ReflectionException2 e) {
                if(logger.isDebugEnabled()) {
                    // Only args[1] is logged here, not the exception.
                    logger.debug(STRINGS[1] + args[1]);
                }
            }
        }

        return uriPath;
    }

    public String getClassName() {
        if(className == null) {
            className = getTarget().getClass().getName();
        }

        return className;
    }

   public String getOperation() {
       if(operation == null) {
           try {
               Object method = resolveMethod();


               if(method != null) {
                    // The method object's no-arg result is turned into text and given a constant
                    // suffix; a null method leaves operation null.
                    operation = ReflectionUtil.invokeNoArgMethod(method, STRINGS[15]).toString() + STRINGS[16];
               }
           } catch (ReflectionException2 e) {
               logger.debug(STRINGS[17]);
           }

       }

       return operation;
    }

      public String getMethodName() {
        if(methodName == null) {
            try {
                Object method = resolveMethod();
                if(method != null) {
                    // The same annotation keys as getPathTemplate, but read from the resolved
                    // method instead of the class of args[0]; the cast requires resolveMethod to
                    // return a java.lang.reflect.Method.
                    methodName = (String) ReflectionUtil.getMethodAnnotationValue((Method) method,
                            STRINGS[5], STRINGS[4]);
                }
            } catch (ReflectionException2 e) {
                if(logger.isDebugEnabled()) {
                    logger.debug(STRINGS[6] + getClassName(), e);
                }
            }
        }

        return methodName;
    }

    public String getPathTemplate() {
        if(pathTemplate == null) {
            try {
                // Reads a class-level annotation value of args[0].
                pathTemplate = (String) ReflectionUtil.getAnnotationValue(getTarget(),
                        STRINGS[5], STRINGS[4]);
            } catch (ReflectionException2 e) {
                if(logger.isDebugEnabled()) {
                    logger.debug(STRINGS[14] + getClassName(), e);
                }
            }
        }

        return pathTemplate;
    }

    protected Object resolveMethod() {

        try {
            // Subclasses override this to read a different field and to log failures differently.
            return ReflectionUtil.getFieldValue(target, STRINGS[23]);
        } catch (ReflectionException2 e) {
            if(logger.isDebugEnabled()) {
                logger.debug(STRINGS[22], e);
            }

            return null;
        }
    }

    protected Object getTarget() {
        return args[0];
    }

    protected void resolveHostAndPort() {
        try {
            Object uri = ReflectionUtil.getPropertyValue(args[1], STRINGS[2]);
            // Only a java.net.URI value is used; anything else leaves host and port null. A URI
            // without an explicit port yields getPort() of -1, so port becomes "-1".
            if(uri != null && uri instanceof URI) {
                URI javaUri = (URI)uri;
                host = javaUri.getHost();
                port = Integer.toString(javaUri.getPort());
            }
        } catch (ReflectionException2 e) {
            if(logger.isDebugEnabled()) {
                logger.debug(STRINGS[3], e);
            }
        }
    }


    @Override
    public String toString() {
        // Captured before the getters run, so the toggle below depends on the counter's value at
        // entry.
        int counter = AgentFlags.counter;
        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[13]);
        sb.append(STRINGS[7]).append(getHost()).append(':').append(getPort()).append('\'');
        sb.append(STRINGS[8]).append(getUriPath()).append('\'');
        sb.append(STRINGS[11]).append(getContext()).append('\'');
        sb.append(STRINGS[10]).append(getClassName()).append('.').append(getOperation()).append('\'');
        // The path template and method name are appended only when non-empty; the second call to
        // each getter returns the cached field.
        if(!StringUtils.isEmpty(getPathTemplate())) {
            sb.append(STRINGS[12]).append(getPathTemplate()).append('\'');
        }
        if(!StringUtils.isEmpty(getMethodName())) {
            sb.append(STRINGS[9]).append(getMethodName()).append('\'');
        }
        sb.append(']');

        String result = sb.toString();
        // Flipping AgentFlags.toggled changes whether the next reset increments
        // AgentFlags.counter.
        if (counter != 0) {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
        return result;
    }
    
    
           
           
           
     private static char[] decodeChars(String fragment) {
      char[] array = fragment.toCharArray();
      // Only a one-character fragment is altered; any other length comes back as its unchanged
      // char array.
      if(array.length == 1){
               array[0]=(char)(array[0]^0x55);
      }
      
      return array;
   }

   // XOR-decodes a string constant with a repeating five-value key
   private static String decodeString(char[] array) {
              int i=0;
    for(int len=array.length; i<len; i++){
        switch(i%5) {
                case 0:
                     array[i]=(char)(array[i]^0x52);
                    break;
                case 1:
                     array[i]=(char)(array[i]^0x17);
                    break;
                case 2:
                     array[i]=(char)(array[i]^0x48);
                    break;
                case 3:
                     array[i]=(char)(array[i]^0x5F);
                    break;
                default:
                     array[i]=(char)(array[i]^0x55);
                    break;
        }
    }
      return new String(array).intern();
   }
   
    /**
     * Filled during class initialization, before any instance method can read it.
     */
    private static final String STRINGS[] = new String[] {
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") ),
           decodeString(decodeChars("") )
    };

    /**
     * Must stay below STRINGS, because static fields are initialized in textual order and an
     * earlier PATH would index a null array.
     */
    private static final String PATH = STRINGS[0] ;
}
