package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StrutsActionMatchRule implements IMatchPointRule {
    private StringMatch actionClassName;
    private StringMatch actionName;
    private String methodName;

    public StringMatch getActionClassName() {
        return actionClassName;
    }

    public StringMatch getActionName() {
        return actionName;
    }

    public String getMethodName() {
        return methodName;
    }

}
