/*
 * Holds one account's credentials and a map of options, and derives the controller connection
 * settings from that map. Every option read goes through option, which returns null when no map
 * was given. So the host, SSL flag, key store file and key store password fall back to null or
 * false. The port is parsed from its option and falls back to 443 or 80, by the SSL option, when
 * the option is absent or not a number. toString combines the account, the user and these derived
 * settings.
 */
package com.fenvetra.ee.agent.resolver;

import java.util.Map;

/**
 * Credentials of an account: user, realm, scheme and password; an encrypted password is decrypted with
 * the key of the credential store at {@code keyStorePath}, opened with {@code keyAlias}. How the controller is
 * reached is read from the options, under the keys below.
 */
public class ConfigGate implements ResolverCredentials {

    // The first commit hides the names of the agent's controller options, so these are left blank.
    public static final String CONTROLLER_HOST = "";
    public static final String CONTROLLER_PORT = "";
    public static final String CONTROLLER_SSL_ENABLED = "";
    public static final String KEY_STORE_FILE = "";
    public static final String KEY_STORE_PASSWORD = "";

    private final String account;
    private final String user;
    private final String realm;
    private final String scheme;
    private final String password;
    private final boolean encrypted;
    private final String keyStorePath;
    private final String keyAlias;
    /**
     * Kept as the caller's map, so later changes to it show through every option getter.
     */
    private final Map<String, String> options;

    public ConfigGate(String account, String user, String realm, String scheme, String password, boolean encrypted,
            String keyStorePath, String keyAlias, Map<String, String> options) {
        this.account = account;
        this.user = user;
        this.realm = realm;
        this.scheme = scheme;
        this.password = password;
        this.encrypted = encrypted;
        this.keyStorePath = keyStorePath;
        this.keyAlias = keyAlias;
        this.options = options;
    }

    public String getAccount() {
        return account;
    }

    public String getUser() {
        return user;
    }

    public String getRealm() {
        return realm;
    }

    public String getScheme() {
        return scheme;
    }

    public String getPassword() {
        return password;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    private String option(String key) {
        // A null map counts as no options at all rather than throwing.
        return options == null ? null : options.get(key);
    }

    public String getControllerHost() {
        return option(CONTROLLER_HOST);
    }

    /** The port option, else the default port of HTTP or HTTPS. */
    public int getControllerPort() {
        try {
            // Trimming allows surrounding spaces, e.g. " 8090 " gives 8090. A missing option makes
            // trim throw NullPointerException and a non-number throws NumberFormatException; both
            // are runtime exceptions caught below.
            return Integer.parseInt(option(CONTROLLER_PORT).trim());
        } catch (RuntimeException e) {
            // E.g. no usable port option with the SSL option "true" gives 443; with the SSL option
            // absent it gives 80.
            return isSslEnabled() ? 443 : 80;
        }
    }

    public boolean isSslEnabled() {
        // parseBoolean gives true only for "true" in any letter case; null or any other text means
        // no SSL.
        return Boolean.parseBoolean(option(CONTROLLER_SSL_ENABLED));
    }

    public boolean hasKeyStore() {
        // An empty file name counts as no key store, the same as a missing one.
        return getKeyStoreFile() != null && getKeyStoreFile().length() > 0;
    }

    public String getKeyStoreFile() {
        return option(KEY_STORE_FILE);
    }

    public String getKeyStorePassword() {
        return option(KEY_STORE_PASSWORD);
    }

    /** Names the account and the controller; no password. */
    public String toString() {
        return "account=" + account + ", user=" + user + ", controller=" + getControllerHost() + ":" + getControllerPort()
                + ", ssl=" + isSslEnabled();
    }
}
