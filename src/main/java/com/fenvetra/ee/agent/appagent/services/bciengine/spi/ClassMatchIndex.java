/*
 * matches returns true for any context, leaving the whole decision to other checks.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The class condition of a rule whose classes its other conditions choose: every class meets it. */
public class ClassMatchIndex extends MatchCondition {

    public boolean matches(ClassLoadContext context) {
        return true;
    }
}
