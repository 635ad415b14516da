/*
 * Wraps a backend identity option and turns its naming actions into a regex, a list of group
 * indexes and a separator. extractJoined uses these three to build a name from a source string.
 * The constructor scans the naming actions once, comparing each action name against a static
 * table. If an action name repeats, the last value wins. The remaining getters pass straight
 * through to the wrapped option.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamingRule implements ExitPointProperty {
   BackendIdentityOption option;
   Pattern pattern;
   private int[] groupIndexes;

   public String getSeparator() {
      return this.separator;
   }

   /**
    * Defaults to empty, so groups are joined with nothing when no separator action is configured.
    */
   private String separator = "";
   public static final String EMPTY = "";
   private static final String[] strings = new String[]{decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray())};

   public NamingRule(BackendIdentityOption option) {
      super();
      this.option = option;
      NameValuePair[] actions;
      // If the matching actions are absent, pattern and groupIndexes stay null, and extractJoined
      // needs both of them.
      int count = (actions = this.option.getNamingActions()).length;

      for(int index = 0; index < count; ++index) {
         NameValuePair pair = actions[index];
         if(pair.getName().equals(strings[1])) {
            // Pattern.compile throws on an invalid expression, so a bad pattern value makes the
            // constructor fail.
            this.pattern = Pattern.compile(pair.getValue());
         }

         if(pair.getName().equals(strings[0])) {
            this.groupIndexes = StringUtils.parseIntArray(pair.getValue());
         }

         if(pair.getName().equals(strings[2])) {
            this.separator = pair.getValue();
         }
      }

   }

   public String getName() {
      return this.option.getName();
   }

   public NameValuePair[] getNamingActions() {
      return this.option.getNamingActions();
   }

   public NameValuePair[] getNamingOptions() {
      return this.option.getNamingOptions();
   }

   public boolean isEnabled() {
      return this.option.isEnabled();
   }

   public Pattern getPattern() {
      return this.pattern;
   }

   public int[] getGroupIndexes() {
      return this.groupIndexes;
   }

   // Joins the configured regex groups of a full match with the separator
   public String extractJoined(String source) {
      int flag = AgentFlags.flagDc;
      Matcher matcher = this.pattern.matcher(source);
      // matches() requires the whole source to match, not just a substring. When there is no match
      // the method returns null instead of an empty string.
      if(!matcher.matches()) {
         return null;
      } else {

          StringBuilder builder = new StringBuilder();

          int i = 0;
          while(i < this.groupIndexes.length) {
              builder.append(matcher.group(this.groupIndexes[i]));
              // The separator goes only between groups, never after the last one. With indexes [1,
              // 3], separator ':' and groups 'a', 'b', 'c', the result is 'a:c'.
              if(i < this.groupIndexes.length - 1) {
                  builder.append(this.separator);
              }

              i++;
              if(flag != 0) {
                  break;
              }
          }

         return builder.toString();
      }
   }

   // XOR-decodes an obfuscated string with a five-key cycle
   private static String decodeString(char[] chars) {
       int length = chars.length;
       for (int i = 0; length > i; i++) {
           chars[i] = (char) (chars[i] ^ ((i % 5 != 0) ? (i % 5 != 1) ? (i % 5 != 2) ? (i % 5 != 3) ? 80 : 63 : 100 : 65 : 88));
       }
       String str = new String(chars);
       return str.intern();
   }
}
