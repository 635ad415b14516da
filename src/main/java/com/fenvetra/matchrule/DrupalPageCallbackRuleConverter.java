/*
 * Writes a Drupal page-callback match rule into an XML tree and reports the rule's type name. A
 * two-entry string table, filled once in the static block during class initialization, supplies
 * both the type name and the name of the child element, so both methods depend on it. writeRule
 * takes the rule's callback-name match, turns it into attributes through
 * StringMatchFactory.toAttributes, and attaches them to the given parent as one child element.
 */
package com.fenvetra.matchrule;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.drupal.PHPDrupalPageCallbackMatchRule;

import java.util.Map;

public final class DrupalPageCallbackRuleConverter extends PageRuleConverterBase {
    /**
     * Entries are looked up by position: entry 0 is returned as the type name, and entry 1 names
     * the child element that writeRule adds.
     */
    private static final String[] keys;
    static {
        // Each entry is built by XOR-ing every character of a literal with one of five masks
        // picked by its index modulo 5, so index 7 uses the mask of case 2. The result is then
        // interned.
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
                case 0: mask0 = 88; break;
                case 1: mask0 = 106; break;
                case 2: mask0 = 110; break;
                case 3: mask0 = 75; break;
                default: mask0 = 14; break;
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
                case 0: mask1 = 88; break;
                case 1: mask1 = 106; break;
                case 2: mask1 = 110; break;
                case 3: mask1 = 75; break;
                default: mask1 = 14; break;
            }
            buf1[pos1] = (char) (c1 ^ mask1);
        }
        String str1 = new String(work1).intern();
        int tail1 = len1;
        decoded[1] = str1;
        keys = decoded;
    }


    @Override
    public String getTypeName(){
        return keys[0];
    }

    @Override
    public Element writeRule( ElementUtil eu, Element parent, IMatchPointRule rule) throws ParserConfigurationException {
        // The counter is read once on entry, so the write-back below stores the entry value plus
        // one.
        int passCount = AgentFlags.passCount;
        // Any other rule type fails here with a ClassCastException.
        final PHPDrupalPageCallbackMatchRule pageCallbackRule = (PHPDrupalPageCallbackMatchRule) rule;
        StringMatch pageCallbackName = pageCallbackRule.getPageCallbackName();
        // An empty match, as judged by StringMatch.isEmpty, adds no child element. Either way the
        // method returns the same parent element, not the child.
        if (!StringMatch.isEmpty(pageCallbackName)) {
            Map<String,String> attributes = StringMatchFactory.toAttributes(pageCallbackName);
            eu.addChildElement(parent, keys[1], attributes);
        }
        if (AgentFlags.toggleFlag) {
            passCount++;
            AgentFlags.passCount = passCount;
        }
        return parent;
    }

}
