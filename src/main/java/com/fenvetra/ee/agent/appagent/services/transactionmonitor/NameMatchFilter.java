/*
 * A class matcher built only from the given string match. The owning registrar argument is not
 * kept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** Lets through the classes whose Java name the string match accepts. */
class NameMatchFilter extends ClassMatcher3 {

    public NameMatchFilter(PojoMatchRegistrar filterOwner, StringMatch nameMatch) {
        // ClassMatcher3 does the matching against this string match.
        super(nameMatch);
    }
}
