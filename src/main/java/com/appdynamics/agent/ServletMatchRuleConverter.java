/*
 * Fills the HTTP part of an entry-point match condition from a servlet rule. The method, URI,
 * parameters, headers, host, port, cookies and rule properties are each copied only when present.
 * Field conversion is handed to RuleFieldConverter, StringMatchConverter and
 * NameValuePairConverter. After filling, the converter may rewrite the static AgentFlags.stateC,
 * which both this converter and NodeJSWebRuleConverter read at the start of each call, so one call
 * can change how the next one handles properties.
 */
package com.appdynamics.agent;

import appdynamics.pb.Common;
import appdynamics.pb.TransactionMatchPointConfig;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

final class ServletMatchRuleConverter
        extends MatchRuleConverter<ServletMatchRule>
{

    private ServletMatchRuleConverter()
    {
        super();
    }

    /**
     * Works on the builder from getHttpBuilder, so the condition is changed in place; absent parts
     * leave their fields untouched.
     */
    @Override
    void populate(TransactionMatchPointConfig.EntryPointMatchCondition.Builder entryPointMatchCondition, ServletMatchRule match)
    {
        // stateC is captured before any work, so the loop and the final assignment both use the
        // value seen on entry.
        boolean flag = AgentFlags.stateC;
        TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule.Builder httpMatchRuleBuilder = entryPointMatchCondition.getHttpBuilder();
        TransactionMatchPointConfig.HTTPMethod method = RuleFieldConverter.toHttpMethod(match.getHttpMethod());
        if(method != null)
            httpMatchRuleBuilder.setMethod(method);
        // Only a null converted result is skipped; host and port are instead tested before
        // conversion.
        Common.StringMatchCondition.Builder uriCondition = StringMatchConverter.convert(match.getUri());
        if(uriCondition != null)
            httpMatchRuleBuilder.setUri(uriCondition);
        HTTPParameterMatchData parameter[] = match.getParameters();
        // Both null and zero-length arrays skip the helper call.
        if(parameter != null&& parameter.length > 0)
            RuleFieldConverter.addParameters(httpMatchRuleBuilder, parameter);
        HTTPParameterMatchData headers[] = match.getHeaders();
        if(headers != null&& headers.length > 0)
            RuleFieldConverter.addHeaders(httpMatchRuleBuilder, headers);
        StringMatch stringMatch = match.getHost();
        if(stringMatch != null)
            httpMatchRuleBuilder.setHost(StringMatchConverter.convert(stringMatch));
        StringMatch portMatch = match.getPort();
        if(portMatch != null)
            httpMatchRuleBuilder.setPort(StringMatchConverter.convert(portMatch));
        CookieMatchData cookies[] = match.getCookies();
        if(cookies != null&& cookies.length > 0)
            RuleFieldConverter.addCookies(httpMatchRuleBuilder, cookies);
        // A null array adds no properties, but the stateA check below still runs.
        if(match.getRuleProperties() != null){
            NameValuePair properties[] = match.getRuleProperties();
            int count = properties.length;
            for(int index = 0; index < count; index++)
            {
                NameValuePair property = properties[index];
                // Each property adds a fresh repeated entry. Example: two properties with flag
                // false give two entries, and with flag true only the first.
                NameValuePairConverter.populate(httpMatchRuleBuilder.addPropertiesBuilder(), property);
                // a set state flag stops after the first property
                if(flag)
                    break;
            }

        }
        // Runs whether or not any properties were present. When stateA is set, stateC ends up as
        // the opposite of its value on entry. Example: stateC true and stateA true on entry add
        // one property and leave stateC false for the next call of either converter.
        if(AgentFlags.stateA)
            AgentFlags.stateC = !flag;
    }

    /**
     * Created once at class load and shared.
     */
    static ServletMatchRuleConverter instance = new ServletMatchRuleConverter();

}
