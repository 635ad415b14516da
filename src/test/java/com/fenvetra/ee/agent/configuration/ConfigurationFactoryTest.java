/*
 * Builds the agent configuration through ConfigurationFactory.create and checks what its
 * credential resolver reports. Each test first sets the agent properties on the current
 * AgentConfiguration, then creates the configuration, waits on the resolver and reads its results.
 * The tests cover the account and node names, a Windows path that keeps its backslashes, the case
 * with neither names nor callback, and a callback that marks a self-service node.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.appagent.kernel.selfservice.NodeIdentityResolver;
import com.fenvetra.ee.agent.resolver.CredentialResolver;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The credential resolver with the provider the agent's configuration manager creates. The first commit hides the
 * names of the settings, so every name is blank: an argument under the blank name stands for each of them here.
 */
public class ConfigurationFactoryTest {

    private final AgentLogger logger = new LoggerAdapter(Logger.getLogger(ConfigurationFactoryTest.class.getName()));

    @Before
    public void initConfiguration() {
        // Runs before every test; each test then sets its own properties on getCurrent().
        AgentConfiguration.init(logger);
    }

    @Test
    public void theAgentArgumentsGiveTheControllerTheAccountAndTheNodeNames() throws Exception {
        // One setting with a blank key and value "sample"; since every setting name is blank here,
        // the application, node, host and account all read "sample".
        AgentConfiguration.getCurrent().setAgentProperties("=sample");
        // The fourth argument, "access-key", comes back as the password.
        CredentialResolver resolver = ConfigurationFactory.create(logger, "/agent", null, "access-key").getResolver();

        // waitFor answers true when the settings were collected in time.
        assertTrue(resolver.waitFor(1L, 10L));
        assertEquals("sample", resolver.getApplicationName());
        assertEquals("sample", resolver.getToken().getNodeName());
        assertEquals("sample", resolver.getCredentials().getControllerHost());
        assertEquals("sample", resolver.getCredentials().getAccount());
        assertEquals("access-key", resolver.getCredentials().getPassword());
    }

    @Test
    public void aWindowsKeyStorePathInTheAgentArgumentsKeepsItsBackslashes() throws Exception {
        // The backslashes must survive the parsing of the properties string unchanged.
        AgentConfiguration.getCurrent().setAgentProperties("=C:\\keys\\trust.jks");
        CredentialResolver resolver = ConfigurationFactory.create(logger, "/agent", null, null).getResolver();

        assertTrue(resolver.waitFor(1L, 10L));
        assertEquals("C:\\keys\\trust.jks", resolver.getCredentials().getKeyStoreFile());
    }

    @Test
    public void withoutNodeNamesNorCallbackTheSettingsAreNotCollected() throws Exception {
        // With no properties and a null callback, waitFor answers false and no token is made.
        AgentConfiguration.getCurrent().setAgentProperties(null);
        CredentialResolver resolver = ConfigurationFactory.create(logger, "/agent", null, null).getResolver();

        assertFalse(resolver.waitFor(1L, 10L));
        assertFalse(resolver.hasToken());
    }

    @Test
    public void aMissingNodeNameIsLeftToTheCallbackAndMarksASelfServiceNode() throws Exception {
        AgentConfiguration.getCurrent().setAgentProperties(null);
        NodeIdentityResolver callback = new NodeIdentityResolver();
        // With a callback, waitFor succeeds; the token holds this same callback, still pending,
        // and is flagged as a self-service node.
        CredentialResolver resolver = ConfigurationFactory.create(logger, "/agent", callback, null).getResolver();

        assertTrue(resolver.waitFor(1L, 10L));
        NodeNameSink names = resolver.getToken();
        assertTrue(callback.isPending());
        assertSame(callback, names.getResolverCallback());
        assertTrue(names.isSelfService());
    }
}
