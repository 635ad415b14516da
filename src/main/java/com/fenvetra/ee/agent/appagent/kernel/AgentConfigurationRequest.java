/*
 * Builds a controller request that fills in this agent's identity and a locally made default
 * application configuration instead of one fetched over HTTP. The transport constructor runs
 * registerAgent, which sets identity fields once per instance, then type and version, then
 * installs the default configuration through sendDefaultConfiguration. The no-argument constructor
 * only copies controller info from the AgentKernel singleton and installs no configuration.
 * createPayload and createMetricBatch both return an EmptyHttpResponse. The two constructors and
 * sendDefaultConfiguration read and write the shared static AgentFlags.flagG and
 * AgentFlags.stateA.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransactionConfiguration;
import com.fenvetra.ee.rest.controller.request.AbstractControllerRequest;
import com.fenvetra.ee.util.httpclient.HttpPayload;
import com.fenvetra.ee.util.logging.NamedLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentConfigurationRequest extends AbstractControllerRequest {

    /**
     * Counts registerAgent calls per request object, so every new instance sets its identity
     * fields again on its own first call.
     */
    AtomicInteger initCount = new AtomicInteger(0);
    private MetricBatch transport;
    /**
     * Read once at class load with Boolean.getBoolean, so it is true only when the named system
     * property holds "true", ignoring case, and false when the property is absent.
     */
    private static final boolean asyncActivitySupported;
    /**
     * Lookup table whose index roles follow from their uses: 0 is a printed prefix, 1 the logger
     * name, 2 to 6 identity values, and 7 and 8 the regex and replacement applied to the agent
     * version.
     */
    private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    static {
        asyncActivitySupported = Boolean.getBoolean(decodeString(decodeChars("")));
    }

    /**
     * Skips registerAgent, so super's application configuration stays as the superclass leaves it
     * until something else sets it.
     */
    public AgentConfigurationRequest() {
        super(new NamedLogger(strings[1]));
        setControllerInfo(AgentKernel.getInstance().getControllerInfo());
    }

    public static String getVersionString()
    {
        // replaceAll treats strings[7] as a regular expression and strings[8] as its replacement
        // text.
        return AgentKernel.getInstance().getAgentVersion().replaceAll(strings[7], strings[8]).replace("", "");
    }

    /**
     * An IOException from any step is swallowed, so a failed call can leave identity fields half
     * set and skip sendDefaultConfiguration.
     */
    private void registerAgent() {

        try {
            // the identity fields are only set on the first registration
            if(initCount.incrementAndGet() == 1) {
                initIdentity(null, strings[6], false);
                setConnectionDetails("", "", "", "");
                setApplicationName(strings[3]);
                setTierName(strings[5]);
                setNodeName(strings[2]);
            }
            // Type and version are set again on every call, unlike the identity block above.
            setAgentType(strings[4]);
            setAgentVersion(getVersionString());
            sendDefaultConfiguration();

        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Builds a fresh configuration on each call from default values, stamped with the current
     * time, and hands it to the superclass along with default EUM settings.
     */
    protected void sendDefaultConfiguration() {
        int flag = AgentFlags.flagG;
        ApplicationConfiguration config = new ApplicationConfiguration();
        // Writes the prefix and the new object's identity hash code to standard output.
        System.out.println(strings[0] + config.hashCode());
        config.setErrorConfig(ErrorConfiguration.getDefaultValue());

        config.setCallGraphConfiguration(CallGraphConfiguration.getJavaAgentDefaultValue());

        config.setDefaultTransactionConfiguration(BusinessTransactionConfiguration.getDefaultValue());
        config.setDefaultBackgroundTransactionConfiguration(BusinessTransactionConfiguration.getDefaultBackgroundValue());

        config.setLastModificationTimestamp(System.currentTimeMillis());

        // Has to follow setErrorConfig, because getErrorConfig reads the default error
        // configuration installed two steps earlier.
        config.getErrorConfig().setCustomerLoggerDefinitions(new CustomLoggerDefinition[0]);


        super.setApplicationConfiguration(config);

        super.setEumConfiguration(EUMConfiguration.getDefaultValue());
        // flagG is read at the start of this method; if it is nonzero, stateA flips, and the
        // transport constructor reads that flag afterwards.
        if (flag != 0) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
    }

    /**
     * Reads flagG before registerAgent, which may flip stateA, and then sets flagG to the read
     * value plus one if stateA is true. Example: flagG 1 and stateA false makes registration flip
     * stateA to true, so flagG becomes 2. transport is still null while registration runs.
     */
    public AgentConfigurationRequest(MetricBatch transport) {
        super(new NamedLogger(strings[1]));
        int flag = AgentFlags.flagG;
        registerAgent();
        this.transport = transport;
        if (AgentFlags.stateA) {
            flag++;
            AgentFlags.flagG = flag;
        }
    }

    @Override
    public HttpPayload createPayload() {
        return new EmptyHttpResponse();
    }

    @Override
    public ApplicationConfiguration getApplicationConfiguration() {
        // Sets the system-property flag on the superclass's configuration every time it is read,
        // so that flag replaces any value the configuration held.
        ApplicationConfiguration config = super.getApplicationConfiguration();
        config.setAsyncActivitySupported(asyncActivitySupported);
        return config;
    }

    @Override
    public MetricBatch createMetricBatch() {
        return createPayload();
    }

    // XOR string decoding helpers
    private static char[] decodeChars(String prefix) {
        // A one-character input is XORed with 127; longer inputs pass through unchanged to
        // decodeString.
        char[] chars = prefix.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 127;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by position mod 5, cycling 72, 90, 3, 87,
     * 127. Position 6 gives 6 mod 5 = 1, so key 90. The result is interned.
     */
    private static String decodeString(char[] encoded) {for (int i=0, len=encoded.length; i < len; i++) {
        encoded[i] = (char) (encoded[i] ^ (i % 5 == 0? 72 : (i % 5 == 1? 90 : (i %5 == 2 ? 3 : (i%5 == 3? 87: 127)))));
    }return new String(encoded).intern(); }}
