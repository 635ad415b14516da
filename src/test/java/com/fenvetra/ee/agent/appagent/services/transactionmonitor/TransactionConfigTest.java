package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.Test;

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

        assertFalse(config.addExcludePatterns(Collections.singletonList(held)));
        assertTrue(config.addExcludePatterns(Arrays.asList(held, added)));
        assertFalse(config.addExcludePatterns(Collections.singletonList(added)));
    }

    @Test
    public void addExcludePatternsStartsFromNoPatterns() {
        TransactionConfig config = new TransactionConfig(false, null, null);

        assertTrue(config.addExcludePatterns(Collections.singletonList(StringMatch.ALWAYS_MATCH)));
        assertFalse(config.addExcludePatterns(Collections.singletonList(StringMatch.ALWAYS_MATCH)));
    }
}
