/*
 * Gathers a username, credentials, a token, session info and hosts from registered providers. It
 * polls them until every kind that some provider offers has been filled, or until a timeout runs
 * out. Providers are added first with addProvider, and then waitFor is called. waitFor first asks
 * which kinds any provider offers, then loops over the providers and takes the first value
 * reported for each kind. Once collection succeeds, encrypted credentials cause the session id and
 * password to be decrypted through a vault, and the fields keep the results for the getters.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.security.credentialstore.CipherFactory;
import com.fenvetra.ee.util.security.credentialstore.CredentialVault;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility for obtaining credentials and other metadata from various providers.
 */
public class CredentialResolver {

    /** Denotes, that thread should wait forever for credentials returned from one or more providers. */
    public static final long INFINITE_TIMEOUT = -1;

    /**
     * Providers are kept in the order they were added, and this order decides which provider wins
     * when several can supply the same kind.
     */
    private final List<NamedExitCallCollector> providers;

    /**
     * Results filled by waitFor. Each stays null until a provider supplies it, and once set it is
     * not overwritten by later providers.
     */
    private String username;
    private ConfigGate credentials;
    private NodeNameSink token;
    private SessionInfo session;
    private String[] hosts;

    private static final String[] decodedStrings;

    // Decodes the message strings used in the exceptions below
    static {
        // Five message texts, read by index as the messages of the exceptions thrown below, filled
        // once when the class loads.
        decodedStrings = new String[5];
        char[] dataInternal0;
        int index0;
        int length0;
        char[] dataInternal1;
        int index1;
        int length1;
        char[] dataInternal2;
        int index2;
        int length2;
        char[] dataInternal3;
        int index3;
        int length3;
        char[] dataInternal4;
        int index4;
        int length4;

        dataInternal0 = "".toCharArray();for(length0=dataInternal0.length,index0=0;length0>index0;++index0){switch((index0 % 5)){case 0:dataInternal0[index0] ^= 39;break;case 1:dataInternal0[index0] ^= 72;break;case 2:dataInternal0[index0] ^= 55;break;case 3:dataInternal0[index0] ^= 29;break;case 4:dataInternal0[index0] ^= 34;break;}}decodedStrings[0] = new String(dataInternal0).intern();dataInternal1 = "".toCharArray();for(length1=dataInternal1.length,index1=0;length1>index1;++index1){switch((index1 % 5)){case 0:dataInternal1[index1] ^= 39;break;case 1:dataInternal1[index1] ^= 72;break;case 2:dataInternal1[index1] ^= 55;break;case 3:dataInternal1[index1] ^= 29;break;case 4:dataInternal1[index1] ^= 34;break;}}decodedStrings[1] = new String(dataInternal1).intern();dataInternal2 = "".toCharArray();for(length2=dataInternal2.length,index2=0;length2>index2;++index2){switch((index2 % 5)){case 0:dataInternal2[index2] ^= 39;break;case 1:dataInternal2[index2] ^= 72;break;case 2:dataInternal2[index2] ^= 55;break;case 3:dataInternal2[index2] ^= 29;break;case 4:dataInternal2[index2] ^= 34;break;}}decodedStrings[2] = new String(dataInternal2).intern();dataInternal3 = "".toCharArray();for(length3=dataInternal3.length,index3=0;length3>index3;++index3){switch((index3 % 5)){case 0:dataInternal3[index3] ^= 39;break;case 1:dataInternal3[index3] ^= 72;break;case 2:dataInternal3[index3] ^= 55;break;case 3:dataInternal3[index3] ^= 29;break;case 4:dataInternal3[index3] ^= 34;break;}}decodedStrings[3] = new String(dataInternal3).intern();dataInternal4 = "".toCharArray();for(length4=dataInternal4.length,index4=0;length4>index4;++index4){switch((index4 % 5)){case 0:dataInternal4[index4] ^= 39;break;case 1:dataInternal4[index4] ^= 72;break;case 2:dataInternal4[index4] ^= 55;break;case 3:dataInternal4[index4] ^= 29;break;case 4:dataInternal4[index4] ^= 34;break;}}decodedStrings[4] = new String(dataInternal4).intern();
    }


    public CredentialResolver() {
        providers = new ArrayList<NamedExitCallCollector>();
    }

    /**
     * Rejecting null here means the loops in waitFor never meet a null entry, since this is the
     * only place providers are added.
     */
    public void addProvider(NamedExitCallCollector provider) {
        if (provider ==null) {
            throw new NullPointerException(decodedStrings[0]);
        }
        
        providers.add(provider);
    }

    /**
     * Waits for credentials and metadata from all registered providers.
     *
     * @param timeout      time to wait [ms] for the results (0 not allowed, -1 or less for infinite waiting)
     * @param pollInterval poll interval [ms] for providers' result (must be positive)
     * @return true if all metadata was collected, false if the timeout elapsed
     * @throws IllegalArgumentException one of the parameters was not valid
     * @throws IllegalStateException    no provider for the required metadata registered, or decryption failed
     * @throws InterruptedException     something interrupted the waiting thread
     */
    public boolean waitFor(long timeout, long pollInterval)
            throws InterruptedException {
    	
    	// The flag is read once per call. When it is set, each pass over the providers stops after
    	// the first one, so only that provider is polled, and the any*Provider scans likewise
    	// consult only the first provider.
    	boolean forceWrite = AgentFlags.forceWrite;
    	
        if (timeout == 0L) {
        	
        					throw new IllegalArgumentException(decodedStrings[2] + timeout);
        }
        if (pollInterval <= 0L) {
        	
        					throw new IllegalArgumentException(decodedStrings[1] + pollInterval);
        }
        // For example, a timeout of -1 or -5 becomes Long.MAX_VALUE, so the loop ends only when
        // everything is collected, while a positive value such as 5000 is kept as is.
        if (timeout <=  INFINITE_TIMEOUT) {
        	
        	
        	timeout = Long.MAX_VALUE;
        }

        // These record which kinds at least one provider offers. They fix the target the loop must
        // reach, and a kind that no provider offers is not waited for.
        final boolean usernameProvider = anyUsernameProvider();
        final boolean credentialProvider = anyCredentialProvider();
        final boolean tokenProvider = anyTokenProvider();
        final boolean sessionProvider = anySessionProvider();
        final boolean hostProvider = anyHostProvider();
        if (!usernameProvider && !credentialProvider && !sessionProvider && !hostProvider) {
        	
        					throw new IllegalStateException(decodedStrings[3]);
        }

        boolean collected = false;
        long startTime = AgentIdentity.currentTimeMillis();
        // At least one pass always runs. Elapsed time is checked only after each pass and its
        // sleep, so a call can run past the timeout by up to one poll interval plus the time the
        // providers take.
        do {
            for (NamedExitCallCollector provider : providers) {
                // Each provider is handed to PendingMBeanRegistration.process on every pass,
                // before its values are read.
                PendingMBeanRegistration.process(provider);
                // First value wins: a value is taken only while the field is still empty, so
                // providers added earlier take precedence.
                if (!hasUsername() && provider.hasUsername()) {
                	
                                	
                    username = provider.getUsername();
                }
                if (!hasCredentials() && provider.hasCredentials()) {
                	
                	credentials = provider.getCredentials();
                }
                if (!hasToken() && provider.hasToken()) {
                	
                	token = provider.getToken();
                }
                if (!hasSession() && provider.hasSession()) {
                    session = provider.getSession();
                }
                if (!hasHosts() && provider.hasHosts()) {
                	
                	hosts = provider.getHosts();
                }
                // Collection is done when, for every kind, having a value matches having a
                // provider for it. For example, with only username and session providers, the
                // check passes once a username and a valid session are held while the other three
                // fields are still null.
                if (usernameProvider == hasUsername() && credentialProvider == hasCredentials() && tokenProvider == hasToken()
                                && sessionProvider == hasSession() && hostProvider == hasHosts()) {
                	
                	collected = true;
                	if(!forceWrite) break;
                    
                }
                if(forceWrite) break;
            }
            
            // The loop sleeps only when another pass is needed, so a completed collection returns
            // without further delay.
            if (!collected) {
            	
                Thread.sleep((int)pollInterval);
            }
        } while (!collected && AgentIdentity.currentTimeMillis() - startTime < timeout);

        // Decrypt data
        if (collected) {
            try {
            	
                // Decryption runs only when some provider offers credentials and the collected
                // credentials are marked encrypted. The session id is decrypted with the same
                // vault, and the session and credentials are each replaced by new objects carrying
                // the plain text.
                if (credentialProvider && credentials.isEncrypted()) {
                    final String keyStorePath = credentials.getKeyStorePath();
                    final String keyAlias = credentials.getKeyAlias();
                    final CredentialVault vault = new CipherFactory().create(keyStorePath, keyAlias);
                    final String decSessionId = vault.decrypt(session.getSessionId());
                    session = new SessionInfo(session.getName(), decSessionId, false);
                    // An empty password is left as it is instead of being passed to the vault.
                    if (!StringUtils.isEmpty(credentials.getPassword())) {
                        final String decPassword = vault.decrypt(credentials.getPassword());
                        credentials = new ConfigGate(credentials.getAccount(), credentials.getUser(), credentials.getRealm(), credentials.getScheme(), decPassword,
                                        credentials.isEncrypted(), credentials.getKeyStorePath(), credentials.getKeyAlias(), credentials.getOptions());
                    }
                }
            } catch (Exception e) {
            	
				// Any failure while building the vault or decrypting is rethrown as
				// IllegalStateException with the original as its cause, so callers see a single
				// unchecked type.
				throw new IllegalStateException(decodedStrings[4], e);
            }
        }
        // This is false only when the deadline passed before collection finished, and any fields
        // already filled remain set.
        return collected;
    }

    /**
     * Returns true as soon as one provider offers a username, and false for an empty provider
     * list. The four scans below follow the same pattern for their own kinds.
     */
    private boolean anyUsernameProvider() {
    	boolean forceWrite = AgentFlags.forceWrite;
        for (NamedExitCallCollector provider : providers) {
            if (provider.providesUsername()) {
                return true;
            }
            if(forceWrite) break;
        }
        return false;
    }

    private boolean anyCredentialProvider() {
    	boolean forceWrite = AgentFlags.forceWrite;
        for (NamedExitCallCollector provider : providers) {
            if (provider.providesCredentials()) {
                return true;
            }
            if(forceWrite) break;
        }
        return false;
    }

    private boolean anyTokenProvider() {
    	boolean forceWrite = AgentFlags.forceWrite;
        for (NamedExitCallCollector provider : providers) {
            if (provider.providesToken()) {
                return true;
            }
            if(forceWrite) break;
        }
        return false;
    }

    private boolean anySessionProvider() {
    	boolean forceWrite = AgentFlags.forceWrite;
        for (NamedExitCallCollector provider : providers) {
            if (provider.providesSession()) {
                return true;
            }
            if(forceWrite) break;
        }
        return false;
    }

    private boolean anyHostProvider() {
    	boolean forceWrite = AgentFlags.forceWrite;
        for (NamedExitCallCollector provider : providers) {
            if (provider.providesHosts()) {
                return true;
            }
            if(forceWrite) break;
        }
        return false;
    }

    public boolean hasUsername() {
    	
        return username != null;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasCredentials() {
    	
        return credentials != null;
    }

    public ConfigGate getCredentials() {
        return credentials;
    }

    /**
     * Null until a token has been collected.
     */
    public String getApplicationName() {
        return token != null ? token.getApplicationName() : null;
    }

    /**
     * Options of the collected credentials, or null before any credentials are held.
     */
    public Map<String, String> getResolverOptions() {
        return credentials != null ? credentials.getOptions() : null;
    }

    public boolean hasToken() {
    	
        return token != null;
    }

    public NodeNameSink getToken() {
    	
        return token;
    }

    public boolean hasSession() {
    	
        // A session counts only when both its name and its id are non-empty, so a session with a
        // blank id is not kept and later providers are still asked.
        return session != null && !StringUtils.isEmpty(session.getName()) && !StringUtils.isEmpty(session.getSessionId());
    }

    public SessionInfo getSession() {
    	
        return session;
    }

    public boolean hasHosts() {
        return hosts != null;
    }

    public String[] getHosts() {
        return hosts;
    }
}
