package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>
 * Matches Struts actions against a StrutsActionMatchRule.
 * </p>
 *
 */
public class StrutsActionMatcher implements EntryPointHandler
{

	private final static Logger logger = Logger.getLogger(decodeToString(stringToChars("")));



	/**
	 * Compares the action of the given context with the attributes of the rule.
	 */
	public boolean matches(final TransactionContext3 ctx, IMatchPointRule rule, String uri, boolean done)
	{
		AtomicReference<Boolean> match = new AtomicReference<Boolean>(false);
		return matchRule((StrutsActionContext) ctx, (StrutsActionMatchRule)rule, match);
	}



	public boolean matchRule( final StrutsActionContext txnContext, StrutsActionMatchRule rule, AtomicReference<Boolean> hierarchicalRuleReached  )
	{

		try {
			if (!matchActionClass(txnContext, rule, hierarchicalRuleReached)) {
				return false;
			}
			if (!matchActionName(txnContext, rule, hierarchicalRuleReached)) {
				return false;
			}
			if (!matchMethodName(txnContext, rule, hierarchicalRuleReached)) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}

		return hierarchicalRuleReached.get();

	}

	private boolean matchActionClass(StrutsActionContext txnContext, StrutsActionMatchRule rule, AtomicReference<Boolean> hierarchicalRuleReached) {
		if (rule.getActionClassName() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[6] + rule.getActionClassName().getMatchPattern() + strings[1] + txnContext.getActionClassName());
			}

			if(rule.getActionClassName().matchString(txnContext.getActionClassName())) {
				hierarchicalRuleReached.set(true); //mark that a part of the rule matched

				if (logger.isDebugEnabled()) {
					logger.debug(strings[5] + txnContext.getActionClassName());
				}
			} else {
				return false; //action class of the invoker does not match the criteria of the rule
			}
		}
		return true; //return true if nothing was matched or if true was matched. False should only be reported when user rule is broken.
	}

	private boolean matchActionName(StrutsActionContext txnContext, StrutsActionMatchRule rule, AtomicReference<Boolean> hierarchicalRuleReached) {
		if (rule.getActionName() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[4] + rule.getActionName().getMatchPattern() + strings[1] + txnContext.getActionName());
			}

			if(rule.getActionName().matchString(txnContext.getActionName())) {
				hierarchicalRuleReached.set(true); //mark that a part of the rule matched

				if (logger.isDebugEnabled()) {
					logger.debug(strings[3] + txnContext.getActionName());
				}
			} else {
				return false; //action name of the invoker does not match the criteria of the rule
			}
		}
		return true; //return true if nothing was matched or if true was matched. False should only be reported when user rule is broken.
	}

	private boolean matchMethodName(StrutsActionContext txnContext, StrutsActionMatchRule rule, AtomicReference<Boolean> hierarchicalRuleReached) {
		if (rule.getMethodName() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[0] + rule.getMethodName().getMatchPattern() + strings[1] + txnContext.getMethodName());
			}

			if(rule.getMethodName().matchString(txnContext.getMethodName())) {
				hierarchicalRuleReached.set(true); //mark that a part of the rule matched

				if (logger.isDebugEnabled()) {
					logger.debug(strings[2] + txnContext.getMethodName());
				}
			} else {
				return false; //method name of the invoker does not match the criteria of the rule
			}
		}
		return true; //return true if nothing was matched or if true was matched. False should only be reported when user rule is broken.
	}
    private static final String[] strings = new String[] {
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
    };

    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            //if the string is only single character, then xor it with it's special value
            chars[0] ^= 114;
        }
        return chars;
    }

    private static String decodeToString(char[] encrypted) {
        for(int i = 0, l = encrypted.length; i < l; i++) {
            int masked;
            switch(i % 5) {
                case 0: masked = 28; break;
                case 1: masked = 'n'; break;
                case 2: masked = 'L'; break;
                case 3: masked = 'n'; break;
                default: masked = 114;
            }
            encrypted[i] ^= masked;
        }
        return new String(encrypted).intern();
    }
}
