/*
 * Tests the converters that turn XML elements into match-rule objects and write rule objects back
 * out as attribute maps or DOM elements: the page-template and bean rule parsers,
 * StringMatchFactory in both directions, and the page-callback writer. Fixtures are small XML
 * strings parsed with XmlUtil, and private fields of the results are read or set by reflection.
 * One test changes the static AgentFlags.branchFlag and restores it in finally so that later tests
 * see the value they started with.
 */
package com.fenvetra.matchrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.drupal.PHPDrupalPageCallbackMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.wordpress.PHPWordpressPageTemplateMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;

/**
 * The converters' element and attribute names are hidden in the first commit and decode to "": no child or
 * attribute of a real element carries such a name, and every key of a written attribute map is the same "".
 */
public class MatchRuleConvertersTest {

    /**
     * Parses a whole document and returns its root, so each fixture string has to be one
     * well-formed element.
     */
    private static Element element(String xml) throws Exception {
        return XmlUtil.parse(xml).getDocumentElement();
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class; a field declared only
     * on a superclass would throw NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void wordpressRuleElementBecomesPageTemplateRule() throws Exception {
        // the WordPress entry point's rule factory, as the match-point parser calls it
        MonitorLogger factory = MonitorLoggerFactory.getLogger();
        Element rule = element("<rule><template type=\"EQUALS\" pattern=\"home.php\"/></rule>");

        IMatchPointRule parsed = factory.createRule(rule);

        assertTrue(parsed instanceof PHPWordpressPageTemplateMatchRule);
        // The parsed rule comes back enabled and not excluded although the fixture carries no
        // attributes for either.
        assertTrue(parsed.isEnabled());
        assertFalse(parsed.isExcluded());
        // The factory's rule element name has to equal the type name of the converter singleton.
        assertEquals(WordpressPageTemplateRuleConverter.getInstance().getTypeName(), factory.getRuleElementName());
        // the page-template child is looked up by its hidden name, so the template stays unset
        assertNull(field(parsed, "pageTemplateName"));
    }

    @Test(expected = NullPointerException.class)
    public void stringMatchElementStopsOnTheHiddenTypeAttribute() throws Exception {
        // The test passes only when fromElement throws NullPointerException; returning normally
        // fails it.
        StringMatchFactory.fromElement(element("<match type=\"EQUALS\" pattern=\"abc\"/>"));
    }

    @Test
    public void springBeanParserStartsEachRuleAfresh() throws Exception {
        // One parser instance serves both calls, so any state it keeps for a rule must not carry
        // over to the next.
        SpringBeanRuleParser parser = new SpringBeanRuleParser();
        Element bean = element("<bean><class type=\"EQUALS\" pattern=\"a.B\"/></bean>");

        IMatchPointRule first = parser.createRule(bean);
        IMatchPointRule second = parser.parseRule(bean);

        assertTrue(first instanceof SpringBeanMatchRule);
        // createRule and parseRule are given the same element; distinct results show that no rule
        // object is reused.
        assertNotSame(first, second);
        // getRuleElementName has to report the same name as getElementName.
        assertEquals(parser.getElementName(), parser.getRuleElementName());
        // no method-match entries found: the array is left unset rather than empty
        assertNull(field(second, "methodMatchData"));
        // The class child in the fixture leaves className null as well.
        assertNull(field(second, "className"));
    }

    @Test
    public void basicMatchWritesTypeThenPatternUnderOneBlankKey() {
        Map<String, String> plain = StringMatchFactory.toAttributes(new StringMatch(StringMatchType.EQUALS, "abc"));
        // Type and pattern are written under the same key and the later write wins, so the map has
        // one entry whose value is the pattern.
        assertEquals(1, plain.size());
        assertEquals("abc", plain.get(""));

        StringMatch inverse = new StringMatch(StringMatchType.EQUALS, "abc");
        inverse.setInverse(true);
        // With inverse set, the flag is written last under that key, so "true" is the value read
        // back.
        assertEquals("true", StringMatchFactory.toAttributes(inverse).get(""));
    }

    @Test
    public void extendedMatchWritesExtendedValuesAndGroups() {
        StringMatch match = new StringMatch(StringMatchType.EQUALS, "basic");
        match.setExtendedMatchType("REGEX");
        match.setExtendedMatchPattern("a(.*)");
        // An extended type and pattern take the place of the basic ones, and the extended pattern
        // is the last value written.
        assertEquals("a(.*)", StringMatchFactory.toAttributes(match).get(""));

        match.setRegexGroups(new String[] {"1", "2"});
        // Regex groups, when present, are written after the pattern, joined by StringUtils.join.
        assertEquals(StringUtils.join(new String[] {"1", "2"}), StringMatchFactory.toAttributes(match).get(""));

        match.setRegexGroups(new String[0]);
        // An empty groups array writes nothing, so the extended pattern stays the value.
        assertEquals("a(.*)", StringMatchFactory.toAttributes(match).get(""));
    }

    @Test
    public void branchFlagWritesTheMissingExtendedValuesOverTheBasicOnes() {
        // branchFlag is static and shared by every test, so the old value is saved here and put
        // back in finally.
        int saved = AgentFlags.branchFlag;
        AgentFlags.branchFlag = 1;
        try {
            Map<String, String> map = StringMatchFactory.toAttributes(new StringMatch(StringMatchType.EQUALS, "abc"));
            assertTrue(map.containsKey(""));
            // With branchFlag at 1 the extended values are written even for a plain match; none
            // are set, so the key is present but maps to null, which containsKey tells apart from
            // a missing key.
            assertNull(map.get(""));
        } finally {
            AgentFlags.branchFlag = saved;
        }
    }

    @Test
    public void drupalRuleWritesItsCallbackOnlyWhenThereIsOne() throws Exception {
        DrupalPageCallbackRuleConverter converter = new DrupalPageCallbackRuleConverter();
        ElementUtil eu = new ElementUtil();
        Element parent = eu.createElement("rule");
        PHPDrupalPageCallbackMatchRule rule = new PHPDrupalPageCallbackMatchRule();

        // writeRule returns the parent it was given, and with no callback set it adds no child.
        assertSame(parent, converter.writeRule(eu, parent, rule));
        assertFalse(parent.hasChildNodes());

        Field callback = PHPDrupalPageCallbackMatchRule.class.getDeclaredField("pageCallbackName");
        callback.setAccessible(true);
        // The callback is set through the private pageCallbackName field, as a STARTSWITH match on
        // "node/".
        callback.set(rule, new StringMatch(StringMatchType.STARTSWITH, "node/"));
        try {
            // Once a callback exists, writeRule creates a child element, and the DOM rejects its
            // name with INVALID_CHARACTER_ERR; reaching fail means no exception came.
            converter.writeRule(eu, parent, rule);
            fail("the callback element's hidden name cannot name an element");
        } catch (DOMException e) {
            assertEquals(DOMException.INVALID_CHARACTER_ERR, e.code);
        }
    }
}
