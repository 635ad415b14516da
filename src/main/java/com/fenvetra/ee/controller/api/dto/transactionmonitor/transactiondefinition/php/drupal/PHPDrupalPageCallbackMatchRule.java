package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.drupal;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class PHPDrupalPageCallbackMatchRule implements IMatchPointRule {
    private StringMatch pageCallbackName;

    public StringMatch getPageCallbackName() {
        return pageCallbackName;
    }

}
