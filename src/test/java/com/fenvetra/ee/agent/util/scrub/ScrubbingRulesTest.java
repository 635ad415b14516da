/*
 * Exercises SensitiveDataScrubber with rules given directly as SensitiveDataConfig entries, each a
 * kind (system properties or environment variables) plus a regular expression over names. A
 * matching entry's value becomes ****, in place. The second test checks that a config root with no
 * rules element yields an empty scrubber set and that a scrubber built with null rules leaves
 * values untouched.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.XmlUtil;
import org.junit.Test;
import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScrubbingRulesTest {

    /**
     * Wraps the rule markup in a config element and returns that root, the form collectScrubbers
     * reads.
     */
    private static Element root(String rules) throws Exception {
        return XmlUtil.parse("<config>" + rules + "</config>").getDocumentElement();
    }

    @Test
    public void configuredRulesMaskOnlyTheMatchingItemsOfTheirKind() throws Exception {
        Set<Scrubber> scrubbers = new LinkedHashSet<Scrubber>();
        scrubbers.add(new SensitiveDataConfig(SensitiveDataConfig.Type.SYSTEM_PROPERTIES, ".*password.*"));
        scrubbers.add(new SensitiveDataConfig(SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES, "SECRET"));
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber(scrubbers, null);

        String[] args = { "-Ddb.password=x", "-Duser=bob", "-Xmx1g", "-Dpassword" };
        // The -D prefix marks which arguments are system properties; the name is the text after
        // the prefix up to =.
        scrubber.scrubArguments(args, SensitiveDataConfig.Type.SYSTEM_PROPERTIES, "-D");
        // db.password matches .*password.* so its value is masked; -Duser and -Xmx1g are left as
        // they are, and -Dpassword has no = and so no value to mask.
        assertArrayEquals(new String[] { "-Ddb.password=****", "-Duser=bob", "-Xmx1g", "-Dpassword" }, args);

        Map<String, String> env = new HashMap<String, String>();
        env.put("SECRET", "s");
        env.put("MY_SECRET", "m");
        env.put("password", "p");
        scrubber.scrubMap(env, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        // SECRET must match the whole name, so MY_SECRET keeps its value, and the system-property
        // rule does not reach environment variables, so password stays too.
        assertEquals("****", env.get("SECRET"));
        assertEquals("m", env.get("MY_SECRET"));
        assertEquals("p", env.get("password"));
    }

    @Test
    public void noRulesElementGivesNoRulesAndScrubsNothing() throws Exception {
        Set<Scrubber> scrubbers = ScrubbingRules.collectScrubbers(root(""));
        assertTrue(scrubbers.isEmpty());
        Map<String, String> props = new HashMap<String, String>();
        props.put("password", "p");
        new SensitiveDataScrubber(null, null).scrubMap(props, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);
        assertEquals("p", props.get("password"));
    }
}
