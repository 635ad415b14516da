/*
 * Pairs a JMS destination name with a StringMatch rule. Matching delegates entirely to the rule,
 * while equality and hashing look only at the stored name, so two matchers with the same name but
 * different rules are equal and collide in hashed collections.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class JmsDestinationMatcher
{
	private String destinationName;
	/**
	 * Stays ALWAYS_MATCH until setMatchType is called.
	 */
	private StringMatch matchType = StringMatch.ALWAYS_MATCH;
	private static final String[] strings;

	static
	{
		strings = new String[3];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
	}

    public JmsDestinationMatcher(String destinationName)
    {
        this.destinationName = destinationName;
    }

    public String getDestinationName()
    {
        return destinationName;
    }

    public void setMatchType(StringMatch matchType)
    {
        this.matchType = matchType;
    }

	public boolean matches(String destinationName)
	{
		// The argument is handed to the match rule; it is never compared with the stored
		// destinationName field.
		return matchType.matchString(destinationName);
	}

	@Override
	public String toString()
	{
		// loopFlag is read once; when it is nonzero, building the string also flips the shared
		// AgentFlags.toggle, so toString changes global state.
		final int flag = AgentFlags.loopFlag;
		final StringBuilder sb = new StringBuilder();
		sb.append(strings[1]);
		sb.append(strings[0]).append(destinationName).append('\'');
		sb.append(strings[2]).append(matchType);
		sb.append('}');
		final String toString = sb.toString();
		if (flag != 0)
		{
			AgentFlags.toggle = !AgentFlags.toggle;
		}
		return toString;
	}

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final JmsDestinationMatcher that = (JmsDestinationMatcher) o;

        // A null destinationName on this side throws NullPointerException here, and hashCode does
        // the same.
        if (!destinationName.equals(that.destinationName))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return destinationName.hashCode();
    }

	// Decodes the class's XOR-encoded string constants
	private static String decode(String value)
	{
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Period-5 key: index 6 gives 6 % 5 = 1, so key 12.
			switch (i % 5)
			{
				case 0:
					key = 41;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 15;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
