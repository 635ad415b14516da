/*
 * Match rule on an action by its class name, its action name and its method name, each a string
 * match with a getter only. The enabled and excluded flags are the only values that can be
 * changed, and both start as false.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StrutsActionMatchRule implements IMatchPointRule {
    private StringMatch actionClassName;
    private StringMatch actionName;
    private StringMatch methodName;
    private boolean enabled;
    private boolean excluded;

    public StringMatch getActionClassName() {
        return actionClassName;
    }

    public StringMatch getActionName() {
        return actionName;
    }

    public StringMatch getMethodName() {
        return methodName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

}
