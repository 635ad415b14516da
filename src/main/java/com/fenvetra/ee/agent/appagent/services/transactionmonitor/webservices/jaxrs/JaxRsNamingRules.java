/*
 * Holds the JAX-RS naming configuration and keeps it current as properties change. The constructor
 * registers this object for three properties and replays every property already in ConfigData
 * through servicePropertyChanged, so the start-up values and later changes are handled by the same
 * code. The pattern property is parsed into a list of name parts that replaces the volatile
 * activeParts as a whole; the URI scheme and segment count go into a concurrent settings map.
 * JaxRsNameFormatter reads the parts and JaxRsNamePart reads the settings, both through static
 * getters. A pattern that fails to parse leaves the previous parts in place and publishes an agent
 * configuration error event.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentSchemeConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JaxRsNamingRules implements ServicePropertyListener {
    /**
     * These token fields are initialised in textual order before the static block, so they are
     * non-null when the block builds defaultParts and knownTokens from them.
     */
    public static final String patternProperty = unscramble(toScrambledChars(""));
    public static final String uriSchemeProperty = unscramble(toScrambledChars(""));
    public static final String segmentCountProperty = unscramble(toScrambledChars(""));
    public static final String methodToken = unscramble(toScrambledChars(""));
    public static final String pathToken = unscramble(toScrambledChars(""));
    public static final String segmentToken = unscramble(toScrambledChars(""));
    public static final String queryToken = unscramble(toScrambledChars(""));
    public static final String headerToken = unscramble(toScrambledChars(""));
    public static final String cookieToken = unscramble(toScrambledChars(""));
    public static final String paramToken = unscramble(toScrambledChars(""));
    private static final String emptyValue = "";
    private static final List<JaxRsNamePart> defaultParts;
    /**
     * Volatile and only ever replaced with a whole list, never changed in place, so readers in
     * getParts see either the old list or the new one.
     */
    private static volatile List<JaxRsNamePart> activeParts;
    /**
     * Shared live with JaxRsNamePart through getSettings; a concurrent map because property
     * changes and request naming can run on different threads.
     */
    private static final ConcurrentHashMap<String, String> settings;
    private static final Logger logger;
    private static final Pattern paramPattern;
    /**
     * Holds the named tokens in their written case; addParameter checks it with a lowercased name,
     * and paramToken is not in it because argument parts are matched by paramPattern instead.
     */
    private static Set<String> knownTokens;
    private static final String[] decodedStrings;

    /**
     * Registration happens before the initial replay, so a change arriving between the two steps
     * is handled by the listener.
     */
    public JaxRsNamingRules(ConfigData configData, IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(
                decodedStrings[0],
                new String[] {JaxRsNamingRules.patternProperty, JaxRsNamingRules.uriSchemeProperty, JaxRsNamingRules.segmentCountProperty},
                this);

        this.applyConfig(configData.getProperties());
    }

    /**
     * Builds an instance that registers no listener and applies no configuration; the static
     * defaults from the static block stay in effect.
     */
    protected JaxRsNamingRules() {
    }

    private void applyConfig(Map<String, String> props) {
        boolean guard = RuntimeFlags.booleanGuard;
        // Every key of the current properties is passed through, including keys this class does
        // not handle; servicePropertyChanged just logs those and changes nothing.
        Iterator<String> iterator = props.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            this.servicePropertyChanged(decodedStrings[0], key, props.get(key));
            if (!guard) continue;
            break;
        }
    }

    /**
     * Each property and value is logged before dispatch, then at most one of the three properties
     * is handled, depending on the name.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String property, String value) {
        boolean guard = RuntimeFlags.booleanGuard;
        logger.info(decodedStrings[3] + property + decodedStrings[2] + value);
        block0 : {
            if (JaxRsNamingRules.patternProperty.equals(property)) {
                List<JaxRsNamePart> parts;
                // An empty or null value restores the built-in defaults instead of producing an
                // empty part list.
                if (StringUtils.isEmpty(value)) {
                    activeParts = defaultParts;
                    if (!guard) break block0;
                }
                // parsePattern returns null after a parse error, so the parts in use stay
                // unchanged until a valid pattern arrives.
                if ((parts = JaxRsNamingRules.parsePattern(value)) != null) {
                    activeParts = parts;
                }
                if (!guard) break block0;
            }
            if (JaxRsNamingRules.segmentCountProperty.equals(property)) {
                // A value that does not parse becomes 0; the count is stored as a string, e.g. "3"
                // stays "3" and "abc" becomes "0".
                int count = StringUtils.parseInt(value, 0);
                settings.put(decodedStrings[4], Integer.toString(count));
                if (!guard) break block0;
            }
            if (JaxRsNamingRules.uriSchemeProperty.equals(property)) {
                // The value is parsed into a scheme and formatted back, so the settings map holds
                // the converter's normalised form rather than the raw text.
                settings.put(decodedStrings[1], URISegmentSchemeConverter.format(URISegmentSchemeConverter.parse(value)));
            }
        }
        if (RuntimeFlags.guardToggle) {
            RuntimeFlags.booleanGuard = !guard;
        }
    }

    /**
     * Returns the live list itself; the default list is unmodifiable, while a parsed list is a
     * plain ArrayList that callers must not change.
     */
    public static List<JaxRsNamePart> getParts() {
        return activeParts;
    }

    /**
     * Parses a pattern in which text outside braces becomes literal parts and each {name} or
     * {name:chain} becomes a named part. A backslash puts the next character into the current
     * piece verbatim in any state, and a trailing backslash ends the scan. Example: "ab{T}c" with
     * a known token T gives literal "ab", part T with no chain, then literal "c" added after the
     * loop. A '}' outside braces, a '{' inside braces, an unclosed brace or an unknown name raises
     * JaxRsConfigurationException, which is turned into a warning, an event and a null result.
     */
    protected static List<JaxRsNamePart> parsePattern(String pattern) {
        boolean guard = RuntimeFlags.booleanGuard;
        ArrayList<JaxRsNamePart> patternParts = new ArrayList<JaxRsNamePart>();
        StringBuilder part = new StringBuilder();
        JaxRsConfiguration.ParserState state = JaxRsConfiguration.ParserState.TEXT;
        try {
            String methodChain = null;
            int i = 0;
            while (i < pattern.length()) {
                block24 : {
                    if (pattern.charAt(i) == '\\') {
                        // The plain break leaves the while loop, not just the labelled block, so a
                        // backslash as the last character ends parsing with whatever has been
                        // collected.
                        if (++i >= pattern.length()) break;
                        part.append(pattern.charAt(i));
                        if (!guard) break block24;
                    }
                    if (state == JaxRsConfiguration.ParserState.TEXT) {
                        if (pattern.charAt(i) == '{') {
                            // The text collected so far is flushed as a literal before the name
                            // starts; addLiteral ignores it if empty.
                            JaxRsNamingRules.addLiteral(part.toString(), patternParts);
                            part = new StringBuilder();
                            state = JaxRsConfiguration.ParserState.PARAM;
                            if (!guard) break block24;
                        }
                        if (pattern.charAt(i) == '}') {
                            // The message carries the index of the stray brace, e.g. "a}b" reports
                            // position 1.
                            throw new JaxRsConfigurationException(decodedStrings[7] + i, null);
                        }
                        part.append(pattern.charAt(i));
                        break block24;
                    }
                    if (pattern.charAt(i) == '{') {
                        throw new JaxRsConfigurationException(decodedStrings[9] + i, null);
                    }
                    if (pattern.charAt(i) == '}') {
                        if (state == JaxRsConfiguration.ParserState.GETTER_CHAIN) {
                            // In GETTER_CHAIN, methodChain holds the name before ':' and part
                            // holds the chain after it, so "{N:p}" becomes addParameter("N", "p").
                            JaxRsNamingRules.addParameter(methodChain, part.toString(), patternParts);
                            if (guard) {
                                JaxRsNamingRules.addParameter(part.toString(), null, patternParts);
                            }
                        } else {
                            JaxRsNamingRules.addParameter(part.toString(), null, patternParts);
                        }
                        // Clearing methodChain stops a chain from one placeholder carrying over to
                        // the next.
                        methodChain = null;
                        part = new StringBuilder();
                        state = JaxRsConfiguration.ParserState.TEXT;
                        break block24;
                    }
                    if (pattern.charAt(i) == ':') {
                        // The text before ':' becomes the parameter name and collection starts
                        // over for the chain.
                        methodChain = part.toString();
                        state = JaxRsConfiguration.ParserState.GETTER_CHAIN;
                        part = new StringBuilder();
                        if (guard) {
                            part.append(pattern.charAt(i));
                        }
                    } else {
                        part.append(pattern.charAt(i));
                    }
                }
                ++i;
                if (guard) break;
            }
            // Reaching the end still inside braces, e.g. "ab{T", is an error rather than a
            // silently dropped placeholder.
            if (state == JaxRsConfiguration.ParserState.GETTER_CHAIN || state == JaxRsConfiguration.ParserState.PARAM) {
                throw new JaxRsConfigurationException(decodedStrings[5], null);
            }
            // Text after the last placeholder is added here, since only '{' flushes a literal
            // inside the loop.
            JaxRsNamingRules.addLiteral(part.toString(), patternParts);
            return patternParts;
        }
        catch (JaxRsConfigurationException ex) {
            logger.warn(decodedStrings[8], ex);
            TransactionMonitor transactionMonitor = TransactionMonitorService4.getTransactionMonitor();
            // The event is published only when both the monitor and its event service exist;
            // either way the warning has been logged and null is returned.
            if (transactionMonitor != null && transactionMonitor.getEventService() != null) {
                String eventSummary = decodedStrings[8];
                long currentTime = System.currentTimeMillis();
                HashMap<String, String> eventProps = new HashMap<String, String>();
                // The exception message, including any position or name it carries, is sent in the
                // event properties.
                eventProps.put(decodedStrings[6], ex.getMessage());
                transactionMonitor.getEventService().publishEvent(new AgentEventData(currentTime, NotificationSeverity.ERROR, EventType.AGENT_CONFIGURATION_ERROR, eventProps, eventSummary));
            }
            return null;
        }
    }

    private static void addLiteral(String text, List<JaxRsNamePart> parts) {
        // Skipping empty text means adjacent placeholders such as "{A}{B}" add no empty literal
        // between them.
        if (StringUtils.isNotEmpty(text)) {
            parts.add(new JaxRsLiteralPart(text));
        }
    }

    private static void addParameter(String name, String methodChain, List<JaxRsNamePart> parts) throws JaxRsConfigurationException {
        // The lookup is case-insensitive, but the part keeps the name as written, and
        // JaxRsNamePart compares kinds case-sensitively.
        if (knownTokens.contains(name.toLowerCase())) {
            parts.add(new JaxRsNamePart(name, methodChain));
        } else {
            Matcher matcher = paramPattern.matcher(name.toLowerCase());
            if (matcher.matches()) {
                // A group that parses to -1 is rejected, so "-1" from a failed parse can never
                // reach JaxRsNamePart as an index.
                int paramIdx = StringUtils.parseInt(matcher.group(1), -1);
                if (paramIdx == -1) {
                    throw new JaxRsConfigurationException(decodedStrings[12] + matcher.group(1), null);
                }
                // The part is stored under paramToken whatever case the placeholder used, with the
                // parsed index for the argument lookup.
                parts.add(new JaxRsNamePart(paramToken, methodChain, paramIdx));
                if (!RuntimeFlags.booleanGuard) {
                    return;
                }
            }
            // Reached for names that are neither known tokens nor matched by paramPattern, and
            // also after a matched argument when booleanGuard is true.
            throw new JaxRsConfigurationException(decodedStrings[10] + name + decodedStrings[11], null);
        }
    }

    /**
     * Returns the live map, not a copy, so later puts from servicePropertyChanged are seen by
     * holders of this reference.
     */
    public static Map<String, String> getSettings() {
        return settings;
    }

    /**
     * Only one-character inputs change: that character is XORed with 32 before unscramble runs.
     */
    private static char[] toScrambledChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            int first = 0;
            chars[first] = (char)(chars[first] ^ 32);
        }
        return chars;
    }

    // Decodes an obfuscated string literal with a rotating five-value XOR key.
    private static String unscramble(char[] chars) {
        // Key cycles through five values by index mod 5; index 6 gives 6 % 5 = 1 and uses 79.
        int length = chars.length;
        int i = 0;
        while (length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        return new String(chars).intern();
    }

    static {
        // Every entry up to index 12 is read by the methods above, so all thirteen must be set
        // before any of them run.
        String[] decoded = new String[13];
        decoded[0] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[1] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[2] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[3] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[4] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[5] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[6] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[7] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[8] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[9] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[10] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[11] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decoded[12] = JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars(""));
        decodedStrings = decoded;
        logger = Logger.getLogger(JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars("")));
        paramPattern = Pattern.compile(JaxRsNamingRules.unscramble(JaxRsNamingRules.toScrambledChars("")));
        // Five fixed parts alternate named tokens and literals, in the order segment, literal,
        // query, literal, cookie; the list is unmodifiable because it is shared by every reset to
        // defaults.
        defaultParts = Collections.unmodifiableList(Arrays.asList(new JaxRsNamePart(segmentToken), new JaxRsLiteralPart(""), new JaxRsNamePart(queryToken),
                new JaxRsLiteralPart(""), new JaxRsNamePart(cookieToken)));
        // Assigned before any listener exists, so getParts never returns null.
        activeParts = defaultParts;
        HashSet<String> tokens = new HashSet<String>();
        tokens.add(methodToken);
        tokens.add(pathToken);
        tokens.add(segmentToken);
        tokens.add(queryToken);
        tokens.add(headerToken);
        tokens.add(cookieToken);
        knownTokens = Collections.unmodifiableSet(tokens);
        settings = new ConcurrentHashMap<>();
        // Both settings keys are seeded here so the URI scheme lookup in JaxRsNamePart finds
        // values before any configuration arrives.
        JaxRsNamingRules.settings.put(decodedStrings[4], "");
        JaxRsNamingRules.settings.put(decodedStrings[1], URISegmentSchemeConverter.format(URISegmentScheme.FIRST_N_SEGMENTS));
    }
}
