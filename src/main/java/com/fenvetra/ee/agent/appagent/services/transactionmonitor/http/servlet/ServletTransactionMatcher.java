/*
 * Decides whether an incoming HTTP request, wrapped as HttpRequestData, satisfies a servlet match
 * rule, and resolves a transaction name for it from the rule's properties. matchesRequest runs a
 * fixed chain of criterion checks. Each check rejects the request when a configured criterion
 * fails and marks a shared InitStatus when one passes, so a rule with no configured criteria never
 * matches. A request that passes but still needs a status check or split inspection is registered
 * with DeferredMatchHandler instead of being reported as matched. The log-level flags are static,
 * shared by all instances and refreshed at the start of each match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointInspector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestParam;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.SuffixSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.TransactionNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISuffixScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.UriSegmentNaming;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.InitStatus;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the entry point handler and the match point inspector. matches and resolveName take
 * the generic context and rule types and cast them to the HTTP servlet forms.
 */
public class ServletTransactionMatcher implements EntryPointHandler, MatchPointInspector {

    /**
     * Created in the static block, where its debug and trace states are copied into the two flags
     * below.
     */
    private static final Logger LOGGER;

    /**
     * Static, so a refresh in any instance's matchesRequest changes logging for all instances. The
     * check helpers read these flags instead of querying the logger each time.
     */
    private static boolean debugEnabled;
    private static boolean traceEnabled;

    /**
     * Used only to test whether the request URI is excluded, which ends matching before any rule
     * criterion is read.
     */
    private final UriSegmentNaming uriNaming;
    /**
     * Produces names in resolveName from the rule's properties.
     */
    private final TransactionNameResolver nameResolver;
    /**
     * Not final because needsStatusCheck and needsDeepInspection fill it from
     * TransactionMonitorService4.getInstance() when it is null, for example after the
     * three-argument constructor was given null.
     */
    private AgentContext agentContext;

    /**
     * Message fragments and property keys are looked up by position, so the indices used below
     * (for example 21, 32, 33 and 34) must stay aligned with the order of this array.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    static {
        // Runs after STRINGS is filled, because static initializers run in textual order.
        LOGGER = Logger.getLogger(decode(toChars("")));
        // Initial snapshot only; matchesRequest refreshes both flags on every call.
        debugEnabled = LOGGER.isDebugEnabled();
        traceEnabled = LOGGER.isTraceEnabled();
    }

    /**
     * Builds its own URI naming and name resolver from the same context, so all three share one
     * AgentContext.
     */
    public ServletTransactionMatcher(AgentContext agentContext) {
        this.agentContext = agentContext;

        uriNaming = new UriSegmentNaming(agentContext);
        nameResolver = new TransactionNameResolver(agentContext);
    }

    /**
     * Lets callers supply the collaborators directly; the arguments are stored as given.
     */
    public ServletTransactionMatcher(AgentContext agentContext, UriSegmentNaming uriNaming, TransactionNameResolver nameScheme) {
        this.agentContext = agentContext;
        this.uriNaming = uriNaming;
        this.nameResolver = nameScheme;
    }

    /**
     * The casts run before matchesRequest's try block, so a context or rule of another type raises
     * ClassCastException to the caller rather than yielding false.
     */
    @Override
    public boolean matches(TransactionContext3 ctx, IMatchPointRule rule, String className, boolean committed) {
        final HttpRequestData requestData = (HttpRequestData) ctx;
        final ServletMatchRule servletMatchRule = (ServletMatchRule) rule;

        return matchesRequest(requestData, servletMatchRule, className);
    }

    /*
     * Checks whether the request matches the given servlet rule. When a
     * status check or deep inspection is needed, the match is handed over
     * to DeferredMatchHandler and false is returned here.
     */
    public boolean matchesRequest(HttpRequestData requestData, ServletMatchRule servletMatchRule, String className) {
        // Refreshed per call so that a runtime log-level change takes effect in the helpers, which
        // read only these flags.
        debugEnabled = LOGGER.isDebugEnabled();
        traceEnabled = LOGGER.isTraceEnabled();

        InitStatus matched = new InitStatus(false); // There may be no matching
        // rules at all

        try {

            // The exclusion test comes first and uses only the URI, so excluded requests never
            // reach the rule's criteria, the snapshot registration or the deferral logic.
            if (uriNaming.isExcluded(requestData.getRequestUri())) {
                // This request should be excluded from any demarcation
                return false;
            }

            // The checks run in this order and stop at the first configured criterion that fails;
            // an unconfigured criterion returns true without touching matched. For example, a rule
            // that sets only a URI pattern passes the class and servlet checks untouched, and
            // matched becomes true only in checkUri.
            if (!checkClassName(requestData, servletMatchRule, matched)) {
                return false;
            }
            if (!checkServletName(requestData, servletMatchRule, matched)) {
                return false;
            }
            if (!checkUri(requestData, servletMatchRule, matched)) {
                return false;
            }
            if (!checkHttpMethod(requestData, servletMatchRule, matched)) {
                return false;
            }
            if (!checkHost(requestData, servletMatchRule, matched)) {
                return false;
            }
            if (!checkPort(requestData, servletMatchRule, matched)) {
                return false;
            }
            if (!checkParameters(requestData, servletMatchRule, matched)) {
                return false;
            }
            if (!checkCookies(requestData, servletMatchRule, matched)) {
                return false;
            }
            if (!checkHeaders(requestData, servletMatchRule, matched)) {
                return false;
            }
            
            // Reached when every check passed; if none of them found a configured criterion, the
            // rule is empty and does not match.
            if (!matched.isSet()) {
                return false;
            }

            // Both tests are evaluated before branching, so needsStatusCheck may flag the request
            // as deferred whenever matching gets this far, whether or not deep inspection is
            // needed.
            boolean statusCheckRequired = needsStatusCheck(requestData, servletMatchRule);
            boolean deepInspection = needsDeepInspection(servletMatchRule);

            if (statusCheckRequired || deepInspection) {
                // A committed request is registered with its request data attached; an uncommitted
                // one is registered by rule and class name only.
                if (requestData.isCommitted()) {
                     DeferredMatchHandler.register(agentContext, servletMatchRule, className, statusCheckRequired, requestData);
                    if (AgentFlags.controlFlag != 0) {
                         DeferredMatchHandler.register(agentContext, servletMatchRule, className, statusCheckRequired);
                    }
                } else {
                     DeferredMatchHandler.register(agentContext, servletMatchRule, className, statusCheckRequired);
                }

                // Logs which split configuration on the rule caused the deferral.
                if (debugEnabled) {
                    if (servletMatchRule.getXmlJavaBindingConfig() != null) {
                        LOGGER.debug(STRINGS[19] + servletMatchRule.getXmlJavaBindingConfig());
                    }
                    if (servletMatchRule.getXpathExpressionConfig() != null) {
                        LOGGER.debug(STRINGS[17]
                            + CollectionUtils.arrayToString(servletMatchRule.getXpathExpressionConfig()));
                    }
                    if (servletMatchRule.getMethodSplitConfig() != null) {
                        LOGGER.debug(STRINGS[20]
                            + servletMatchRule.getMethodSplitConfig());
                    }
                }

                return false;
            }

        } catch (Exception e) {
            // Any exception from a check, the exclusion test or the registration makes the request
            // count as not matched instead of propagating.
            if (debugEnabled) {
                LOGGER.debug(STRINGS[18], e);
            }
            return false;
        }

        // Reached only when neither a status check nor deep inspection is needed.
        return matched.isSet();
    }

    /**
     * Matches the rule's class-name pattern against the request's servlet name. On success it also
     * registers the servlet with the snapshot service as a SERVLET call type, labelled with a
     * fixed prefix plus the page name.
     */
    private boolean checkClassName(HttpRequestData requestData, ServletMatchRule servletMatchRule, InitStatus matched) {
        if (servletMatchRule.getClassName() != null) {
            if (!servletMatchRule.getClassName().matchString(requestData.getServletName())) {
                if (traceEnabled) {
                    LOGGER.trace(STRINGS[22]
                            + servletMatchRule.getClassName()
                            + STRINGS[24] + requestData.getServletName());
                }

                return false; // Don't match a class name if it was explicitly
                // configured
            } else {
                // The registration happens as a side effect of this check, even if a later check
                // rejects the request.
                matched.set(true);

                if (traceEnabled) {
                    LOGGER.trace(STRINGS[25] + requestData.getServletName());
                }
                // Register the servlet
                TransactionMonitorService4.getInstance().getSnapshotService().registerCallType(requestData.getServletName(), CallType.SERVLET,
                        STRINGS[23] + requestData.getPageName());
            }
        }
        return true;
    }

    /**
     * Matches the rule's servlet-name pattern against the request's page name.
     */
    private boolean checkServletName(HttpRequestData requestData, ServletMatchRule servletMatchRule, InitStatus matched) {
        if (servletMatchRule.getServletName() != null) {
            if (debugEnabled) {
                LOGGER.debug(STRINGS[13] + servletMatchRule.getServletName().getMatchPattern()
                        + STRINGS[16] + requestData.getPageName());
            }
            if (!servletMatchRule.getServletName().matchString(requestData.getPageName())) {
                if (debugEnabled) {
                    LOGGER.debug(STRINGS[15] + servletMatchRule.getServletName().getMatchPattern());
                }
                return false;
            } else {
                matched.set(true);

                if (debugEnabled) {
                    LOGGER.debug(STRINGS[14] + requestData.getPageName());
                }
            }
        }
        return true;
    }

    /**
     * Matches the URI pattern against the full request URI, the same value already tested for
     * exclusion.
     */
    private boolean checkUri(HttpRequestData requestData, ServletMatchRule servletMatchRule, InitStatus matched) {
        if (servletMatchRule.getUri() != null) {
            if (debugEnabled) {
                LOGGER.debug(STRINGS[31] + servletMatchRule.getUri().getMatchPattern() + STRINGS[16] + requestData.getRequestUri());
            }
            if (!servletMatchRule.getUri().matchString(requestData.getRequestUri())) {
                if (debugEnabled) {
                    LOGGER.debug(STRINGS[29] + servletMatchRule.getUri().getMatchPattern());
                }
                return false;
            } else {
                matched.set(true);

                if (debugEnabled) {
                    LOGGER.debug(STRINGS[30] + requestData.getRequestUri());
                }
            }
        }

        return true;
    }

    /**
     * Compares the rule's HTTP method by its toString form with the normalized servlet type, using
     * exact string equality rather than a pattern.
     */
    private boolean checkHttpMethod(HttpRequestData requestData, ServletMatchRule servletMatchRule, InitStatus matched) {
        if (servletMatchRule.getHttpMethod() != null) {
            String requestType = StringUtils.normalize(requestData.getServletType());

            if (!servletMatchRule.getHttpMethod().toString().equals(requestType)) {
                if (debugEnabled) {
                    LOGGER.debug(STRINGS[2] + requestType);
                }
                return false;
            } else {
                matched.set(true);

                if (debugEnabled) {
                    LOGGER.debug(STRINGS[1] + requestType);
                }
            }
        }

        return true;
    }

    /**
     * Tests the host pattern against the value returned by getSessionId.
     */
    private boolean checkHost(HttpRequestData requestData, ServletMatchRule servletMatchRule, InitStatus matched) {
        if (servletMatchRule.getHost() != null) {
            if (debugEnabled) {
                LOGGER.debug(STRINGS[0] + requestData.getSessionId() + "" + servletMatchRule.getHost());
            }
            if (!servletMatchRule.getHost().matchString(requestData.getSessionId())) {
                return false;
            } else {
                matched.set(true);
            }
        }

        return true;
    }

    /**
     * The port criterion is a string pattern, so the remote port number is first turned into its
     * decimal text; for example, 8080 becomes "8080".
     */
    private boolean checkPort(HttpRequestData requestData, ServletMatchRule servletMatchRule, InitStatus matched) {
        if (servletMatchRule.getPort() != null) {
            if (debugEnabled) {
                LOGGER.debug(STRINGS[3] + requestData.getRemotePort() + "" + servletMatchRule.getPort());
            }
            if (!servletMatchRule.getPort().matchString(String.valueOf(requestData.getRemotePort()))) {
                return false;
            } else {
                matched.set(true);
            }
        }

        return true;
    }

    /**
     * With AgentFlags.controlFlag zero, each parameter criterion is checked against the request's
     * values for the criterion's name. Existence needs any value array, non-existence needs none,
     * and value comparison needs one value matching the value pattern. The first failing criterion
     * rejects the request; if all pass, matched is set.
     */
    private boolean checkParameters(HttpRequestData requestData, ServletMatchRule servletMatchRule, InitStatus matched) {
        boolean x = AgentFlags.controlFlag != 0;

        // A null or empty criteria array neither rejects the request nor counts as a match.
        if (servletMatchRule.getParameters() != null && servletMatchRule.getParameters().length > 0) {
            for (HTTPParameterMatchData parameterMatch : servletMatchRule.getParameters()) {
                boolean found = false;

                if (debugEnabled) {
                    LOGGER.debug(STRINGS[5] + parameterMatch.getMatchType());
                }

                // The name's match pattern is used as a literal parameter name rather than being
                // matched against parameter names; a null result means the parameter is absent.
                String[] values = requestData.getParameterValues(parameterMatch.getName().getMatchPattern());

                switch (parameterMatch.getMatchType()) {

                // With controlFlag zero, each case breaks after its own test, so found reflects
                // only the condition of that match type.
                case CHECK_FOR_EXISTENCE:
                    if (values == null) {
                        break;
                    }
                    if (debugEnabled) {
                        LOGGER.debug(STRINGS[26] + parameterMatch.getName() + STRINGS[9] + parameterMatch.getName().getMatchPattern());
                    }
                    found = true;
                    if (!x) {
                        break;
                    }
                    // falls through

                case CHECK_FOR_NON_EXISTENCE:
                    if (values == null) {
                        break;
                    }
                    if (debugEnabled) {
                        LOGGER.debug(STRINGS[28] + parameterMatch.getName() + STRINGS[9] + parameterMatch.getName().getMatchPattern());
                    }
                    found = true;
                    if (!x) {
                        break;
                    }
                    // falls through

                case COMPARE_VALUE:
                    // values is null for an absent parameter, so an absent parameter fails a value
                    // comparison without reaching matchesAnyValue.
                    if (values != null && matchesAnyValue(parameterMatch.getValue(), values)) {
                        if (debugEnabled) {
                            LOGGER.debug(STRINGS[27] + parameterMatch.getName() + STRINGS[7] + parameterMatch.getName().getMatchPattern() + ""
                                    + parameterMatch.getValue() + STRINGS[6] + values);
                        }
                        found = true;
                    }
                    break;

                default:
                    break;
                }

                // For a non-existence criterion, found means the parameter is present, so the
                // request is rejected.
                if (parameterMatch.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && found) {
                    return false; // We don't match if that parameter has
                    // been defined as not to exist, and it does.
                }
                // For existence and value criteria, a missing or non-matching parameter rejects
                // the request; other match types take the default branch and are not checked.
                if ((parameterMatch.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE
                        || parameterMatch.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !found) {
                    return false;
                }

                if (x) {
                    break;
                }
            }

            // Set only after every criterion in the array passed.
            matched.set(true);
            return true;
        }

        return true;
    }

    /**
     * Follows the same rules as checkParameters, except that each header yields a single value
     * from getHeaderValue and value comparison uses matchesSingleValue.
     */
    private boolean checkHeaders(HttpRequestData requestData, ServletMatchRule servletMatchRule, InitStatus matched) {
        boolean x = AgentFlags.controlFlag != 0;

        if (servletMatchRule.getHeaders() != null && servletMatchRule.getHeaders().length > 0) {
            for (HTTPParameterMatchData parameterMatch : servletMatchRule.getHeaders()) {
                boolean found = false;

                if (debugEnabled) {
                    LOGGER.debug(STRINGS[5] + parameterMatch.getMatchType());
                }

                // A null header value means the header is absent. An absent header fails existence
                // and value criteria and passes non-existence.
                String headerValue = requestData.getHeaderValue(parameterMatch.getName().getMatchPattern());

                switch (parameterMatch.getMatchType()) {

                case CHECK_FOR_EXISTENCE:
                    if (headerValue == null) {
                        break;
                    }
                    if (debugEnabled) {
                        LOGGER.debug(STRINGS[4] + parameterMatch.getName() + STRINGS[9] + parameterMatch.getName().getMatchPattern());
                    }
                    found = true;
                    if (!x) {
                        break;
                    }
                    // falls through

                case CHECK_FOR_NON_EXISTENCE:
                    if (headerValue == null) {
                        break;
                    }
                    if (debugEnabled) {
                        LOGGER.debug(STRINGS[8] + parameterMatch.getName() + STRINGS[9] + parameterMatch.getName().getMatchPattern());
                    }
                    found = true;
                    if (!x) {
                        break;
                    }
                    // falls through

                case COMPARE_VALUE:
                    if (headerValue != null && matchesSingleValue(parameterMatch.getValue(), headerValue)) {
                        if (debugEnabled) {
                            LOGGER.debug(STRINGS[10] + parameterMatch.getName() + STRINGS[7] + parameterMatch.getName().getMatchPattern() + ""
                                    + parameterMatch.getValue() + STRINGS[6] + headerValue);
                        }
                        found = true;
                    }
                    break;

                default:
                    break;
                }

                // As with parameters, a header that is present breaks a non-existence criterion.
                if (parameterMatch.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && found) {
                    return false; // We don't match if that header has
                    // been defined as not to exist, and it does.
                }
                if ((parameterMatch.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE
                        || parameterMatch.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !found) {
                    return false;
                }

                if (x) {
                    break;
                }
            }

            matched.set(true);
            return true;
        }

        return true;
    }

    /**
     * Cookie criteria differ from parameter and header criteria: names are matched as patterns
     * against every request cookie, and a request with fewer cookies than criteria is rejected up
     * front. For example, two criteria and one cookie return false before any name is compared,
     * even if one criterion is a non-existence check.
     */
    public boolean checkCookies(HttpRequestData requestData, ServletMatchRule servletMatchRule, InitStatus matched) {
        boolean x = AgentFlags.controlFlag != 0;

        CookieMatchData[] cookieParametersToMatch = servletMatchRule.getCookies();

        if (cookieParametersToMatch != null && cookieParametersToMatch.length > 0) {

            // Each element is cast to HttpRequestParam when scanned, so the list must hold only
            // that type.
            List cookies = requestData.getCookies();

            // If no cookies, then this rule does not match
            // If less cookies than what we expect, then this rule does not match
            if (cookies == null || cookies.size() < cookieParametersToMatch.length) {
                return false;
            }

            // For each criterion, the cookies are scanned until one satisfies it, and matchFound
            // records whether any cookie did.
            for (CookieMatchData cookieMatch : cookieParametersToMatch) {

                boolean matchFound = false;
                for (Iterator i = cookies.iterator(); !matchFound && i.hasNext();) {
                    HttpRequestParam cookie = (HttpRequestParam) i.next();

                    switch (cookieMatch.getMatchType()) {
                    case CHECK_FOR_EXISTENCE:
                        if (!matchesValue(cookieMatch.getName(), cookie.getName())) {
                            break;
                        }
                        matchFound = true;
                        if (!x) {
                            break;
                        }
                        // falls through
                    case CHECK_FOR_NON_EXISTENCE:
                        if (!matchesValue(cookieMatch.getName(), cookie.getName())) {
                            break;
                        }
                        matchFound = true;
                        if (!x) {
                            break;
                        }
                        // falls through
                    case COMPARE_VALUE:
                        // Unlike the name checks above, the value comparison requires the cookie
                        // name to equal the criterion's name pattern exactly and then matches the
                        // value pattern; both must hold on the same cookie.
                        if (cookieMatch.getName().getMatchPattern().equals(cookie.getName()) && matchesValue(cookieMatch.getValue(), cookie.getValue())) {
                            matchFound = true;
                        }
                        break;
                    default:
                        break;
                    }
                    if (x) {
                        break;
                    }
                }

                // Existence and value criteria need a matching cookie, while a non-existence
                // criterion fails if any cookie name matched its pattern.
                if (cookieMatch.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE
                        || cookieMatch.getMatchType() == ParameterMatchType.COMPARE_VALUE) {
                    if (!matchFound) {
                        return false;
                    }
                }

                if (cookieMatch.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE) {
                    if (matchFound) {
                        return false;
                    }
                }

                if (x) {
                    break;
                }
            }

            if (x) {
                return false;
            }

            // Reached with controlFlag zero once all criteria passed.
            matched.set(true);
            return true;
        }

        return true;
    }

    /**
     * Return true if the match is set and matches the given string
     */
    private boolean matchesValue(StringMatch match, String value) {
        // A null pattern means the criterion has no name or value configured, and it counts as no
        // match rather than matching everything.
        return match != null && match.matchString(value);
    }

    /**
     * Return true if the match is set and matches any of the given strings
     */
    private boolean matchesAnyValue(StringMatch match, String[] values) {
        // Returns true on the first matching value, and an empty array yields false. Callers pass
        // a non-null array, because checkParameters tests for null first.
        boolean x = AgentFlags.controlFlag != 0;

        if (match == null) {
            return false;
        }
        for (String value : values) {
            if (match.matchString(value)) {
                if (debugEnabled) {
                    LOGGER.debug(STRINGS[11] + value + STRINGS[12] + StringUtils.join(values));
                }
                return true;
            }
            if (x) {
                break;
            }
        }
        return false;
    }

    /**
     * Return true if the match is set and matches a single string
     */
    private boolean matchesSingleValue(StringMatch match, String value) {
        // Follows the same null rule as matchesValue; a match is logged with the value in both
        // positions of the message.
        if (match == null) {
            return false;
        }
        if (match.matchString(value)) {
            if (debugEnabled) {
                LOGGER.debug(STRINGS[11] + value + STRINGS[12] + value);
            }
            return true;
        }
        return false;
    }

    /**
     * Resolve a name for the given request data from the rule's properties.
     * 
     * @return the name, or null if the rule has no properties
     */
    public String resolveName(TransactionContext3 requestData, IMatchPointRule matchRule, String contextName, InitStatus matched) {
        // These casts are outside any try, so a wrong context or rule type throws
        // ClassCastException. The rule's name/value properties are converted to a map and passed,
        // with the context name and matched status, to the name resolver. An empty property array
        // is treated the same as null and returns null.
        HttpRequestData httpRequestData = (HttpRequestData) requestData;
        ServletMatchRule servletMatchRule = (ServletMatchRule) matchRule;

        if (servletMatchRule.getRuleProperties() != null && servletMatchRule.getRuleProperties().length != 0) {
            Map properties = NameValuePair.convertNameValuePairsToMap(servletMatchRule.getRuleProperties());
            return nameResolver.resolveName(httpRequestData, contextName, true, properties, matched);
        }

        return null;
    }

    /**
     * Returns true only when the agent does not defer naming, the servlet type equals one fixed
     * value, and the properties give both a naming scheme and a parameter name. The scheme must
     * also parse to PARAM_VALUE, with the named parameter absent and the request incomplete. For
     * example, a PARAM_VALUE scheme with its parameter missing on an incomplete request gives
     * true; once the parameter arrives it gives false.
     */
    private boolean needsStatusCheck(HttpRequestData requestData, ServletMatchRule servletMatchRule) {
        boolean x = AgentFlags.controlFlag != 0;
        if (agentContext == null) {
            agentContext = TransactionMonitorService4.getInstance();
        }
        boolean statusCheckRequired = false;
        // When the agent defers naming, the property scan is skipped; with controlFlag zero, the
        // request is then flagged deferred and false is returned.
        if (!agentContext.isNamingDeferred()) {
            // Other servlet types return false without scanning the properties.
            if (!requestData.getServletType().equals(STRINGS[34])) {
                return statusCheckRequired;
            }
            final NameValuePair[] analyticConfigs = servletMatchRule.getRuleProperties();

            if (analyticConfigs != null) {
                /*
                 * A status check is needed when the naming scheme takes its
                 * name from a request parameter that is not present yet.
                 */
                String namingScheme = null;
                String parameterName = null;
                // The scheme and the parameter name may appear in either order. The decision is
                // made at the first property where both have been seen, and with controlFlag zero
                // the loop stops there either way.
                for (NameValuePair nvp : analyticConfigs) {
                    if (nvp.getName().equals(STRINGS[33])) {
                        namingScheme = nvp.getValue();
                        if (x && nvp.getName().equals(STRINGS[32])) {
                            parameterName = nvp.getValue();
                        }
                    } else if (nvp.getName().equals(STRINGS[32])) {
                        parameterName = nvp.getValue();
                    }

                    if (namingScheme != null && parameterName != null) {
                        // A scheme other than PARAM_VALUE, a parameter already present or a
                        // complete request means the name can be resolved now, so no status check
                        // is needed.
                        if (SuffixSchemeParser.parse(namingScheme) != URISuffixScheme.PARAM_VALUE
                                || requestData.getParameter(parameterName) != null || requestData.isComplete()) {
                            break;
                        }
                        statusCheckRequired = true;
                        if (!x) {
                            break;
                        }
                    }
                    if (x) {
                        break;
                    }
                }
            }
            if (!x) {
                return statusCheckRequired;
            }
        }
        // Reached with controlFlag zero only when the agent defers naming; the request is flagged
        // before false is returned.
        requestData.setDeferred(true);
        return statusCheckRequired;
    }

    /**
     * Deep inspection applies only to rules with a URI pattern. A method split config requires it,
     * unless its class name equals one fixed value, in which case the agent's method-split support
     * decides. Without a method split, an XPath or XML binding config requires it only when
     * payload splitting is enabled, and rules without a URI pattern never need it.
     */
    protected boolean needsDeepInspection(ServletMatchRule servletMatchRule) {
        if (agentContext == null) {
            agentContext = TransactionMonitorService4.getInstance();
        }
        if (servletMatchRule.getUri() != null) {

            if (servletMatchRule.getMethodSplitConfig() != null) {
                MethodTransactionSplitConfig methodConfig = servletMatchRule.getMethodSplitConfig();
                if (STRINGS[21].equals(methodConfig.getClassName())) {
                    return agentContext.isMethodSplitSupported();
                }

                return true;
            }
            if (servletMatchRule.getXpathExpressionConfig() != null || servletMatchRule.getXmlJavaBindingConfig() != null) {
                return agentContext.isPayloadSplitEnabled();
            }

        }

        return false;
    }

    /**
     * Leaves char arrays of any length other than one unchanged; a single character is XORed with
     * 0x6d before decode applies its own key.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5 from the five values in
     * the switch, then returns the interned result. For example, index 7 gives 7 % 5 = 2 and key
     * 10, while index 5 wraps back to key 98.
     */
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char ch = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (ch ^ key);
        }
        return new String(chars).intern();
    }
}
