/*
 * Checks that a POJO match rule of the inherits-from-class kind, naming only the base class Job,
 * makes the bytecode engine rewrite the subclass NightlyJob. The test builds the rule and hands it
 * to the configurer through start as the only custom match point. It then calls refresh, reads the
 * subclass's class file from the test class path and passes those bytes through the engine's
 * transform. The order is start, then refresh, then transform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.Test;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertNotNull;

public class PojoMatchPointConfigurerTest {

    /**
     * The base class the rule names; no rule names NightlyJob itself, so only the inheritance
     * match can reach it.
     */
    public static class Job {
        public void run() {
        }
    }

    public static class NightlyJob extends Job {
        /**
         * NightlyJob declares its own run(), the method the rule's method match names with EQUALS.
         */
        public void run() {
        }
    }

    @Test
    public void aRuleNamingASuperclassWeavesItsSubclasses() throws Exception {
        POJOMatchRule rule = new POJOMatchRule();
        rule.setEnabled(true);
        rule.setMatchClassType(POJOMatchType.INHERITS_FROM_CLASS);
        rule.setClassMatch(new StringMatch(StringMatchType.EQUALS, Job.class.getName()));
        rule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.EQUALS, "run()")});
        BciEngineService engine = new BciEngineService(null);
        PojoMatchPointConfigurer configurer = new PojoMatchPointConfigurer();
        // The configuration holds a single custom match point, "jobs", wrapping the rule; the two
        // null arguments to start are passed as they stand.
        configurer.start(engine, null, new TransactionMatchPointConfig(true, null,
                new HashSet<CustomMatchPointDefinition>(Collections.singleton(new CustomMatchPointDefinition("jobs", rule)))), null);
        configurer.refresh();

        // Resource lookups take the slashed form of the binary name, e.g.
        // com/fenvetra/.../pojo/PojoMatchPointConfigurerTest$NightlyJob, and ".class" is appended
        // for the file.
        String internalName = NightlyJob.class.getName().replace('.', '/');
        byte[] classFile;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(internalName + ".class")) {
            classFile = in.readAllBytes();
        }
        // The assertion takes a non-null byte array as the woven subclass; a null result would
        // mean the inherited rule left NightlyJob untouched.
        assertNotNull(engine.transform(getClass().getClassLoader(), internalName, null, null, classFile));
    }
}
