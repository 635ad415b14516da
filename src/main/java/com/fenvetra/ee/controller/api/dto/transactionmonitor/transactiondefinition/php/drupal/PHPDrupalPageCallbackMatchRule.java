/*
 * Match rule on a page callback's name, with a string match for the name and enabled and excluded
 * flags. The name has only a getter; the two flags are the only values that can be changed here,
 * and both start as false.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.drupal;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class PHPDrupalPageCallbackMatchRule implements IMatchPointRule {
    private StringMatch pageCallbackName;
    private boolean enabled;
    private boolean excluded;

    public StringMatch getPageCallbackName() {
        return pageCallbackName;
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
