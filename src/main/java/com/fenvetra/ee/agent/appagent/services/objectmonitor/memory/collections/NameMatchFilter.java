/*
 * Matches classes by name through ClassMatcher3, built from the given StringMatch; it adds nothing
 * of its own.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Classes whose Java name the string match accepts.
 */
public class NameMatchFilter extends ClassMatcher3 {

    public NameMatchFilter(StringMatch match) {
        super(match);
    }
}
