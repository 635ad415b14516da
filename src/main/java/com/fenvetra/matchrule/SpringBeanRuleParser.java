/*
 * Turns an XML element into a SpringBeanMatchRule. parseRule starts a fresh rule in the matchRule
 * field and fills its include/exclude segments through the inherited helper. parseSpringBeanRule
 * then reads optional child elements for bean id, business interface, superclass, class name and
 * method matches; each is converted by StringMatchFactory and set only when present. Child element
 * names come from the elementNames table built in the static initializer. Because each parseRule
 * call replaces the shared matchRule field, calls on one instance must not overlap.
 */
package com.fenvetra.matchrule;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;
import com.fenvetra.ee.util.XmlUtil;

import java.util.List;

public class SpringBeanRuleParser extends AbstractMatchRuleParser implements MatchRuleParser, MonitorLogger
{

	
	
	/**
	 * The rule being filled; it is replaced at the start of every parseRule call.
	 */
	private SpringBeanMatchRule matchRule = new SpringBeanMatchRule();
	
	/**
	 * Seven child names, indexed by use: 0 superclass, 1 bean id, 2 class name, 3 method match
	 * entry, 4 string predicate inside an entry, 5 this parser's own element, 6 business
	 * interface.
	 */
	private static final String elementNames[];
	static {
		char elementNameChars[][] = new char[][] {"".toCharArray(), 
		// 0
		"".toCharArray(), 
		// 1
		"".toCharArray(), 
		// 2
		"".toCharArray(), 
		// 3
		"".toCharArray(), 
		// 4
		"".toCharArray(), 
		// 5
		"".toCharArray(), 
		// 6
		};
		
		// Each character is XORed with a key picked by its position mod 5 (53, 44, 7, 91, 31); for
		// example j = 6 gives 6 % 5 = 1 and key 44.
		for (char[] elementName : elementNameChars) {
			for (int j = 0, len = elementName.length; j < len; j++) {
				switch (j % 5) {
									case 0:
										elementName[j] ^= 53;
										break;
									case 1:
										elementName[j] ^= 44;
										break;
									case 2:
										elementName[j] ^= 7;
										break;
									case 3:
										elementName[j] ^= 91;
										break;
									default:
										elementName[j] ^= 31;
										break;
								}
			}
		}
		
		elementNames = new String[] {(new String(elementNameChars[0])).intern(),// 0
		(new String(elementNameChars[1])).intern(),// 1
		(new String(elementNameChars[2])).intern(),// 2
		(new String(elementNameChars[3])).intern(),// 3
		(new String(elementNameChars[4])).intern(),// 4
		(new String(elementNameChars[5])).intern(),// 5
		(new String(elementNameChars[6])).intern()// 6
		};
	};
	
	/**
	 * Returns entry 5 of the table, the element name this parser handles.
	 */
	public String getElementName()
	{
		String s = elementNames[5];
		return s;
	}
	
	
	/**
	 * A new rule is created first so that values from an earlier element are not carried over, and
	 * segments are parsed before the bean-specific fields.
	 */
	public IMatchPointRule parseRule (Element element) {
		matchRule = new SpringBeanMatchRule();
    	parseIncludeExludeSegmentsInRule(element, matchRule);
    	return parseSpringBeanRule(element);
    }
	
	/**
	 * Works on the current matchRule without resetting it, so calling it directly adds to whatever
	 * rule the last parseRule call left.
	 */
	public SpringBeanMatchRule parseSpringBeanRule(Element element)
	{
		int flowCounter = AgentFlags.flowCounter;
		parseBeanId(element);
    	parseBusinessInterface(element);
    	parseExtendsFrom(element); 
    	parseClassName(element);
    	parseMethodMatches(element);
		if (AgentFlags.flowEnabled) {
			flowCounter++;
			AgentFlags.flowCounter = flowCounter;
		}
		return matchRule;
	}
	/**
	 * An absent child leaves the bean id unset instead of setting an empty match.
	 */
	private void parseBeanId(Element element)
	{
		Element beanIdChild = XmlUtil.getChildElement(element, elementNames[1]);
		if (beanIdChild != null)
		{
			StringMatch beanIdMatch = StringMatchFactory.fromElement(beanIdChild);	
			matchRule.setBeanID(beanIdMatch);
		}

	}
	
	/**
	 * An absent child leaves the business interface unset.
	 */
	private void parseBusinessInterface(Element element)
	{
		Element businessInterfaceChild = XmlUtil.getChildElement(element, elementNames[6]);
		if (businessInterfaceChild != null)
		{
			StringMatch businessInterfaceMatch = StringMatchFactory.fromElement(businessInterfaceChild);
			matchRule.setBusinessIntf(businessInterfaceMatch);
		}
	}
	
	/**
	 * An absent child leaves the superclass match unset.
	 */
	private void parseExtendsFrom(Element element)
	{
		Element superclassChild = XmlUtil.getChildElement(element, elementNames[0]);
		if (superclassChild != null)
		{
			StringMatch superclassMatch = StringMatchFactory.fromElement(superclassChild);	
			matchRule.setExtendsFromClass(superclassMatch);
		}
	}
	
	/**
	 * An absent child leaves the class name match unset.
	 */
	private void parseClassName(Element element)
	{
		Element classChild = XmlUtil.getChildElement(element, elementNames[2]);
		if (classChild != null)
		{
			StringMatch nameMatch = StringMatchFactory.fromElement(classChild);	
			matchRule.setClassName(nameMatch);
		}
	}
	
	/**
	 * The array is sized by the number of entry elements, and each entry's predicate child is
	 * converted in document order.
	 */
	private void parseMethodMatches (Element element) {
		int flowCounter = AgentFlags.flowCounter;
		List<Element> methodMatchListEntryElements = XmlUtil.getChildElements(element, elementNames[3]);
		StringMatch[] methodMatchArr = new StringMatch[methodMatchListEntryElements.size()];
		int index = 0;
		for (Element methodMatchEntryElement : methodMatchListEntryElements) {
			Element stringPredicateElement = XmlUtil.getChildElement(methodMatchEntryElement, elementNames[4]);
			StringMatch methodMatchEntry = StringMatchFactory.fromElement(stringPredicateElement);
			methodMatchArr[index++] = methodMatchEntry;
			if (flowCounter != 0) {
				break;
			}
		} 
		// With no entries, the method match data is left unset rather than set to an empty array.
		if (methodMatchArr.length == 0) {
			return;
		}
		matchRule.setMethodMatchData(methodMatchArr);
	}		
}
