/*
 * Uses the name test, equality and hash of ClassMatcher3. Because equals checks the exact class,
 * it never equals a ClassNamePattern.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Classes whose Java name the string match accepts.
 */
public class ClassNameFilter extends ClassMatcher3 {

    public ClassNameFilter(StringMatch match) {
        super(match);
    }
}
