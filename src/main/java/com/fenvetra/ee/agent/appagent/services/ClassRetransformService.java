/*
 * Registers class file transformers with the JVM and asks it to retransform loaded classes,
 * logging with messages from a table built at class load. retransform checks readiness and the
 * InstrumentationContext and filters the classes. It then either queues them on
 * pendingRetransforms, when deferred retransform is on, or passes them straight to
 * retransformWith. retransformAll makes one retransformClasses call for many requests and then
 * runs each request's own callback. addTransformer2 chooses whether the transformer may take part
 * in retransformation and publishes that mode as a property.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformRequest;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor3;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;

public class ClassRetransformService
        extends BaseInstrumentationService
        implements ClassTransformationService {
    private static final Logger logger;
    /**
     * Message table filled once in the static block; the code here uses indexes 0 through 11.
     */
    private static final String[] strings;

    /**
     * Takes no settings, so the configuration data is ignored.
     */
    public void configure(ConfigData configData) throws ConfigurationException {
    }

    public void retransform(RetransformCallback retransformCallback, Class<?> ... classes) throws BciEngineException {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[3]);
        }
        // An empty class array, or a service that is not ready, returns before the
        // InstrumentationContext is looked up.
        if (!this.isReady() || classes.length == 0) {
            return;
        }
        // The context is looked up on every call rather than cached. If it is missing, only a
        // warning is logged and nothing is retransformed.
        InstrumentationContext instrumentationContext = (InstrumentationContext)this.getAgentContext().getService(InstrumentationContext.class);
        if (instrumentationContext == null) {
            logger.warn(strings[1]);
            return;
        }
        // Only this filtered array goes on, either to the deferred queue or to retransformWith.
        Class<?>[] filteredClasses = this.filterClasses(classes);
        if (instrumentationContext.isDeferredRetransformEnabled()) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[2]);
            }
            // In deferred mode the callback and classes are queued and flushed at once. While
            // AgentFlags.retransformCounter is zero the method returns here, so the immediate path
            // below runs only when deferral is off or the counter is non-zero.
            pendingRetransforms.add(retransformCallback, filteredClasses);
            pendingRetransforms.flush();
            if (AgentFlags.retransformCounter == 0) {
                return;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0]);
        }
        this.retransformWith(retransformCallback, filteredClasses);
        if (logger.isDebugEnabled()) {
            logger.debug(strings[4] + Arrays.toString(filteredClasses) + "");
        }
    }

    /**
     * Any exception from getting or querying the Instrumentation is logged and turned into false,
     * so addTransformer2 registers the transformer without retransform capability.
     */
    public boolean isRetransformSupported() {
        try {
            return this.getInstrumentation().isRetransformClassesSupported();
        }
        catch (Exception exception) {
            String message = strings[7] + exception;
            logger.warn(message);
            return false;
        }
    }

    @Override
    public LogMonitor2 createLogMonitor(AgentLogger agentLogger, String first, String second, String third, String fourth, String fifth) {
        // fourth and fifth are passed in swapped order, as fifth then fourth, to the
        // ThreadDumpMonitor constructor.
        return new ThreadDumpMonitor(agentLogger, first, second, third, fifth, fourth);
    }

    @Override
    public TransactionMonitor3 createTransactionMonitor(CommonServices commonServices, IConfigurationChannel configurationChannel, Scheduler scheduler) {
        return new DeadlockMonitor(commonServices, configurationChannel, scheduler);
    }

    /**
     * With retransform support, the transformer is registered as retransform-capable, the base
     * class is told retransformation is on, and the mode text is strings[9]. Otherwise it is
     * registered without that capability and the mode text is strings[10]. The mode is logged and
     * published under the key strings[8].
     */
    public void addTransformer2(ClassFileTransformer classFileTransformer) {
        int counter = AgentFlags.retransformCounter;
        String mode;
        if (this.isRetransformSupported()) {
            this.getInstrumentation().addTransformer(classFileTransformer, true);
            super.setRetransformEnabled(true);
            mode = strings[9];
            // A non-zero AgentFlags.retransformCounter flips the shared AgentFlags.toggle and
            // registers the same transformer a second time without retransform capability.
            if (counter != 0) {
                AgentFlags.toggle = !AgentFlags.toggle;
                this.getInstrumentation().addTransformer(classFileTransformer, false);
                mode = strings[10];
            }
        } else {
            this.getInstrumentation().addTransformer(classFileTransformer, false);
            mode = strings[10];
        }
        logger.info(mode);
        this.publishProperty(strings[8], mode);
    }

    /**
     * Gathers the target classes into one array and makes a single retransformClasses call. It
     * then runs each non-null callback with its own class. For example, with requests for A, B and
     * C and the counter at zero, the JVM gets [A, B, C] and then the callbacks for A, B and C run
     * in order. An UnmodifiableClassException skips every callback.
     */
    public void retransformAll(ClassTransformRequest[] requests) {
        int counter = AgentFlags.retransformCounter;
        Class[] classes = new Class[requests.length];
        try {
            int index = 0;
            while (index < requests.length) {
                classes[index] = requests[index].getTargetClass();
                // With a non-zero counter only the first slot is filled, and the later slots stay
                // null in the array handed to the JVM.
                if (counter != 0) break;
                ++index;
            }
            this.getInstrumentation().retransformClasses(classes);
            int length = requests.length;
            int position = 0;
            do {
                // Exits before touching any element when the request array is empty.
                if (length <= position) break;
                ClassTransformRequest request = requests[position];
                Class targetClass = request.getTargetClass();
                RetransformCallback retransformCallback = request.getCallback();
                if (retransformCallback != null) {
                    try {
                        retransformCallback.onRetransformed(targetClass);
                    }
                    catch (Throwable throwable) {
                        // A throwing callback is only logged, so the callbacks after it still run.
                        logger.warn(strings[5], throwable);
                    }
                }
                ++position;
                // With a non-zero counter, only the first request's callback runs.
                if (counter != 0) break;
            } while (true);
        }
        catch (UnmodifiableClassException unmodifiableClassException) {
            logger.warn(strings[6] + Arrays.toString(classes), unmodifiableClassException);
        }
        // When AgentFlags.toggle is set, the stored counter goes up by one (0 becomes 1). That
        // switches later calls to the first-request-only loops.
        if (AgentFlags.toggle) {
            AgentFlags.retransformCounter = ++counter;
        }
    }

    /**
     * Unlike retransformAll, one callback receives the whole array, and only after the JVM call
     * returns normally. An UnmodifiableClassException is logged together with the class list, and
     * the callback is skipped.
     */
    public void retransformWith(RetransformCallback retransformCallback, Class[] classes) {
        try {
            this.getInstrumentation().retransformClasses(classes);
            if (retransformCallback != null) {
                retransformCallback.onRetransformed(classes);
            }
        }
        catch (UnmodifiableClassException unmodifiableClassException) {
            logger.warn(strings[6] + Arrays.toString(classes), unmodifiableClassException);
        }
    }

    public void start() throws StartException {
    }

    public void allServicesStarted() {
    }

    public String getName() {
        return strings[11];
    }

    /**
     * Casts to AgentContext, so a ServiceContext2 of any other type throws ClassCastException
     * here.
     */
    public void setServiceContext(ServiceContext2 serviceContext) {
        super.setAgentContext((AgentContext)serviceContext);
    }

    public void stop() throws StopException {
        // Stopping is always refused, so callers must not try to stop this service.
        throw new UnsupportedOperationException();
    }

    protected boolean isModifiable(Class<?> clazz) {
        // Answers with the JVM Instrumentation's isModifiableClass for the given class.
        return this.getInstrumentation().isModifiableClass(clazz);
    }

    public void hotDisable() {
    }

    public void hotEnable() {
    }

    /**
     * An input of exactly one character gets an extra XOR with 93 before decode runs over it.
     */
    private static char[] toChars(String source) {
        char[] chars = source.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 93);
        }
        return chars;
    }

    // XOR-decodes an entry of the obfuscated string table
    private static String decode(char[] chars) {
        int length = chars.length;
        // The key repeats every five positions; for example, index 7 has 7 % 5 = 2, so it uses key
        // 12.
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0: {
                    key = 27;
                    break;
                }
                case 1: {
                    key = 15;
                    break;
                }
                case 2: {
                    key = 12;
                    break;
                }
                case 3: {
                    key = 5;
                    break;
                }
                default: {
                    key = 93;
                }
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs once at class load, so strings and logger are set before any instance method can
        // log.
        strings = new String[] {
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))};
        logger = Logger.getLogger(decode(toChars("")));
    }
}
