package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectResult;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.Activity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Logic for gathering or transforming data from method execution invocations.
 */
public class MethodDataExtractor {

    private static final Logger log = Logger.getLogger(
            decodeString(decodeChars("")));


    private static final Logger traceLog = Logger.getLogger(
            decodeString(decodeChars("")));


    /**
     * Obtain a string, given an object to start with
     *
     * @param obj                      the object on which to base the transformation
     * @param invokedClassName
     * @param invokedMethodName
     * @param paramValues              the values of the parameters to the object
     * @param returnValue              the return value of the method
     * @param gathererConfig           the configuration used to obtain the string
     * @return                         a string value, or null if not found
     */
    public static String gatherString(Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues, Object returnValue,
                                      MethodInvocationDataGathererConfig gathererConfig) {
        return gatherString(obj, invokedClassName, invokedMethodName, paramValues, returnValue, gathererConfig, null, false);
    }

    public static String gatherString(Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues, Object returnValue,
                                      MethodInvocationDataGathererConfig gathererConfig, boolean enableBoolean) {
        return gatherString(obj, invokedClassName, invokedMethodName, paramValues, returnValue, gathererConfig, null, enableBoolean);
    }

    /**
     * Obtain a string, given an object of known type
     *
     * @param obj                      the object on which to base the transformation
     * @param invokedClassName
     * @param invokedMethodName
     * @param paramValues              the values of the parameters to the object
     * @param returnValue              the return value of the method
     * @param gathererConfig           the configuration used to obtain the string
     * @param status                   the status of the reflection calls, can be null if not required to report reflection status
     * @return a string value, or null if not found
     */
    public static String gatherString(Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues,
                                      Object returnValue, MethodInvocationDataGathererConfig gathererConfig, ReflectResult status) {
        return gatherString(obj, invokedClassName, invokedMethodName, paramValues, returnValue, gathererConfig, status, false);
    }

    public static String gatherString(Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues,
                                      Object returnValue, MethodInvocationDataGathererConfig gathererConfig, ReflectResult status, boolean enableBoolean) {
        Object selected = selectSource(obj, invokedClassName, invokedMethodName, paramValues, returnValue, gathererConfig, status);
        if(selected != null) {

            Object transform = transformValue(selected, gathererConfig.getObjectDataTransformer(), status);

            if(enableBoolean && transform instanceof Boolean) {
                boolean bool = (Boolean) transform;
                transform = bool ? "" : "";
            }

            return stringify(transform);
        } else {
            return null;
        }
    }

    /**
     * Obtain a final object, given an object of known type
     *
     * @param obj                      the object on which to base the transformation
     * @param invokedClassName
     * @param invokedMethodName
     * @param paramValues              the values of the parameters to the object
     * @param returnValue              the return value of the method
     * @param gathererConfig           the configuration used to obtain the object
     * @param status                   the status of the reflection calls, can be null if not required to report reflection status
     * @return an object value, or null if not found
     */
    public static Object gatherObject(Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues, Object returnValue,
                                      MethodInvocationDataGathererConfig gathererConfig, ReflectResult status) {
        Object selected = selectSource(obj, invokedClassName, invokedMethodName, paramValues, returnValue, gathererConfig, status);
        if (selected != null) {
            Object transform = transformValue(selected, gathererConfig.getObjectDataTransformer(), status);
            return transform;
        }

        return null;
    }

    /**
     * Turn the value into a string, if necessary
     *
     * @param transform  the value
     * @return the string representation of the value
     */
    private static String stringify(Object transform) {
        if (transform instanceof String) {
            return (String) transform;
        } else {
            return com.fenvetra.ee.util.collections.CollectionFormatter.format(transform);
        }
    }

    /**
     * Gather a string value from the given method execution environment
     *
     * @param env               the environment to transform
     * @param methodDataGathererConfig     the requested data gathering configuration for the environment
     * @return                  the string
     */
    public static String gatherString(MethodExecutionEnvironment env, MethodInvocationDataGathererConfig methodDataGathererConfig) {
        Object value = gatherObject(env, methodDataGathererConfig);
        if(value != null) {
            return transformToString(value, methodDataGathererConfig.getObjectDataTransformer());
        } else {
            return null;
        }
    }

    /**
     * Obtain an object, given an object of unknown type
     *
     * @param obj                      the object on which to base the transformation
     * @param invokedClassName
     * @param invokedMethodName
     * @param paramValues              the parameter values
     * @param returnValue              the return value of the method
     * @param gathererConfig           the configuration used to obtain the object
     * @return                         an object, or null if not found
     */
    public static Object gatherObject(Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues, Object returnValue, MethodInvocationDataGathererConfig gathererConfig) {
        return gatherObjectOfType(obj, invokedClassName, invokedMethodName, paramValues, returnValue, gathererConfig, (String) null);
    }

    /**
     * Obtain an object of a given type desired, given an object of unknown type
     *
     * @param obj                      the object on which to base the transformation
     * @param invokedClassName
     * @param invokedMethodName
     * @param paramValues              the values of the parameters to the object
     * @param returnValue              the return value of the method
     * @param gathererConfig           the configuration used to obtain the object
     * @param desiredObjectStringType a string description of the expected object type, or null if not constraining the type
     * @return an object, or null if not found
     */
    public static Object gatherObjectOfType(Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues,
                                            Object returnValue, MethodInvocationDataGathererConfig gathererConfig, String desiredObjectStringType) {
        Object selected = selectSource(obj, invokedClassName, invokedMethodName, paramValues, returnValue, gathererConfig);

        if(traceLog.isTraceEnabled()) {
            traceLog.trace(
                    decodeString(decodeChars(""))+selected+
                    decodeString(decodeChars(""))+desiredObjectStringType);
        }

        if(selected != null) {
            if(desiredObjectStringType == null ||
                    com.fenvetra.ee.util.reflect.ClassNameUtil.getTypeString(selected.getClass()).equals(desiredObjectStringType)) {

                Object transformed = transformValueOrOriginal(selected, gathererConfig.getObjectDataTransformer());

                return transformed;

            }
            else if(desiredObjectStringType != null && traceLog.isDebugEnabled()) {
                traceLog.debug(
                        decodeString(decodeChars(""))+selected+
                        decodeString(decodeChars(""))+desiredObjectStringType+
                        decodeString(decodeChars(""))+selected.getClass());
            }
        }
        return null;
    }

    public static Object selectSource(Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues, Object returnValue,
                                    MethodInvocationDataGathererConfig gathererConfig) {
        return selectSource(obj,invokedClassName,invokedMethodName,paramValues,returnValue,gathererConfig,null);
    }


    /**
     * Selects the source object for evaluation
     *
     * @param obj                      the object on which to base the transformation
     * @param invokedClassName
     * @param invokedMethodName
     * @param paramValues              the values of the parameters to the object
     * @param returnValue              the return value of the method
     * @param gathererConfig           the configuration used to obtain the object
     * @param status                   the status of the reflection calls, can be null if not required to report reflection status
     * @return                         an object, or null if not found
     */
    public static Object selectSource(Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues,
                                    Object returnValue, MethodInvocationDataGathererConfig gathererConfig, ReflectResult status) {
        Object selected = null;
        String gathererType = gathererConfig.getGathererType();
        if (gathererType.equals(decodeString(decodeChars("")))) {
            if(obj == null) {
                if (status != null) {
                    status.setSuccess(false);
                    status.setMessage(decodeString(decodeChars("")));
                }
                log.warn(
                        decodeString(decodeChars(""))+invokedClassName+
                        ""+invokedMethodName+
                        "");
                return null;
            }
            selected = obj;
        }
        else if (gathererType.equals(decodeString(decodeChars("")))) {
            int position = gathererConfig.getPosition();

            if(paramValues == null || paramValues.length <= position) {
                if (status != null) {
                    status.setSuccess(false);
                    status.setMessage(decodeString(decodeChars("")));
                }
                int argumentsLength = 0;
                if (paramValues != null) {
                    argumentsLength = paramValues.length;
                }
                String msg = java.lang.String.format(
                        decodeString(decodeChars("")),
                        position, invokedMethodName, argumentsLength);

                log.warn(msg);
                return null;
            }
            selected = paramValues[gathererConfig.getPosition()];
        }
        else if (gathererType.equals(decodeString(decodeChars("")))) {
            if(log.isDebugEnabled()) {
                log.debug(
                        decodeString(decodeChars(""))+returnValue);
            }
            selected = returnValue;
        }
        return selected;
    }

    /**
     * Gather an object from the given method execution environment
     *
     * @param env               the environment to transform
     * @param methodDataGathererConfig     the requested data gathering configuration for the environment
     * @return                  the object
     */
    public static Object gatherObject(MethodExecutionEnvironment env, MethodInvocationDataGathererConfig methodDataGathererConfig) {

        return selectSource(env.getInvokedObject(),env.getClassName(),env.getMethodName(),env.getParamValues(),env.getReturnValue(),methodDataGathererConfig);
    }

    /** The result of the object's no-argument method of that name as a string; null where it cannot be called. */
    public static String extractName(Object obj, String methodName) {
        try {
            return ReflectionUtil.callStringMethod(obj, methodName);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Given an object and a data transformation, produce a String output
     *
     * @param obj                                              the object
     * @param dataTransformer the data transformation to perform
     * @return a String representation
     */
    public static String transformToString(Object obj, ObjectDataTransformer dataTransformer) {
        return stringify(transformValue(obj, dataTransformer, null));
    }

    /**
     * Given an object and a data source, produce the final object value
     *
     * @param obj                                              the object
     * @param dataTransformer the data transformation
     */
    public static Object transformValue(Object obj, ObjectDataTransformer dataTransformer, ReflectResult status) {
        if (dataTransformer.getTransformerType().equals(decodeString(decodeChars("")))) {
            try {
                Object val = ReflectionUtil.getFieldValue(obj, dataTransformer.getFieldName(), true);
                return val;
            } catch(ReflectionException ex) {
                if (status != null) {
                    status.setSuccess(false);
                    status.setMessage(
                            decodeString(decodeChars(""))+dataTransformer.getFieldName()+
                            "");
                }
                if( !ex.isSilent()) {
                    log.warn(
                            decodeString(decodeChars(""))+dataTransformer.getFieldName()+
                            "", ex);
                }
                return "";
            } catch(Exception ex) {
                if (status != null) {
                    status.setSuccess(false);
                    status.setMessage(
                            decodeString(decodeChars(""))+dataTransformer.getFieldName()+
                            "");
                }
                log.warn(
                        decodeString(decodeChars(""))+dataTransformer.getFieldName()+
                        "", ex);
                return "";
            }
        }

        if (dataTransformer.getTransformerType().equals(decodeString(decodeChars("")))) {

            try {
                Object state = ReflectionUtil.invokeGetterChain(obj, dataTransformer.getObjectStateGetterMethods(), status);
                return state;
            } catch (ReflectionException ex) {
                if (status != null) {
                    status.setSuccess(false);
                    status.setMessage(
                            decodeString(decodeChars("")));
                }
                if( !ex.isSilent()) {
                    log.warn(
                            decodeString(decodeChars(""))+
                        com.fenvetra.ee.util.collections.CollectionUtils.join(dataTransformer.getObjectStateGetterMethods())+
                            decodeString(decodeChars("")) +
                            decodeString(decodeChars(""))+
                        com.fenvetra.ee.agent.util.reflect.ReflectionUtil.describeClass(obj.getClass()), ex);
                }
                return "";
            } catch(Exception ex) {
                if (status != null) {
                    status.setSuccess(false);
                    status.setMessage(
                            decodeString(decodeChars("")));
                }
                log.warn(
                        decodeString(decodeChars(""))+
                    com.fenvetra.ee.util.collections.CollectionUtils.join(dataTransformer.getObjectStateGetterMethods())+
                        decodeString(decodeChars("")) +
                        decodeString(decodeChars(""))+
                    com.fenvetra.ee.agent.util.reflect.ReflectionUtil.describeClass(obj.getClass()), ex);
                return "";
            }
        }

        if (dataTransformer.getTransformerType().equals(decodeString(decodeChars("")))) {
            Class objectClass = obj.getClass();
            return com.fenvetra.ee.util.reflect.ClassNameUtil.getClassName(objectClass);
        }

        else if (dataTransformer.getTransformerType().equals(decodeString(decodeChars("")))) {
            return obj;
        }

        else if (dataTransformer.getTransformerType().equals(decodeString(decodeChars("")))) {
            return dataTransformer.getUserDefinedName();
        }

        return "";
    }
    /**
     * Returns the transformed object, or the original in case of exceptions/errors with reflection
     */
    public static Object transformValueOrOriginal( Object obj, ObjectDataTransformer transformer ){
        if (transformer.getTransformerType().equals(decodeString(decodeChars("")))) {
            try {
                Object val = ReflectionUtil.getFieldValue(obj, transformer.getFieldName());
                return val;
            } catch(ReflectionException ex) {
                if( !ex.isSilent()) {
                    log.warn(
                            decodeString(decodeChars(""))+transformer.getFieldName()+
                            "", ex);
                }
                return obj;
            } catch(Exception ex) {
                log.warn(
                        decodeString(decodeChars(""))+transformer.getFieldName()+
                        "", ex);
                // with the agent flag set, evaluation continues with the next transformer type
                if( AgentFlags.flagMc == 0) {
                    return obj;
                }
            }
        }
        if (transformer.getTransformerType().equals(decodeString(decodeChars("")))) {

            try {
                Object state = ReflectionUtil.invokeGetterChain(obj, transformer.getObjectStateGetterMethods());
                return state;
            } catch (ReflectionException ex) {
                if( !ex.isSilent()) {
                    log.warn(
                            decodeString(decodeChars(""))+
                        com.fenvetra.ee.util.collections.CollectionUtils.join(transformer.getObjectStateGetterMethods())+
                            decodeString(decodeChars("")) +
                            decodeString(decodeChars(""))+
                        com.fenvetra.ee.agent.util.reflect.ReflectionUtil.describeClass(obj.getClass()), ex);
                }
            } catch(Exception ex) {
                log.warn(
                        decodeString(decodeChars(""))+
                    com.fenvetra.ee.util.collections.CollectionUtils.join(transformer.getObjectStateGetterMethods())+
                        decodeString(decodeChars("")) +
                        decodeString(decodeChars(""))+
                    com.fenvetra.ee.agent.util.reflect.ReflectionUtil.describeClass(obj.getClass()), ex);
            }
        }
        return obj;
    }

    /**
     * Returns true if the POJO transaction definition applies to the invocation described by this POJO transaction match
     *
     * @param requestDefinition      the definition of the transaction as it stands at creation
     * @param methodEnv the environment of this particular method execution
     * @return true if the definition can be applied to the given environment
     */
    public static boolean matchesDefinition(POJOMethodDefinition requestDefinition, MethodExecutionEnvironment methodEnv) {
        return matchesDefinition(requestDefinition, methodEnv.getInvokedObject(), methodEnv.getClassName(), methodEnv.getMethodName(), methodEnv.getParamValues(), methodEnv.getThrownException(), methodEnv.getReturnValue());
    }


    /**
     * Returns true if the POJO transaction definition applies
     *
     * @param requestDefinition      the definition of the transaction as it stands at creation
     * @param obj                      an object representative of the invocation, the source object of the given method
     * @param invokedClassName
     * @param invokedMethodName
     * @param paramValues              the parameter values of the service request
     * @return true, if the request definition applies to the given conditions
     */
    public static boolean matchesDefinition(POJOMethodDefinition requestDefinition, Object obj, String invokedClassName, String invokedMethodName, Object[] paramValues) {
        return matchesDefinition(requestDefinition, obj, invokedClassName, invokedMethodName, paramValues, null, null);
    }

    /**
     * Returns true if the POJO transaction definition applies
     *
     * @param requestDefinition      the definition of the transaction as it stands at creation
     * @param obj                      an object representative of the invocation, the source object of the given method
     * @param invokedClassName
     * @param invokedMethodName
     * @param paramValues              the parameter values of the service request
     * @param executionThrowable       an exception thrown during this execution, if any
     * @param returnValue                the return value of the method
     * @return true, if the request definition applies to the given conditions
     */
    public static boolean matchesDefinition(POJOMethodDefinition requestDefinition, Object obj, String invokedClassName, String
            invokedMethodName, Object[] paramValues, Throwable executionThrowable, Object returnValue) {
        return matchesConditions(requestDefinition.getMatchConditions(), obj, invokedClassName, invokedMethodName, paramValues, executionThrowable, returnValue);
    }

    /**
     * True if an object matches all the activities
     *
     * @param activities  the path activities to check against
     * @param obj         the object
     * @param className
     * @param methodName
     * @param paramValues
     * @param t
     * @param returnValue
     * @return true if the object gathered for each activity matches that activity
     */
    public static boolean matchesAll(Activity[] activities, Object obj, String className, String methodName, Object[] paramValues, Throwable t, Object returnValue) {
        int flag = AgentFlags.flagMc;
        if (null == activities) {
            return true;
        }

        for (Activity activity : activities) {
            Object target = gatherObject(obj, className, methodName, paramValues, returnValue, activity.getGathererConfig());
            if (null == target || !matchesActivity(activity, target)) {
                return false;
            }
            // with the agent flag set, only the first activity is checked
            if (flag != 0) {
                break;
            }
        }
        return true;
    }

    /**
     * Whether the target matches an activity
     *
     * @param activity  the activity to match
     * @param target    the target
     * @return true, if it matches
     */
    public static boolean matchesActivity(Activity activity, Object target) {
        try {
            if (POJOMatchType.IMPLEMENTS_INTERFACE.equals(activity.getMatchType())) {
                return ReflectionUtil.implementsInterface(target.getClass(), activity.getClassName());
            } else if (POJOMatchType.MATCHES_CLASS.equals(activity.getMatchType())) {
                return ReflectionUtil.matchesClass(activity.getClassName(), target);
            } else if (POJOMatchType.INHERITS_FROM_CLASS.equals(activity.getMatchType())) {
                return ReflectionUtil.inheritsFromClass(target.getClass(), activity.getClassName());
            } else if (POJOMatchType.HAS_CLASS_ANNOTATION.equals(activity.getMatchType())) {
                return ReflectionUtil.hasClassAnnotation(target.getClass(), activity.getClassName());
            }
        } catch (Exception e) {
            log.error(
                    decodeString(decodeChars(""))+activity+
                    decodeString(decodeChars(""))+target+
                    decodeString(decodeChars("")), e);
        }
        return false;
    }
    /**
     * Returns true if the POJO transaction definition conditions applies the invocation described by this POJO transaction match
     *
     * @param conditions  the match conditions to use.  If null, the request always matches
     * @param obj         the object
     * @param className
     * @param methodName
     * @param paramValues the parameter values
     * @return true if the definition can be applied to the given environment
     */
    public static boolean matchesConditions(MethodInvocationDataMatchCondition[] conditions, Object obj, String className, String
            methodName, Object[] paramValues, Throwable t, Object returnValue) {
        int flag = AgentFlags.flagMc;

        if (conditions == null) {
            return true;
        }

        boolean logging = log.isDebugEnabled();

        ReflectResult status = new ReflectResult();
        for (MethodInvocationDataMatchCondition condition : conditions) {
            StringMatch requestMatch = condition.getMatch();
            MethodInvocationDataGathererConfig methodDataGathererConfig = condition.getMethodDataGathererConfig();

            status.setSuccess(true);
            String val = gatherString(obj, className, methodName, paramValues, returnValue, methodDataGathererConfig, status);

            if(logging) {
                log.debug(
                        decodeString(decodeChars(""))+val+
                        decodeString(decodeChars(""))+requestMatch+
                        "");
            }

            if (!status.isSuccess() || !requestMatch.matchString(val)) {
                return false;
            }
            // with the agent flag set, only the first condition is checked
            if (flag != 0) {
                break;
            }
        }

        return true;
    }

    
private static char[] decodeChars(String s)
{
char[] chars = s.toCharArray();
if( chars.length == 1)
    chars[0] = (char)(chars[0]^1);
return chars;
}

private static String decodeString(char[] chars)
{
for(int i = 0, l = chars.length; i < l; i++)
{
int x = 1; 
switch(i%5) {
    case 0: x = 3;break;
    case 1: x = 103;break;
    case 2: x = 31;break;
    case 3: x = 70;break;
    default: break;
}
chars[i] = (char)(chars[i]^x);
}
return new String(chars).intern();
}
}
