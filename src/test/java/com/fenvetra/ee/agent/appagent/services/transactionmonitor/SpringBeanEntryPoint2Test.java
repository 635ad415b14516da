/*
 * Checks that the rule factory of the Spring bean entry point turns a bare bean element into a
 * Spring bean rule that starts enabled and not excluded.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.matchrule.MonitorLogger;
import org.junit.Test;

public class SpringBeanEntryPoint2Test {

    // the rule factory the match-point parser takes from the Spring bean handler; the bean rule's child names are
    // hidden, so the element carries none
    @Test
    public void springBeanRuleIsParsedEnabled() throws Exception {
        MonitorLogger factory = new SpringBeanEntryPoint2(AgentContext.getInstance()).getTracker();

        // The element has no children, so the asserts below pin the state a rule has when nothing
        // in the element sets it.
        IMatchPointRule rule = factory.createRule(XmlUtil.parse("<bean/>").getDocumentElement());

        assertTrue(rule instanceof SpringBeanMatchRule);
        assertTrue(rule.isEnabled());
        assertFalse(rule.isExcluded());
    }
}
