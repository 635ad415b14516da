/*
 * Mutable holder that pairs a name with a BusinessTransaction2 match point, a snapshot exit call
 * and an enabled flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class ExitCallInfo3 {

    protected BusinessTransaction2 matchPoint;
    protected SnapshotExitCall exitCall;
    protected String name;
    /**
     * Defaults to true, so the three-argument and name-only constructors give an enabled entry;
     * only the four-argument constructor can start it disabled.
     */
    protected boolean enabled = true;

    public ExitCallInfo3(String name, BusinessTransaction2 matchPoint, SnapshotExitCall exitCall, boolean
            enabled) {
        // Sets the shared fields first, then overwrites the default flag.
        this(name, matchPoint, exitCall);
        this.enabled = enabled;
    }

    public ExitCallInfo3(String name, BusinessTransaction2 matchPoint, SnapshotExitCall exitCall) {
        this.matchPoint = matchPoint;
        this.name = name;
        this.exitCall = exitCall;
    }

    public ExitCallInfo3(String name) {
        // matchPoint and exitCall stay null here; exitCall can be set later, but this class has no
        // setter for matchPoint.
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public SnapshotExitCall getExitCall() {
        return exitCall;
    }

    public BusinessTransaction2 getMatchPoint() {
        return matchPoint;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExitCall(SnapshotExitCall exitCall) {
        this.exitCall = exitCall;
    }

}
