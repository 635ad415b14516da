/*
 * Builds the protobuf form of an entry point's match configuration. convertTransactionConfig walks
 * the custom definitions and passes each servlet or Node.js web rule to its converter, which fills
 * a fresh condition builder. The package-level helpers serve those converters: they turn HTTP
 * methods, parameters, headers and cookies into key/value matches on an HTTP match rule builder.
 * Both sides of each match go through StringMatchConverter.
 */
package com.appdynamics.agent;

import appdynamics.pb.PHPAgentProtobufs;
import appdynamics.pb.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.nodeJS.web.NodeJSWebMatchRule;

/**
 * Converts the fields of transaction match rules, and a whole match point configuration, to protobuf.
 */
public final class RuleFieldConverter {
    private RuleFieldConverter() {
    }

    /** The entry point's configuration with its custom rules; rules of kinds without a converter are left out. */
    public static void convertTransactionConfig(PHPAgentProtobufs.TransactionConfig.Builder builder,
            com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig config) {
        // The enabled flag is copied first. The custom match list starts empty and grows only with
        // the rules that get converted.
        TransactionMatchPointConfig.MatchPointConfig.Builder matchPoint = TransactionMatchPointConfig.MatchPointConfig.newBuilder()
                .setEnabled(config.isEnabled());
        for (CustomMatchPointDefinition definition : config.getCustomMatchPointDefinitionsAsArrayList()) {
            // Each definition gets a new condition builder, so one rule's fields never carry over
            // into the next.
            TransactionMatchPointConfig.EntryPointMatchCondition.Builder condition =
                    TransactionMatchPointConfig.EntryPointMatchCondition.newBuilder();
            IMatchPointRule rule = definition.getMatchPointRule();
            if (rule instanceof ServletMatchRule) {
                ServletMatchRuleConverter.instance.populate(condition, (ServletMatchRule) rule);
            } else if (rule instanceof NodeJSWebMatchRule) {
                NodeJSWebRuleConverter.instance.populate(condition, (NodeJSWebMatchRule) rule);
            } else {
                // Because of this skip the definition's name is not added either. A rule of any
                // other type, or a null rule (instanceof is false for null), leaves nothing in the
                // output.
                continue;
            }
            // Custom matches are appended in the same order as the definition list.
            matchPoint.addCustomMatches(TransactionMatchPointConfig.MatchPointConfig.CustomMatch.newBuilder()
                    .setName(definition.getName()).setCondition(condition));
        }
        // The builder overload of a generated setter builds the message at this point, so later
        // changes to matchPoint would not reach the config.
        builder.setMatchPointConfig(matchPoint);
    }

    /**
     * Maps by constant name. A null input stays null, and a value whose toString is "POST" becomes
     * the HTTPMethod constant named POST. A string with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    static TransactionMatchPointConfig.HTTPMethod toHttpMethod(Object method) {
        return method == null ? null : TransactionMatchPointConfig.HTTPMethod.valueOf(method.toString());
    }

    static void addParameters(TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule.Builder rule,
                              HTTPParameterMatchData[] parameters) {
        for (HTTPParameterMatchData parameter : parameters) {
            // The parameters array must be non-null, and an empty array adds nothing. Each name is
            // cast to StringMatch, and a null name or value is left unset by keyValue.
            rule.addParams(keyValue((StringMatch) parameter.getName(), parameter.getValue()));
        }
    }

    static void addHeaders(TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule.Builder rule,
                           HTTPParameterMatchData[] headers) {
        for (HTTPParameterMatchData header : headers) {
            // Same rules as addParameters, but the entries go to the header list.
            rule.addHeaders(keyValue((StringMatch) header.getName(), header.getValue()));
        }
    }

    static void addCookies(TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule.Builder rule,
                           CookieMatchData[] cookies) {
        for (CookieMatchData cookie : cookies) {
            // Both the cookie name and the cookie value are cast to StringMatch here. Whichever
            // one is null stays unset in the key/value match.
            rule.addCookies(keyValue((StringMatch) cookie.getName(), (StringMatch) cookie.getValue()));
        }
    }

    /**
     * Either side may be null and is then left unset. For example, a key k with a null value gives
     * a match that carries only the converted k.
     */
    private static TransactionMatchPointConfig.KeyValueMatch.Builder keyValue(StringMatch key, StringMatch value) {
        TransactionMatchPointConfig.KeyValueMatch.Builder match = TransactionMatchPointConfig.KeyValueMatch.newBuilder();
        if (key != null) {
            match.setKey(StringMatchConverter.convert(key));
        }
        if (value != null) {
            match.setValue(StringMatchConverter.convert(value));
        }
        return match;
    }
}
