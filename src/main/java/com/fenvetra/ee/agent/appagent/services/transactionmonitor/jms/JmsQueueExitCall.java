/*
 * Detects and describes JMS queue exit calls, such as sending to a queue, against backend
 * discovery rules held in one static configuration that every instance reads. configure3 swaps
 * that configuration; doExecute tags the current node, picks either the single configured rule or
 * the best-matching rule, and stores the match in instance fields. buildProperties and
 * buildDisplayName then read those fields, so they rely on doExecute having run first on the same
 * instance. getRuntimeValue supplies individual property values by name, and buildDestinationMap
 * builds the fixed property set used when only one rule is configured.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JmsQueueExitCall extends JmsExitCall {

    /**
     * Volatile so that a configuration swapped by configure3 becomes visible to threads running
     * exit calls; until then the detector default applies.
     */
    private static volatile ExitCallConfig2 matcher = BaseExitCallDetector.DEFAULT_CONFIG;
    /**
     * Set only by the multi-rule path of doExecute; while it is null, buildProperties throws and
     * buildDisplayName falls back to the vendor.
     */
    private BackendDiscoveryRule matchedDefinition = null;
    private String matchedName;

    private static Logger LOG = Logger.getLogger(decode(toChars("")));

    public JmsQueueExitCall(MethodExecutionEnvironment env, JmsCallContext ctx) {
        super(env, ctx);
    }

    /**
     * Builds a whole new config object and publishes it in one write, so readers see either the
     * old or the new rules, never a mix; the third argument records whether the definitions match
     * the full JMS rule.
     */
    public static void configure3(List<BackendDiscoveryRule> definitions, boolean singleDefinition) {
        matcher = new ExitCallConfig2(singleDefinition, definitions, isMatchingDefinition(definitions, ExitCallRules.getJmsFullRule()));
    }

    @Override
    public boolean shouldCache() {
        return matcher.isEnabled();
    }

    @Override
    public String getRuntimeValue(ExitPointProperty property, TransactionNode node, Object toIntercept) {
        // Class loader of the intercepted object, used by the agent version, build and revision
        // lookups below.
        ClassLoader loader = ClassNameUtil.getClassLoader(environment.getInvokedObject());
        // Property names are compared against entries of the message table; destination name and
        // type return the messages[11] entry when the value is empty.
        if (property.getName().equals(messages[21])) {
            String name = messageInfo.getDestinationName();
            if (!StringUtils.isEmpty(name)) {
                return name;
            }
            return messages[11];
        } else if (property.getName().equals(messages[22])) {
            // toString is called directly, so a null destination type throws here instead of
            // reaching the fallback.
            String msgType = messageInfo.getDestinationType().toString();
            if (!StringUtils.isEmpty(msgType)) {
                return msgType;
            }
            return messages[11];
        } else if (property.getName().equals(messages[16])) {
            try {
                // An empty result gives the fallback entry, while a lookup that throws is logged
                // and yields null; the same rule holds for build and revision.
                return !StringUtils.isEmpty(AgentPropertyResolver.getAgentVersion(loader))? AgentPropertyResolver.getAgentVersion(loader) : messages[11];
            } catch (Exception e) {
                LOG.warn(messages[19], e);
                return null;
            }
        } else if (property.getName().equals(messages[17])) {
            try {
                return !StringUtils.isEmpty(AgentPropertyResolver.getAgentBuild(loader)) ?  AgentPropertyResolver.getAgentBuild(loader) : messages[11];
            } catch (Exception e) {
                LOG.warn(messages[13], e);
                return null;
            }
        } else if (property.getName().equals(messages[15])) {
            try {
                return !StringUtils.isEmpty(AgentPropertyResolver.getAgentRevision(loader)) ? AgentPropertyResolver.getAgentRevision(loader) : messages[11];
            } catch (Exception e) {
                LOG.warn(messages[18], e);
                return null;
            }
        } else if (property.getName().equals(messages[12])) {
            return !StringUtils.isEmpty(messageInfo.getVendor()) ? messageInfo.getVendor() : messages[11];
        } else {
            LOG.debug(messages[10] + property.getName());
            // Any property name not handled above is logged and rejected with
            // IllegalStateException.
            throw new IllegalStateException(messages[20] + property.getName() + messages[14]);
        }
    }

    @Override
    public TransactionKey2 doExecute() {
        try {
            TransactionNode currentNode = AgentContext.getInstance().getCurrentNode();

            // The tag is set before the definitions are checked, so the node is tagged even when
            // the method returns null below.
            final String name = AgentPropertyResolver.resolveProperty(environment.getInvokedObject());
            currentNode.setTag(name);

            // With no definitions configured there is nothing to match, so no key is produced.
            if (matcher.getDefinitions() == null || matcher.getDefinitions().isEmpty()) {
                LOG.warn(messages[0] + currentNode.getExitPointType().name());
                return null;
            }

            if (matcher.isSingleDefinition()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(messages[2]);
                }

                // In single-rule mode the first definition is used as is and the key comes
                // straight from the resolved name.
                currentNode.setSnapshot((BackendDiscoveryRule) matcher.getDefinitions().get(0));

                return buildKey(name);
            } else {
                // Sized to the resolver count of the full JMS rule; selectExitPoint fills the
                // slots and buildKey reads them to form matchedName.
                final String[] updatedPropertyValues = new String[ExitCallRules.getJmsFullRule().getResolvers().length];
                matchedDefinition = selectExitPoint(matcher.getDefinitions(), updatedPropertyValues, currentNode, environment.getInvokedObject());
                matchedName = buildKey(matchedDefinition, updatedPropertyValues, currentNode, environment.getInvokedObject());

                currentNode.setSnapshot(matchedDefinition);

                return buildKey(matchedName);
            }
        } catch (Exception exception) {
            // Any failure during detection is logged and turned into a null key, so it does not
            // propagate out of doExecute.
            LOG.error(messages[1], exception);

            return null;
        }
    }

    @Override
    protected Map<String, String> buildProperties(TransactionNode currentNode) throws Exception {
        // Single-rule mode always uses the fixed destination map rather than the rule's resolvers.
        if (matcher.isSingleDefinition()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(messages[5]);
            }

            return buildDestinationMap();
        }

        if (matchedDefinition != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(messages[4] + matchedDefinition.getName() + messages[3]);
            }

            // A fresh array is passed, so property values are collected again rather than reused
            // from doExecute.
            return collectProperties(new String[ExitCallRules.getJmsFullRule().getResolvers().length], matchedDefinition, currentNode, environment.getInvokedObject());
        }

        // Reached when doExecute found no matching rule or has not run on this instance.
        throw new IllegalStateException(messages[6]);
    }

    protected Map<String, String> buildDestinationMap() throws Exception {
        // The shared counter is read once at entry; its value decides the toggle flip at the end.
        int state = RuntimeFlags.counter;
        Map<String, String> map = new HashMap<>();

        // Uses the same resolver as the node tag in doExecute, while the type is always QUEUE.
        map.put(EnumUtil.propertyKey(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME), AgentPropertyResolver.resolveProperty(environment.getInvokedObject()));
        map.put(EnumUtil.propertyKey(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE), EnumUtil.propertyKey(MessageDestinationType.QUEUE, MessageDestinationType.QUEUE));
        ClassLoader loader = ClassNameUtil.getClassLoader(environment.getInvokedObject());
        // The host, port and major-version keys take the agent version, build and revision; if one
        // lookup throws, the later ones are skipped but earlier entries and the rest of the map
        // remain.
        try {
            map.put(EnumUtil.propertyKey(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST), AgentPropertyResolver.getAgentVersion(loader));
            map.put(EnumUtil.propertyKey(JMSExitCallConstants.PORT, JMSExitCallConstants.PORT), AgentPropertyResolver.getAgentBuild(loader));
            map.put(EnumUtil.propertyKey(JMSExitCallConstants.MAJOR_VERSION, JMSExitCallConstants.MAJOR_VERSION), AgentPropertyResolver.getAgentRevision(loader));
        } catch (Exception e) {
            LOG.warn(messages[8] + environment, e);
        }

        map.put(EnumUtil.propertyKey(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR), messageInfo.getVendor());

        if (LOG.isDebugEnabled()) {
            LOG.debug(messages[7] + environment + messages[9] + map);
        }

        // A nonzero counter at entry flips the shared toggle that buildDisplayName reads.
        if (state != 0) {
            RuntimeFlags.toggle = !RuntimeFlags.toggle;
        }

        return map;
    }

    @Override
    protected String buildDisplayName(Map<String, String> updatedPropertyValues, Map<String, String> propertyValues) {
        int state = RuntimeFlags.counter;
        String ret = messageInfo.getVendor();
        // Single-rule mode joins the vendor with the destination-name entry looked up under its
        // property name.
        if (matcher.isSingleDefinition()) {
            return messageInfo.getVendor() + "" + updatedPropertyValues.get(EnumUtil.propertyName(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        }
        if (matchedDefinition != null) {
            // With values present the name is built from the key list and value cache; a nonzero
            // counter replaces it with the rule name, as does an empty or null value map.
            if (updatedPropertyValues != null && !updatedPropertyValues.isEmpty()) {
                ret = buildDisplayName(propertyKeys2, valueCache, updatedPropertyValues, matchedDefinition);
                if (state != 0) {
                    ret = matchedDefinition.getName();
                }
            } else {
                ret = matchedDefinition.getName();
            }
        }
        String qq = ret;
        // For example, with the counter at 0 and the toggle set, the counter becomes 1, and a
        // later call that reads 1 returns the rule name instead of the built name.
        if (RuntimeFlags.toggle) {
            state++;
            RuntimeFlags.counter = state;
        }
        return qq;
    }

    /**
     * Key order used when the display name is built; the first entry comes from the decoded table
     * and the rest are JMS constant names.
     */
    private static final String[] propertyKeys2 = {decode(toChars("")),
        JMSExitCallConstants.VENDOR.name(),
        JMSExitCallConstants.DESTINATION_NAME.name(),
        JMSExitCallConstants.DESTINATION_TYPE.name(),
        JMSExitCallConstants.HOST.name(),
        JMSExitCallConstants.PORT.name(),
        JMSExitCallConstants.MAJOR_VERSION.name()};

    /**
     * Static and therefore shared by every instance and thread; its length always matches the key
     * list.
     */
    private static final String[] valueCache = new String[propertyKeys2.length];

    /**
     * Log and fallback texts, indexed by position in the methods above, so the order of entries
     * must not change.
     */
    private static final String[] messages = {decode(toChars("")),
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
        decode(toChars(""))
    };

    /**
     * Only a one-character input is XORed with 0x7b before the position keys are applied.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7b;
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(char[] chars) {
        // The key cycles by index modulo 5, so characters five positions apart share a key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
