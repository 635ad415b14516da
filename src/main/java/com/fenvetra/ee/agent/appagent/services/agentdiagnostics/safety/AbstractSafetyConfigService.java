/*
 * Base for safety switches that configuration turns on and off. Each instance derives a property
 * name from its service name and registers itself for that property under the diagnostics scope.
 * Whenever that property changes, it sets its inherited enabled flag. The decoded constants give
 * the text replaced in the name, the name suffix and the scope.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AbstractToggleService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;

public abstract class AbstractSafetyConfigService extends AbstractToggleService implements ServicePropertyListener {
    /**
     * Runs as a field initializer, so after the super constructor and before the constructor body,
     * which registers the listener under this value; buildServiceName reads the inherited name
     * field.
     */
    private final String serviceName = this.buildServiceName();
    private static final String[] STRINGS;

    protected AbstractSafetyConfigService(CommonServices commonServices, Scheduler scheduler, IConfigManager manager, String name, String displayName) {
        super(commonServices, scheduler, name, displayName);
        boolean flag = AgentFlags.flagT;
        manager.registerConfigPropertyChangeListener(STRINGS[2], this.serviceName, this);
        if (flag) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }

    }

    private String buildServiceName() {
        StringBuilder builder = new StringBuilder();
        // The trimmed, lowercased name has STRINGS[0] replaced by spaces, then every space turned
        // into a hyphen, so ' Safe Mode ' becomes 'safe-mode' before STRINGS[1] is appended, when
        // it holds no STRINGS[0] text.
        builder.append(StringSplitter.replace(this.name.toLowerCase().trim(), STRINGS[0], " ").replace(' ', '-'));
        builder.append("");
        builder.append(STRINGS[1]);
        return builder.toString();
    }

    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * @return the service of the agent's diagnostics, under whose properties the safety switches are given
     */
    public static String getDiagnosticsServiceName() {
        return STRINGS[2];
    }

    public void servicePropertyChanged(String scope, String propertyName, String value) {
        // Only the property named after this service counts; the scope argument is not checked,
        // and false is the default handed to the parser.
        if (propertyName.equals(this.serviceName)) {
            this.enabled = StringUtils.parseBoolean(value, false);
        }

    }

    // Decodes the masked string constants with a repeating five-value key.
    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[3];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 62;
                        break;
                    case 1:
                        key = 76;
                        break;
                    case 2:
                        key = 63;
                        break;
                    case 3:
                        key = 89;
                        break;
                    default:
                        key = 15;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        // Static initialization completes before any constructor runs, so the listener
        // registration and buildServiceName see the decoded array.
        STRINGS = decoded;
    }
}
