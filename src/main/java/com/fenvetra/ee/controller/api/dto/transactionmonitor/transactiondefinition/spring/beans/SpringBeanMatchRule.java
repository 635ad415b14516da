/*
 * Match rule on beans by bean ID, business interface, superclass, class name and method matches.
 * The match criteria can only be set, having no getters in this class. The method array is stored
 * as given, not copied. The enabled and excluded flags have a getter and a setter and start as
 * false.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class SpringBeanMatchRule implements IMatchPointRule {
    private StringMatch beanID;
    private StringMatch businessIntf;
    private StringMatch extendsFromClass;
    private StringMatch className;
    private StringMatch[] methodMatchData;
    private boolean enabled;
    private boolean excluded;

    public void setBeanID(StringMatch beanID) {
        this.beanID = beanID;
    }

    public void setBusinessIntf(StringMatch businessIntf) {
        this.businessIntf = businessIntf;
    }

    public void setExtendsFromClass(StringMatch extendsFromClass) {
        this.extendsFromClass = extendsFromClass;
    }

    public void setClassName(StringMatch className) {
        this.className = className;
    }

    public void setMethodMatchData(StringMatch[] methodMatchData) {
        this.methodMatchData = methodMatchData;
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
