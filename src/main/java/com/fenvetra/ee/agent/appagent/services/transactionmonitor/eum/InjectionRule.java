/*
 * Describes how to write monitoring content into an instrumented object, and keeps every
 * registered rule in one shared, append-only table. A rule is built from a controller parser rule
 * or from an XML element: it gets a class matcher for the method to intercept, an invoke class,
 * method and parameter index, and a write method name with a write mode chosen from a parameter
 * description. createInterceptor registers the rule and binds its matcher to
 * EumJspServiceInterceptor under the rule's table index, and getRule returns the rule by that
 * index later. injectValue and injectFooterValue write content through the ReflectiveInjector that
 * writeMode selects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;

public class InjectionRule {
    private final static Logger logger = Logger.getLogger(xorToString(toXorChars("")));
    /**
     * Indexes interceptors, so it must stay between 0 and 3; only setWriteMethod assigns it, and a
     * new rule starts at 0.
     */
    private int writeMode;
    private String writeMethodName;
    private String invokeMethodName;
    private String invokeClassName;
    private ClassMatcher2 methodMatcher;
    /**
     * Stays null unless setInvokeTarget receives an index other than -1.
     */
    private int[] paramIndexes;
    private Class<? extends InterceptorDelegate> delegateClass;
    private String headerPrefix;
    private static final String invokeTag = xorToString(toXorChars(""));
    private static final String invokeClassTag = xorToString(toXorChars(""));
    private static final String paramIndexesTag = xorToString(toXorChars(""));
    private static final String invokeMethodTag = xorToString(toXorChars(""));
    private static final String writeTag = xorToString(toXorChars(""));
    private static final String writeParamsTag = xorToString(toXorChars(""));
    private static final String writeMethodTag = xorToString(toXorChars(""));
    private static final String[] strings = new String[]{xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars(""))};
    // Indexed by writeMode
    static final ReflectiveInjector[] interceptors = new ReflectiveInjector[]{new StringArraySetter(), new ByteArraySetter(), new StringAndByteArraySetter(), new ByteArrayAndStringSetter()};
    /**
     * registerRule replaces the whole array under its lock, and the field is volatile, so getRule
     * can read it without locking and always sees a fully filled array.
     */
    static volatile InjectionRule[] rules = new InjectionRule[0];
    /**
     * The same Class object as byte[].class; the parameter type arrays below use it.
     */
    public static final Class<? extends byte[]> byteArrayClass = new byte[0].getClass();

    public static final Class[] stringParamTypes = new Class[]{String.class};
    public static final Class[] bytesStringParamTypes = new Class[]{byteArrayClass, String.class};
    public static final Class[] stringBytesParamTypes = new Class[]{String.class, byteArrayClass};
    public static final Class[] bytesParamTypes = new Class[]{byteArrayClass};

    public InjectionRule() {
    }

    /**
     * Leaves out the method matcher; toString appends it after this text.
     */
    public void appendDescription(StringBuilder sb) {
        sb.append(strings[2]).append(writeMode).append(strings[0]).append(writeMethodName).append('\'').append(strings[4]).append(StringUtils.arrayToString(this.paramIndexes)).append(strings[1]).append(invokeMethodName).append('\'').append(strings[3]).append(invokeClassName).append('\'').append("");
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendDescription(sb);
        sb.append(methodMatcher);
        return sb.toString();
    }

    public int[] getParamIndexes() {
        return this.paramIndexes;
    }

    public String getInvokeMethodName() {
        return this.invokeMethodName;
    }

    public String getInvokeClassName() {
        return this.invokeClassName;
    }

    public static InjectionRule fromParserRule(EUMParserRule rule) {
        InjectionRule r = new InjectionRule();
        POJOMethodDefinition targetMethod = rule.getMethodDefinition();
        // The matcher is built from the target method's match type, class name, method name and
        // parameter types.
        ClassMatcher2 matcher = MatcherFactory.createMatcher(targetMethod.getMatchType(), targetMethod.getClassName(), targetMethod.getMethodName(), Arrays.asList(targetMethod.getMethodParameterTypes()), false, null, logger);
        r.setMethodMatcher(matcher);
        r.setHeaderPrefix(rule.getHeaderPrefix());
        // Dots in the invoke class name become slashes, so a name such as a.b.C is stored as
        // a/b/C.
        r.setInvokeTarget(rule.getInvokeClassName().replace('.', '/'), rule.getInvokeMethodName(), rule.getParamIndexes());
        r.setWriteMethod(rule.getWriteMethodName(), rule.getWriteMethodParams());
        return r;
    }

    public static InjectionRule fromXml(Element xml, ClassMatcher2 methodMatcher) {
        boolean roothit = RuntimeFlags.ruleFlag;
        InjectionRule r = new InjectionRule();
        r.setMethodMatcher(methodMatcher);
        Element i = XmlUtil.getChildElement(xml, invokeTag);
        // The parameter index text is parsed with -1 as the default, so text that gives -1 leaves
        // paramIndexes null.
        r.setInvokeTarget(XmlUtil.getChildElement(i, invokeClassTag).getTextContent(), XmlUtil.getChildElement(i, invokeMethodTag).getTextContent(), StringUtils.parseInt(XmlUtil.getChildElement(i, paramIndexesTag).getTextContent(), -1));
        Element w = XmlUtil.getChildElement(xml, writeTag);
        r.setWriteMethod(XmlUtil.getChildElement(w, writeMethodTag).getTextContent(), XmlUtil.getChildElement(w, writeParamsTag).getTextContent());
        if (logger.isDebugEnabled()) {
            logger.debug(strings[5] + r);
        }
        if (roothit) {
            RuntimeFlags.toggleState = !RuntimeFlags.toggleState;
        }
        return r;
    }

    public void setMethodMatcher(ClassMatcher2 methodMatcher) {
        this.methodMatcher = methodMatcher;
    }

    // Picks the write mode from the parameter description; both values fall back to defaults when either is missing
    public void setWriteMethod(String writeMethod, String writeParams) {
        boolean roothit = RuntimeFlags.ruleFlag;
        if (writeMethod == null || writeParams == null) {
            writeMethod = strings[6];
            writeParams = strings[10];
        }
        // Trimming and then removing every space means a spec like " x, y " is compared as "x,y".
        String paramsSpec = writeParams.trim().replace(" ", "");
        // The specs are checked against strings[7], strings[9], strings[8] and strings[10], giving
        // modes 3, 2, 1 and 0; a spec that matches none keeps the current writeMode but still sets
        // the write method name.
        if (paramsSpec.equals(strings[7])) {
            this.writeMode = 3;
            if (!roothit) {
                this.writeMethodName = writeMethod.trim().replace(" ", "");
                return;
            }
        }
        if (paramsSpec.equals(strings[9])) {
            this.writeMode = 2;
            if (!roothit) {
                this.writeMethodName = writeMethod.trim().replace(" ", "");
                return;
            }
        }
        if (paramsSpec.equals(strings[8])) {
            this.writeMode = 1;
            if (!roothit) {
                this.writeMethodName = writeMethod.trim().replace(" ", "");
                return;
            }
        }
        if (paramsSpec.equals(strings[10])) {
            this.writeMode = 0;
        }
        this.writeMethodName = writeMethod.trim().replace(" ", "");
    }

    /**
     * An index of -1 leaves paramIndexes as it was, which is null on a new rule.
     */
    public void setInvokeTarget(String invokeClassName, String invokeMethod, int paramIdx) {
        this.invokeClassName = invokeClassName;
        this.invokeMethodName = invokeMethod;
        if (paramIdx != -1) {
            this.paramIndexes = new int[]{paramIdx};
        }
    }

    /**
     * Each call registers the rule again; since InjectionRule does not override equals, the same
     * object gets back its earlier index, while an equal-looking separate rule gets a new slot.
     */
    public InterceptorBinding createInterceptor() {
        return new InterceptorBinding(this.methodMatcher, EumJspServiceInterceptor.class, registerRule(this), this.delegateClass);
    }

    // Returns the index of the rule in the shared table, appending it if not yet present
    private static synchronized int registerRule(InjectionRule rule) {
        boolean roothit = RuntimeFlags.ruleFlag;
        int ruleIdx = -1;
        int i = 0;
        while (i < rules.length) {
            if (rules[i].equals(rule)) {
                ruleIdx = i;
            }
            i++;
            if (roothit) {
                break;
            }
        }
        if (ruleIdx == -1) {
            InjectionRule[] newRules = new InjectionRule[rules.length + 1];
            System.arraycopy(rules, 0, newRules, 0, rules.length);
            newRules[newRules.length - 1] = rule;
            ruleIdx = newRules.length - 1;
            rules = newRules;
        }
        return ruleIdx;
    }

    public static InjectionRule getRule(int ruleIdx) {
        // An index past the end returns null, while a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (ruleIdx < rules.length) {
            return rules[ruleIdx];
        }
        return null;
    }

    /**
     * Makes two separate writes: the given value first, only if it is not empty, and then the
     * context's agent id, which is always written.
     */
    public void injectValue(Object target, String value) {
        EUMContext ctx;
        String headerEumStr;
        if (StringUtils.isNotEmpty(value)) {
            interceptors[writeMode].apply(target, writeMethodName, value);
        }
        ctx = TransactionMonitorService4.getInstance().getEUMContext();
        headerEumStr = ctx.getAgentId();
        interceptors[writeMode].apply(target, writeMethodName, headerEumStr);
    }

    /**
     * Unlike injectValue, the value and the context's metadata are joined into one builder and
     * sent in a single write, with the value first.
     */
    public void injectFooterValue(Object target, String value) {
        EUMContext ctx;
        StringBuilder sb;
        ctx = TransactionMonitorService4.getInstance().getEUMContext();
        sb = new StringBuilder();
        if (StringUtils.isNotEmpty(value)) {
            sb.append(value);
        }

        ctx.appendMetadata(sb);
        interceptors[writeMode].apply(target, writeMethodName, sb.toString());
    }

    /**
     * Calls a method that takes one String argument and returns its result, with failures raised
     * as ReflectionException2.
     */
    public static Object callReflective(Object object, String methodName, String value) throws ReflectionException2 {
        return ReflectionUtil.invokeMethod(object, methodName, stringParamTypes, new String[]{value});
    }

    public void setDelegateClass(Class<? extends InterceptorDelegate> delegateClass) {
        this.delegateClass = delegateClass;
    }

    public String getHeaderPrefix() {
        return headerPrefix;
    }

    public void setHeaderPrefix(String headerPrefix) {
        this.headerPrefix = headerPrefix;
    }

    /**
     * Package-private so other classes in this package can log through the same logger.
     */
    static Logger getLogger() {
        return logger;
    }


    // Single-character strings get an extra xor before the rolling key is applied
    private static char[] toXorChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 42);
        }
        return charArray;
    }
    // Applies a rolling five-value xor key
    private static String xorToString(char[] charArray) {
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 42;
                    break;
            }
            charArray[i] = (char) (c ^ key);
        }
        return new String(charArray).intern();
    }

}
