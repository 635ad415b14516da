/*
 * Sets up bytecode instrumentation for web service calls and keeps the path-segment setting in
 * step with agent configuration. The constructor opens an InstrumentationSession and binds the two
 * interceptor classes into the boot registry by name. installRules then adds three bindings in a
 * single begin/commit session: ServiceRequestInterceptor on one exact method name, and
 * WebServiceEntryInterceptor on two classes matched by the same signature. Property changes reach
 * setSegmentCount, which passes the parsed count to PathSegmentConfig and falls back to 3 when
 * parsing fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.config.Subscribe;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceTransactionConfigurer implements ServicePropertyListener {
    public final static String secondArgumentName = decrypt(toXorChars(""));
    public final static String thirdArgumentName = decrypt(toXorChars(""));
    public final static String firstArgumentName = decrypt(toXorChars(""));
    public final static String entryClassName = decrypt(toXorChars(""));
    private static final String segmentCountProperty = decrypt(toXorChars(""));
    public final static String fourthArgumentName = decrypt(toXorChars(""));
    public final static String entryMethodName = decrypt(toXorChars(""));
    public final static String annotationClassName = decrypt(toXorChars(""));
    public final static String dispatchClassName = decrypt(toXorChars(""));
    public final static String invokeClassName = decrypt(toXorChars(""));
    /**
     * Used when a count value can't be parsed as an integer.
     */
    static final int defaultSegmentCount = 3;
    private static final Logger log = Logger.getLogger(decrypt(toXorChars("")));
    private final InstrumentationSession bciService;
    /**
     * Holds the log message fragments. Index 6 is the suffix for install failures, and indices 0
     * to 5 are debug texts.
     */
    private static final String[] stringTable = {decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars(""))};

    public WebServiceTransactionConfigurer(InstrumentationContext bciEngineService, SnapshotService2 snapshotService) {
        int guard = RuntimeFlags.guardCounter;
        bciService = new InstrumentationSession(log, bciEngineService);
        // The interceptor classes are bound by name here, before installRules creates bindings
        // that refer to them.
        InterceptorClassRegistryBoot.bindClass(ServiceRequestInterceptor.class.getName(), ServiceRequestInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebServiceEntryInterceptor.class.getName(), WebServiceEntryInterceptor.class);
        if (guard != 0) {
            RuntimeFlags.guardToggle = !RuntimeFlags.guardToggle;
        }
    }

    public void installRules() {
        try {
            // All three bindings are added between begin and commit and applied together. A
            // BciEngineException at any step ends up in the catch block and is logged.
            bciService.begin();
            MethodMatcher2 entryMatcher = new MethodMatcher2(entryClassName, new StringMatch(StringMatchType.EQUALS,
                    entryMethodName));
            InterceptorBinding entryBinding = new InterceptorBinding(entryMatcher, ServiceRequestInterceptor.class);
            bciService.addBinding(entryBinding);
            // buildMatchCriteria is called once per matcher, so each matcher gets its own
            // MethodSignature instance.
            MethodMatcher2 dispatchMatcher = new MethodMatcher2(dispatchClassName, buildMatchCriteria());
            InterceptorBinding dispatchBinding = new InterceptorBinding(dispatchMatcher, WebServiceEntryInterceptor.class);
            bciService.addBinding(dispatchBinding);
            MethodMatcher2 invokeMatcher = new MethodMatcher2(invokeClassName, buildMatchCriteria());
            InterceptorBinding invokeBinding = new InterceptorBinding(invokeMatcher, WebServiceEntryInterceptor.class);
            bciService.addBinding(invokeBinding);
            bciService.commit();
        } catch (BciEngineException e) {
            e.logFailure(log, this.getClass().getSimpleName() + stringTable[6]);
        }
    }

    /**
     * Builds the signature from the annotation class name and secondArgumentName. It then adds
     * four argument types in order: first, second, third, fourth.
     */
    private MethodSignature buildMatchCriteria() {
        MethodSignature sig = new MethodSignature(annotationClassName, secondArgumentName);
        sig.addArgument(firstArgumentName);
        sig.addArgument(secondArgumentName);
        sig.addArgument(thirdArgumentName);
        sig.addArgument(fourthArgumentName);
        return sig;
    }

    @Subscribe(
            name = "first-n-segments-in-cxf-path-name",
            defaultValue = "3",
            description = "Number of path segments to use in BT naming for CXF"
    )
    public void setSegmentCount(String count) {
        // For example, "5" sets the count to 5. Integer.parseInt also accepts negative or zero
        // values, and these are passed on unchecked.
        try {
            PathSegmentConfig.setSegmentCount(Integer.parseInt(count));
            if (log.isDebugEnabled()) {
                log.debug(stringTable[5] + count);
            }
        } catch (NumberFormatException ex) {
            if (log.isDebugEnabled()) {
                log.debug(stringTable[4] + count + stringTable[2] + segmentCountProperty + stringTable[3]);
            }
            PathSegmentConfig.setSegmentCount(defaultSegmentCount);
        }
    }

    public void servicePropertyChanged(String serviceName, String key, String value) {
        int guard = RuntimeFlags.guardCounter;
        // log.debug checks the log level itself, so this call costs only the string concatenation
        // when debug is off.
        log.debug(stringTable[1]  + key + stringTable[0] + value);
        // Only the segment-count key is acted on, and every other change is ignored.
        if(key.equals(segmentCountProperty)) {
            setSegmentCount(value);
        }
        // The counter goes up only while guardToggle is set, and the constructor flips that toggle
        // whenever guardCounter is non-zero.
        if (RuntimeFlags.guardToggle) {
            guard++;
            RuntimeFlags.guardCounter = guard;
        }
    }

    private static char[] toXorChars(final String s) {
        char[] c = s.toCharArray();
        // Only a one-character input is XORed with 0x04 first.
        if ( c.length == 1 ) {
            c[0] ^= 0x04;
        }
        return c;
    }

    private static String decrypt(final char[] s) {
        int n = s.length;
        char[] a0 = s;

        // XORs each character with a key that repeats every five positions. Position 4 uses 4, and
        // position 5 uses 49 again.
        for (int i = 0; n > i; i++) {
            a0[i] ^= getConstantForMod(i % 5);
        }

        return new String(a0).intern();
    }

    private static int getConstantForMod(int i) {
        switch(i) {
            case 0:
                return 49;
            case 1:
                return 48;
            case 2:
                return 111;
            case 3:
                return 116;
            default:
                return 4;
        }
    }
}
