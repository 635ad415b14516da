/*
 * Contract shared by match rules: two independent boolean flags, enabled and excluded, each
 * readable and writable.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public interface IMatchPointRule {
    boolean isEnabled();

    boolean isExcluded();

    void setEnabled(boolean enabled);

    void setExcluded(boolean excluded);
}
