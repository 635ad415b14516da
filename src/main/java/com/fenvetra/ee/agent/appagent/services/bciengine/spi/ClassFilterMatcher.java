/*
 * Hands the string match unchanged to ClassMatcher3 and adds nothing; the class test is entirely
 * ClassMatcher3's.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Classes whose Java name the string match accepts.
 */
public class ClassFilterMatcher extends ClassMatcher3 {

    public ClassFilterMatcher(StringMatch match) {
        super(match);
    }
}
