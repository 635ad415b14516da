/*
 * Reads exit-call rules from a DOM element. Each child element with one configured tag becomes an
 * ExitCallRule, built from the type and name attributes of a nested match element plus two child
 * texts. Each rule is logged as it is read. A child that fails to parse is logged as a warning and
 * skipped, so one bad entry does not stop the rest. The list keeps document order and is empty
 * when no child matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeResolver;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class ExitCallXmlParser implements ExitCallRuleSource
{
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare(""))};

    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    public static List<ExitCallRule> parseRules(Element element)
    {
        boolean flag = AgentFlags.secondaryFlag;
        List<ExitCallRule> exitCallRules = new ArrayList<ExitCallRule>();
        for (Element exitCallElem : (List<Element>) XmlUtil.getChildElements(element, STRINGS[10]))
        {
            try
            {
                // The same attribute key is read from the exit-call element and from its match
                // element, giving the exit call's name and the match name.
                String exitCallName = exitCallElem.getAttribute(STRINGS[8]);
                // If this returns null because the match child is missing, the next line throws
                // and the catch below drops only this entry.
                Element matchElem = XmlUtil.getChildElement(exitCallElem, STRINGS[0]);
                // Any exception from POJOMatchTypeResolver.fromString on an unknown type string is
                // caught below, so that rule is left out of the result.
                POJOMatchType matchType = POJOMatchTypeResolver.fromString(matchElem.getAttribute(STRINGS[6]));
                String matchName = matchElem.getAttribute(STRINGS[8]);
                String matchValue = XmlUtil.getChildText((Node) exitCallElem, STRINGS[2]);
                String property = XmlUtil.getChildText((Node) exitCallElem, STRINGS[7]);
                // exitCallName appears only in this log line; the rule built below keeps
                // matchName, not the exit call's own name.
                logger.info(STRINGS[3] + exitCallName
                        + STRINGS[5]
                        + matchType + STRINGS[4] + matchName + "" + STRINGS[11]
                        + matchValue + STRINGS[9] + property + "");
                // property goes last; a non-blank value makes ExitCallRule.isAsync return true for
                // this rule.
                exitCallRules.add(new ExitCallRule(matchType, matchName, matchValue, property));
            }
            catch (Exception e)
            {
                // Catching Exception covers missing children, bad attributes and resolver errors
                // alike; the warning carries the stack trace, and the loop goes on to the next
                // child.
                logger.warn(STRINGS[1], e);
            }
            if (flag)
            {
                break;
            }
        }

        return exitCallRules;
    }

    // First step of decoding an obfuscated string constant.
    private static char[] prepare(String s) {
        // Only a one-char input has its single char XORed here; any other length goes to decode
        // unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x47;
        }
        return chars;
    }

    // Second step of decoding an obfuscated string constant.
    private static String decode(char[] chars)
    {
        // XORs each char in place with a key that repeats every five positions, for example
        // position 9 takes the default-branch key, then interns the result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
