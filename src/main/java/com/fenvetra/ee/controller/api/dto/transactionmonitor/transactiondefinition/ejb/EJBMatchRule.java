/*
 * Match rule for enterprise beans. It selects by EJBType and by StringMatch conditions on bean
 * name, class name, business interface, superclass and methods. Only the enabled and excluded
 * flags required by IMatchPointRule can be changed; the match fields are read-only and null on a
 * new instance.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class EJBMatchRule implements IMatchPointRule {
    private EJBType ejbType;
    private StringMatch ejbName;
    private StringMatch className;
    private StringMatch businessIntf;
    private StringMatch extendsFromClass;
    /**
     * Being an array, this can hold several method conditions. It may be null or empty.
     */
    private StringMatch[] methodMatchData;
    private boolean enabled;
    private boolean excluded;

    public EJBType getEjbType() {
        return ejbType;
    }

    public StringMatch getEjbName() {
        return ejbName;
    }

    public StringMatch getClassName() {
        return className;
    }

    public StringMatch getBusinessIntf() {
        return businessIntf;
    }

    public StringMatch getExtendsFromClass() {
        return extendsFromClass;
    }

    public StringMatch[] getMethodMatchData() {
        return methodMatchData;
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
