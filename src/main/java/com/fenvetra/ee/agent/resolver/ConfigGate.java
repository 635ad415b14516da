package com.fenvetra.ee.agent.resolver;

import java.util.Map;

/**
 * Credentials of an account: user, realm, scheme and password; an encrypted password is decrypted with
 * the key of the credential store at {@code keyStorePath}, opened with {@code keyAlias}.
 */
public class ConfigGate {

    private final String account;
    private final String user;
    private final String realm;
    private final String scheme;
    private final String password;
    private final boolean encrypted;
    private final String keyStorePath;
    private final String keyAlias;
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
}
