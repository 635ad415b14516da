/*
 * Installs three bytecode interceptor rules, one per configured class name. Each name is resolved
 * from a system property with a built-in default. install is the only entry point and must resolve
 * the names first. Before that, the three name fields are null. Rules are installed only when the
 * dispatcher was loaded by the bootstrap loader or all three loader classes are available.
 * Otherwise nothing is registered. The rules are added inside a begin/commit session on engine,
 * and a commit failure is logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNamePath;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMatchHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchAdvice;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.kernel.classloader.ClassLoaderUtil;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

class WebServiceMatchInstaller {
    private static final Logger logger;
    private static final String firstKey;
    private static final String secondKey;
    private static final String thirdKey;
    private static final String classNameKey;
    private static final String methodNameKey;
    private static final String fieldNameKey;
    private static final MatchHandler defaultHandler;
    private static final MatchAdvice defaultAdvice;
    private static final String loaderClassOne;
    private static final String loaderClassTwo;
    private static final String loaderClassThree;
    private static final String firstTargetName;
    private static final String secondTargetName;
    private static final String thirdTargetName;
    private static final String errorMessage;
    private final InstrumentationContext dispatcher;
    private final InstrumentationSession engine;
    private String firstPointcut;
    private String secondPointcut;
    private String targetClassName;

    /**
     * The same dispatcher backs the session and is used directly for class-matcher registration in
     * install.
     */
    WebServiceMatchInstaller(final InstrumentationContext dispatcher) {
        this.dispatcher = dispatcher;
        this.engine = new InstrumentationSession(WebServiceMatchInstaller.logger, dispatcher);
    }

    void install() {
        // Must run first, because every rule below reads the three fields it fills.
        this.resolveTargetNames();
        // A null class loader means the dispatcher's class came from the bootstrap loader. In that
        // case the availability checks are skipped and installation always proceeds.
        boolean b = this.dispatcher.getClass().getClassLoader() == null;
        if (!b) {
            // The && chain stops at the first missing class, and any one missing class blocks all
            // three rules.
            b = (ClassLoaderUtil.isClassAvailable(WebServiceMatchInstaller.loaderClassOne) && ClassLoaderUtil.isClassAvailable(WebServiceMatchInstaller.loaderClassTwo) && ClassLoaderUtil.isClassAvailable(WebServiceMatchInstaller.loaderClassThree));
        }
        if (b) {
            // The matcher gets the slash-separated form of the name, for example a.b.C becomes
            // a/b/C. It is registered directly on the dispatcher's registry, not through the
            // session begun below.
            this.dispatcher.getClassMatcherRegistry().register(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, this.targetClassName.replace('.', '/'))));
            this.engine.begin();
            // Rules are index-aligned: the first pointcut goes with loaderClassOne and
            // firstTargetName, the second with loaderClassTwo, and the third with
            // loaderClassThree.
            final InterceptorRule interceptorRule = new InterceptorRule(new ClassNamePath(this.firstPointcut), WebServiceMatchInstaller.defaultHandler, WebServiceMatchInstaller.defaultAdvice, new String[] { WebServiceMatchInstaller.loaderClassOne }, new String[] { WebServiceMatchInstaller.firstTargetName });
            final InterceptorRule interceptorRule2 = new InterceptorRule(new ClassNamePath(this.secondPointcut), WebServiceMatchInstaller.defaultHandler, WebServiceMatchInstaller.defaultAdvice, new String[] { WebServiceMatchInstaller.loaderClassTwo }, new String[] { WebServiceMatchInstaller.secondTargetName });
            // Unlike the matcher above, this rule keeps targetClassName in its dotted form.
            final InterceptorRule interceptorRule3 = new InterceptorRule(new ClassNamePath(this.targetClassName), WebServiceMatchInstaller.defaultHandler, WebServiceMatchInstaller.defaultAdvice, new String[] { WebServiceMatchInstaller.loaderClassThree }, new String[] { WebServiceMatchInstaller.thirdTargetName });
            // Adding the rules only queues them in the session. Nothing takes effect until commit.
            this.engine.addRule(interceptorRule);
            this.engine.addRule(interceptorRule2);
            this.engine.addRule(interceptorRule3);
            try {
                this.engine.commit();
            }
            catch (BciEngineException ex) {
                // A commit failure is logged with errorMessage and not rethrown, so install always
                // returns normally.
                ex.log(WebServiceMatchInstaller.logger, WebServiceMatchInstaller.errorMessage);
            }
        }
    }

    private void resolveTargetNames() {
        // Each property key is paired with its default: classNameKey with firstKey, methodNameKey
        // with secondKey, and fieldNameKey with thirdKey.
        this.firstPointcut = SystemProperties.getProperty(WebServiceMatchInstaller.classNameKey, WebServiceMatchInstaller.firstKey);
        this.secondPointcut = SystemProperties.getProperty(WebServiceMatchInstaller.methodNameKey, WebServiceMatchInstaller.secondKey);
        this.targetClassName = SystemProperties.getProperty(WebServiceMatchInstaller.fieldNameKey, WebServiceMatchInstaller.thirdKey);
    }

    /**
     * Only a one-character input gets the extra XOR, here with 'Q'. Longer inputs are returned as
     * they are.
     */
    private static char[] stringToChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final int n = 0;
            charArray[n] ^= 'Q';
        }
        return charArray;
    }

    // XOR-decodes an embedded string with a five-character repeating key
    private static String charsToString(final char[] array) {
        // Each character is XORed with a key picked by position modulo 5. For example, index 3
        // uses '|', and index 9 gives 9 % 5 = 4 and uses 'Q'.
        for (int length = array.length, i = 0; i < length; ++i) {
            final char c = array[i];
            char key = '\0';
            Label_0138: {
                switch (i % 5) {
                    case 0: {
                        key = '2';
                        break Label_0138;
                    }
                    case 1: {
                        key = '7';
                        break Label_0138;
                    }
                    case 2: {
                        key = ';';
                        break Label_0138;
                    }
                    case 3: {
                        key = '|';
                        break Label_0138;
                    }
                    default: {
                        key = 'Q';
                        break Label_0138;
                    }
                }
            }
            array[i] = (char)(c ^ key);
        }
        return new String(array).intern();
    }

    static {
        // All names are decoded before the logger is created.
        errorMessage = charsToString(stringToChars(""));
        methodNameKey = charsToString(stringToChars(""));
        classNameKey = charsToString(stringToChars(""));
        thirdTargetName = charsToString(stringToChars(""));
        loaderClassOne = charsToString(stringToChars(""));
        loaderClassThree = charsToString(stringToChars(""));
        secondKey = charsToString(stringToChars(""));
        loaderClassTwo = charsToString(stringToChars(""));
        thirdKey = charsToString(stringToChars(""));
        fieldNameKey = charsToString(stringToChars(""));
        secondTargetName = charsToString(stringToChars(""));
        firstKey = charsToString(stringToChars(""));
        firstTargetName = charsToString(stringToChars(""));
        logger = Logger.getLogger(charsToString(stringToChars("")));
        // One handler and one advice instance are shared by every rule from every installer
        // instance.
        defaultHandler = new DefaultMatchHandler();
        defaultAdvice = new ByteCodeClassFilter();
    }
}
