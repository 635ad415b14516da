package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.wordpress;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class PHPWordpressPageTemplateMatchRule implements IMatchPointRule {
    private StringMatch pageTemplateName;

    public void setPageTemplateName(StringMatch pageTemplateName) {
        this.pageTemplateName = pageTemplateName;
    }

}
