/*
 * Value object for a clone's identity. equals compares application, componentName, node, host,
 * port and account, and leaves out the access key. hashCode hashes toString, which holds the same
 * fields, so equal configurations hash alike. parse never sets an access key, so a parsed
 * configuration differs from its source only in that key.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Who an agent clone reports as, and to which controller. Two configurations that name the same application,
 * tier, node, controller and account are the same clone. {@link #toString()} and {@link #parse(String)} are
 * each other's inverse, so that a name listed by the manager can be given back to it.
 */
public class AgentConfig {

    private final String applicationName;
    private final String componentName;
    private final String nodeName;
    private final String controllerHost;
    private final int controllerPort;
    private final String accountName;
    private final String accountAccessKey;

    public AgentConfig(String applicationName, String componentName, String nodeName, String controllerHost,
                       int controllerPort, String accountName, String accountAccessKey) {
        this.applicationName = applicationName;
        this.componentName = componentName;
        this.nodeName = nodeName;
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.accountName = accountName;
        this.accountAccessKey = accountAccessKey;
    }

    // Reads the form written by toString(): application/tier/node@host:port, then ;account when there is one.
    public static AgentConfig parse(String configString) {
        // Surrounding whitespace is dropped before parsing.
        String s = configString.trim();
        String account = null;
        // The last ';' splits off the account, so an account containing ';' is cut there. A
        // trailing ';' gives an empty account rather than null.
        int semicolon = s.lastIndexOf(';');
        if (semicolon >= 0) {
            account = s.substring(semicolon + 1);
            s = s.substring(0, semicolon);
        }
        // Searching from the end lets the names contain '@', but the host may contain neither '@'
        // nor ':'.
        int at = s.lastIndexOf('@');
        int colon = s.lastIndexOf(':');
        // A limit of -1 keeps empty fields, so "a//c@h:1" gives three names with an empty tier,
        // while "a/b@h:1" gives two and is rejected.
        String[] names = at < 0 ? new String[0] : s.substring(0, at).split("/", -1);
        // Also rejected when there is no '@', or when the last ':' comes before it, as in
        // "a/b/c:x@h".
        if (names.length != 3 || colon < at) {
            throw new IllegalArgumentException(configString);
        }
        // For "app/tier/node@host:8090;acct" this gives port 8090 and account "acct"; a
        // non-numeric port makes parseInt throw NumberFormatException.
        int port = Integer.parseInt(s.substring(colon + 1));
        return new AgentConfig(names[0], names[1], names[2], s.substring(at + 1, colon), port, account, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AgentConfig)) {
            return false;
        }
        AgentConfig other = (AgentConfig) o;
        return controllerPort == other.controllerPort && same(applicationName, other.applicationName)
                && same(componentName, other.componentName) && same(nodeName, other.nodeName)
                && same(controllerHost, other.controllerHost) && same(accountName, other.accountName);
    }

    private static boolean same(String a, String b) {
        // A null field equals only another null field.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Because the hash is taken from the text, a null name and the text "null" hash alike
        // without being equal; equal objects still share a hash.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(applicationName).append('/').append(componentName).append('/').append(nodeName)
                .append('@').append(controllerHost).append(':').append(controllerPort);
        // Without an account no ';' is written, and parse reads that back as a null account.
        if (accountName != null) {
            sb.append(';').append(accountName);
        }
        return sb.toString();
    }
}
