/*
 * Checks how TransactionConfig merges exclude patterns and how its class filter follows them.
 * addExcludePatterns returns true only when at least one given pattern was not already held, and a
 * null starting list behaves as an empty one. The filter is fetched once and then reused after
 * setExcludePatterns, so it must read the patterns current at each match and not those held when
 * it was fetched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.Test;
import org.objectweb.asm.ClassReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TransactionConfigTest {

    @Test
    public void addExcludePatternsReportsOnlyNewPatterns() {
        StringMatch held = new StringMatch(StringMatchType.STARTSWITH, "com.example.");
        StringMatch added = new StringMatch(StringMatchType.EQUALS, "org.example.Main");
        TransactionConfig config = new TransactionConfig(true, null, Collections.singletonList(held));

        // Held alone adds nothing and gives false. Held with a new pattern gives true, because one
        // of them is new. Added, now held, gives false again.
        assertFalse(config.addExcludePatterns(Collections.singletonList(held)));
        assertTrue(config.addExcludePatterns(Arrays.asList(held, added)));
        assertFalse(config.addExcludePatterns(Collections.singletonList(added)));
    }

    @Test
    public void addExcludePatternsStartsFromNoPatterns() {
        TransactionConfig config = new TransactionConfig(false, null, null);

        // With null patterns at construction, the first ALWAYS_MATCH is new and the second is a
        // duplicate.
        assertTrue(config.addExcludePatterns(Collections.singletonList(StringMatch.ALWAYS_MATCH)));
        assertFalse(config.addExcludePatterns(Collections.singletonList(StringMatch.ALWAYS_MATCH)));
    }

    @Test
    public void classFilterSkipsTheClassesOfTheExcludePatterns() throws IOException {
        // The ClassReader loads the class bytes by binary name. The filter decides by the class
        // name only, and the instrumentation argument is left null.
        ClassInstrumentationEvent string = new ClassInstrumentationEvent(new ClassReader("java.lang.String"), null);
        ClassInstrumentationEvent test = new ClassInstrumentationEvent(new ClassReader(getClass().getName()), null);
        TransactionConfig config = new TransactionConfig(true, null,
                Collections.singletonList(new StringMatch(StringMatchType.STARTSWITH, "java")));
        ClassSelector filter = config.getClassFilter();

        // The "java" prefix excludes java.lang.String. This test class, under "com", passes.
        assertFalse(filter.matches(string));
        assertTrue(filter.matches(test));
        // The same filter instance flips both answers once the config's patterns are replaced.
        config.setExcludePatterns(Collections.singletonList(new StringMatch(StringMatchType.STARTSWITH, "com")));
        assertTrue(filter.matches(string));
        assertFalse(filter.matches(test));
    }
}
