/*
 * Match rule on a page template's name, with enabled and excluded flags. The template name can be
 * set but has no getter in this class, while both flags have a getter and a setter and start as
 * false.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.wordpress;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class PHPWordpressPageTemplateMatchRule implements IMatchPointRule {
    private StringMatch pageTemplateName;
    private boolean enabled;
    private boolean excluded;

    public void setPageTemplateName(StringMatch pageTemplateName) {
        this.pageTemplateName = pageTemplateName;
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
