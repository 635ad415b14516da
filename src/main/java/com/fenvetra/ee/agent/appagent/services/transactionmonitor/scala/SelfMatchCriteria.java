package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;

/**
 * The match rule of a binding that selects classes by their own access flags: a class whose modifiers carry all
 * of the given flags (0: every class), and all of its methods.
 */
public class SelfMatchCriteria extends ClassMatcher2
{
    public SelfMatchCriteria(final int modifiers)
    {
        super(new ClassSelector()
        {
            public boolean matches(ClassInstrumentationEvent event)
            {
                return (event.getModifiers() & modifiers) == modifiers;
            }
        }, null);
    }
}
