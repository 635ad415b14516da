/*
 * Pairs a rule name with a StringMatch and delegates matching to it. The rule name is fixed at
 * construction, while the StringMatch is supplied later through setStringMatch. That call must
 * come before matches, which dereferences the field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StringMatchRule {
    private String ruleName;
    private StringMatch stringMatch;

    public StringMatchRule(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public boolean matches(String key) {
        // The outcome depends entirely on StringMatch.matchString for the given key.
        return stringMatch.matchString(key);
    }

    public void setStringMatch(StringMatch stringMatch) {
        this.stringMatch = stringMatch;
    }

    @Override
    public String toString() {
        // The text is assembled from the decoded message prefixes, with the rule name in single
        // quotes and the StringMatch's own string form.
        final StringBuilder sb = new StringBuilder();
        sb.append(messages[1]);
        sb.append(messages[0]).append(ruleName).append('\'');
        sb.append(messages[2]).append(stringMatch);
        sb.append('}');
        return sb.toString();
    }

	private static final String[] messages = {
            /* 0 */           "".intern(),
            /* 1 */           "".intern(),
            /* 2 */           "".intern()
    };

	static {
		// Each message is replaced in place by XORing its characters with a key that cycles
		// through five values by position, then interned.
		for (int i = 0, n = messages.length; i < n; i++) {
            char[] chars = toChars(messages[i]);
            for (int j = 0, m = chars.length; j < m; j++) {
                    chars[j] ^= j % 5 == 0 ? 108 : j % 5 == 1 ? 6 : j % 5 == 2 ? 108 : j % 5 == 3 ? 32 : 47;
            }
            messages[i] = new String(chars).intern();
		}
	}

	private static char[] toChars(String s) {
		return s.toCharArray();
	}
}
