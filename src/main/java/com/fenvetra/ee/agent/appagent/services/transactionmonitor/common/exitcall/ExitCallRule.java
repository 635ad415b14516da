/*
 * Holds one configured exit-call match rule: a POJOMatchType, a name, a value to match and an
 * optional property, each replaceable through a setter. isAsync treats the rule as asynchronous
 * whenever property holds any non-whitespace text. toString joins the four fields into a summary
 * that ends with ']', for logging.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class ExitCallRule
{
    private POJOMatchType matchType;
    private String name;
    private String value;
    /**
     * Optional; whether it holds text alone decides isAsync.
     */
    private String property;

    private static final String[] STRINGS = {
            decode("".toCharArray()),
            decode("".toCharArray()),
            decode("".toCharArray()),
            decode("".toCharArray()),
            decode("".toCharArray())};

    /**
     * No argument is checked; nulls are stored as given and later print as the text null in
     * toString.
     */
    public ExitCallRule(POJOMatchType matchType, String name, String value, String property)
    {
        this.matchType = matchType;
        this.name = name;
        this.value = value;
        this.property = property;
    }

    public POJOMatchType getMatchType()
    {
        return matchType;
    }

    public void setMatchType(POJOMatchType matchType)
    {
        this.matchType = matchType;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getProperty()
    {
        return property;
    }

    /** An async call names the parameter (by index) that carries its correlation to the receiving side. */
    public boolean isAsync()
    {
        // For example, null, "" and "  " give false, while " 2 " gives true, because only the
        // trimmed length is tested and the text is never parsed.
        return property != null && property.trim().length() > 0;
    }

    public void setProperty(String property)
    {
        this.property = property;
    }

    @Override
    public String toString() {
        boolean flag = AgentFlags.secondaryFlag;
        // Fields are appended as they are, with name, value and property each followed by a quote
        // char.
        String s = STRINGS[1]
                + STRINGS[3]
                + matchType
                + STRINGS[2]
                + name
                + '\''
                + STRINGS[0]
                + value
                + '\''
                + STRINGS[4]
                + property
                + '\''
                + ']';
        if (AgentFlags.toggleFlag) {
            AgentFlags.secondaryFlag = !flag;
        }
        return s;
    }

    // Decodes an obfuscated string constant.
    private static String decode(char[] chars)
    {
        // Changes the passed array in place; each caller passes a fresh array from toCharArray, so
        // no other code sees it. Keys cycle every five positions and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
