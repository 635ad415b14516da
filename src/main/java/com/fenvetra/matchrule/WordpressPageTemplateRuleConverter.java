/*
 * Parses a WordPress page-template match rule out of an XML element and reports the rule's type
 * name. One shared instance serves all callers. parseRule builds a fresh rule, lets the inherited
 * parseCommonAttributes fill the common settings, and then reads the optional page-template child
 * through StringMatchFactory.fromElement. The type name and the child element name come from a
 * two-entry table built in the static block.
 */
package com.fenvetra.matchrule;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.wordpress.PHPWordpressPageTemplateMatchRule;

public class WordpressPageTemplateRuleConverter extends RuleConverterBase implements MonitorLogger {
    private static final String[] keys;
    static {
        // Each entry is made by XOR-ing a literal's characters with one of five masks chosen by
        // index modulo 5, then interning the result. Entry 0 is the type name, and entry 1 names
        // the page-template child element.
        String[] decoded = new String[2];
        char[] chars0 = "".toCharArray();
        int len0 = chars0.length;
        char[] work0 = chars0;
        for (int idx0 = 0; (len0 = len0) > idx0; idx0++) {
            char[] buf0 = work0;
            int pos0 = idx0;
            char c0 = buf0[pos0];
            int mask0;
            switch (idx0 % 5) {
                case 0: mask0 = 3; break;
                case 1: mask0 = 111; break;
                case 2: mask0 = 86; break;
                case 3: mask0 = 27; break;
                default: mask0 = 119; break;
            }
            buf0[pos0] = (char) (c0 ^ mask0);
        }
        String str0 = new String(work0).intern();
        int tail0 = len0;
        decoded[0] = str0;
        char[] chars1 = "".toCharArray();
        int len1 = chars1.length;
        char[] work1 = chars1;
        for (int idx1 = 0; (len1 = len1) > idx1; idx1++) {
            char[] buf1 = work1;
            int pos1 = idx1;
            char c1 = buf1[pos1];
            int mask1;
            switch (idx1 % 5) {
                case 0: mask1 = 3; break;
                case 1: mask1 = 111; break;
                case 2: mask1 = 86; break;
                case 3: mask1 = 27; break;
                default: mask1 = 119; break;
            }
            buf1[pos1] = (char) (c1 ^ mask1);
        }
        String str1 = new String(work1).intern();
        int tail1 = len1;
        decoded[1] = str1;
        keys = decoded;
    }

    /**
     * Static initializers run in textual order, so this instance is created after keys is filled,
     * and getInstance returns it every time.
     */
    private static final WordpressPageTemplateRuleConverter INSTANCE = new WordpressPageTemplateRuleConverter();

    public static WordpressPageTemplateRuleConverter getInstance() {
        return INSTANCE;
    }

    private WordpressPageTemplateRuleConverter(){}

    @Override
    public String getTypeName(){
        return keys[0];
    }

    @Override
    public IMatchPointRule parseRule(Element parent){
        // Read once on entry; when it is nonzero, each call flips toggleFlag exactly once after
        // parsing.
        int switchCount = AgentFlags.switchCount;
        // A new rule object is made on every call, so rules returned by different calls share no
        // state.
        PHPWordpressPageTemplateMatchRule rule = new PHPWordpressPageTemplateMatchRule();
        parseCommonAttributes(parent,rule);
        final Element pageTemplateElement = XmlUtil.getChildElement(parent, keys[1]);
        // If the child element is missing, the page-template name stays unset on the returned
        // rule.
        if (pageTemplateElement != null) {
            rule.setPageTemplateName(StringMatchFactory.fromElement(pageTemplateElement));
        }
        if (switchCount != 0) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
        return rule;
    }
}
