/*
 * Holds a static set of names, filled once at class load, and turns each name into an exact EQUALS
 * string-match filter appended to an instrumentation context's match conditions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchFilter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.HashSet;
import java.util.Set;

public class MatchRuleRegistrar
{
  /**
   * Being a set, adding the same name twice keeps one entry, and iteration order is not defined.
   */
  private static Set<String> matchNames = new HashSet();
  
  static {
    // Decodes the match name with a rotating XOR mask.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Index 6 takes key 47, since 6 % 5 is 1.
      switch (i % 5) {
        case 0:
          key = 17;
          break;
        case 1:
          key = 47;
          break;
        case 2:
          key = 116;
          break;
        case 3:
          key = 67;
          break;
        default:
          key = 46;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    matchNames.add(new String(chars).intern());
  }
  
  public static void addMatchRules(InstrumentationContext context) {
    // Read once before the loop. When it is nonzero, the loop stops after the first filter is
    // added.
    int rd = AgentFlags.stateRd;
    for (String name : matchNames) {
      context.getMatchConditions().add(new StringMatchFilter(new StringMatch(StringMatchType.EQUALS, name)));
      if (rd != 0) {
        break;
      }
    }
  }
}
