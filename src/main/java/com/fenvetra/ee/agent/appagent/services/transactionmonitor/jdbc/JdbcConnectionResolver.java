/*
 * Works out and keeps facts about one JDBC connection for a transaction node: its URL, provider,
 * vendor, product version, host, database name, version code and a connection id. Most getters
 * compute a value once and store it in a field, so later calls return the stored value until a
 * setter or clearSqlProfile changes it. resolveUrl is the hub: it picks the connection to use (the
 * base one or a CacheRegistry wrapper), finds the URL through JdbcProviderResolver or the driver
 * metadata, applies a matching JDBC rule, and tags the connection with an id. Host, database and
 * version code come from parsing that URL with JDBCURLTokenizer. Parsed URLs are kept in a bounded
 * cache shared by all instances, and Sybase-specific readers fill in any fields still empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedBackend;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinitionLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.sql.JDBCURLTokenizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

public class JdbcConnectionResolver extends TransactionNode
{
    private static final Logger log;

    /**
     * Set by resolveUrl when a JDBC matcher fits the URL; the URL is then replaced by the rule's
     * name.
     */
    protected StringMatchRule urlRule;
    ResolvedBackend customBackend;
    protected boolean proxied;

    /**
     * The connection this resolver falls back to wherever connection is still null: provider
     * detection, metadata, tagging and server info.
     */
    protected Connection baseConnection;

    /**
     * Assigned only inside resolveUrl, so before that call every method that needs a connection
     * uses baseConnection.
     */
    protected Connection connection;
    private String url = null;
    private String dbTypeName = null;
    private String overrideUrl;
    private JDBCProvider provider;
    private DatabaseMetaData metaData;

    /**
     * With the profile cleared, the next getDbName, getServerName or initStartTime reparses
     * through loadServerInfo; fields that are already filled keep their values until overwritten.
     */
    public void clearSqlProfile() {
        this.sqlProfile = null;
    }
    JDBCURLTokenizer sqlProfile = null;
    String versionCode = null;
    String dbName = null;
    String serverName = null;
    String vendor = null;
    String productVersion = null;
    private String connectionId;
    /**
     * Shared by all instances and keyed by URL; volatile so the double-checked creation in
     * initCache publishes a fully built cache.
     */
    private static volatile BoundedCache<String, JDBCURLTokenizer> cache;
    /**
     * Log messages and match texts read by index, built once when the class loads.
     */
    private static final String[] strings = {decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))};

    static {
        log = Logger.getLogger(decodeString(toXorChars("")));
    }

    public JdbcConnectionResolver(AbstractExitCallInterceptor jdbcContext)
    {
        super(jdbcContext);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * For DB2 the type comes straight from JdbcProviderResolver on the current connection; any
     * other provider reuses resolveUrl. A null result is not stored, so the next call tries again.
     */
    public String getDbType() {
        if (this.dbTypeName != null) {
            return this.dbTypeName;
        }
        if (this.getProvider() != JDBCProvider.DB2) {
            this.dbTypeName = this.resolveUrl();
        } else {
            try {
                this.dbTypeName = JdbcProviderResolver.resolveConnectionUrl(this.connection, this.getProvider(), this);
            }
            catch (Exception ex) {
                log.warn(strings[3], ex);
                return null;
            }
        }
        return this.dbTypeName;
    }

    public String resolveUrl()
    {
        // The flag is read once, so every branch in this call sees the same value.
        int ante = ControlFlags.flag;
        // A URL supplied through setUrl or found by an earlier call returns at once, which also
        // skips choosing the connection and tagging it.
        if (this.url != null) {
            return this.url;
        }
        try {
            // A proxied resolver uses the base connection as it is and registers its class; it is
            // wrapped only when the flag is set.
            if (this.proxied) {
                this.connection = this.baseConnection;
                JdbcConnectionTypeRegistry.getInstance().register(this.connection.getClass());
                if (ante != 0) {
                    this.connection = CacheRegistry.getInstance().wrapConnection(this.baseConnection);
                }
            }
            else {
                this.connection = CacheRegistry.getInstance().wrapConnection(this.baseConnection);
            }
            this.url = null;
            // Sources are tried in order: extractUrl, then resolveConnectionUrl. When the flag is
            // zero and a connection exists, the metadata step is skipped even if the URL is still
            // null, so metadata is consulted only when there is no connection or the flag is set.
            resolve: {
                if (this.connection != null) {
                    this.url = JdbcProviderResolver.extractUrl(this);
                    if (this.url != null) {
                        break resolve;
                    }
                    this.url = JdbcProviderResolver.resolveConnectionUrl(this.connection, this.getProvider(), this);
                    if (ante == 0) {
                        break resolve;
                    }
                }
                final TransactionContext txContext = TransactionMonitorService.getInstance().getCurrentContext();
                // The metadata URL is fetched only inside a tracked transaction; otherwise the URL
                // stays null. The provider's enum name is the final fallback.
                if (txContext != null && txContext.shouldTrack()) {
                    this.url = this.getMetaData().getURL();
                    if (this.url == null) {
                        this.url = this.getProvider().name();
                    }
                }
            }
            if (log.isTraceEnabled()) {
                log.trace(strings[2] + this.getProvider() + strings[1] + this.url);
            }
            this.urlRule = TransactionDefinitionLoader.findJdbcMatcher(this.url);
            if (this.urlRule != null) {
                this.url = this.urlRule.getRuleName();
            }
            // The id tag goes on the wrapped connection when there is one, and on the base
            // connection otherwise.
            Connection tagConnection = this.connection;
            if (tagConnection == null) {
                tagConnection = this.baseConnection;
            }
            // An existing tag is reused, so every resolver sees the same id for the same
            // connection; the id is reloaded and overwritten only when the flag is set.
            if (JdbcContextFacade.hasTag(tagConnection)) {
                this.connectionId = JdbcContextFacade.getTag(tagConnection);
                if (ante != 0) {
                    this.connectionId = this.loadConnectionId(tagConnection);
                    JdbcContextFacade.setTag(tagConnection, this.connectionId);
                }
            }
            else {
                this.connectionId = this.loadConnectionId(tagConnection);
                JdbcContextFacade.setTag(tagConnection, this.connectionId);
            }
            return this.url;
        }
        catch (Exception e) {
            log.warn(strings[3], e);
            return null;
        }
    }

    // Returns a random id when the property is set, otherwise queries the id from matching databases.
    private String loadConnectionId(final Connection connection) {
        if (SystemProperties.getProperty(strings[14]) != null) {
            return UUID.randomUUID().toString();
        }
        if (connection != null && connection.getClass().getName().startsWith(strings[12])) {
            try {
                final DatabaseMetaData dbmd = connection.getMetaData();
                // indexOf(...) != 0 rejects any product name or version that does not begin with
                // the expected text, so the query runs only for that one database family.
                if (dbmd.getDatabaseProductName().indexOf(strings[13]) != 0
                        || dbmd.getDatabaseProductVersion().indexOf(strings[8]) != 0) {
                    return null;
                }
                // The finally blocks close the result set and then the statement, even when the
                // query throws.
                final Statement s = connection.createStatement();
                String sid;
                try {
                    final ResultSet rs = s.executeQuery(strings[9]);
                    try {
                        rs.next();
                        // The id is the first column of the first row the query returns.
                        sid = rs.getString(1);
                    }
                    finally {
                        rs.close();
                    }
                }
                finally {
                    s.close();
                }
                if (log.isDebugEnabled()) {
                    log.debug(strings[11] + connection + strings[10] + sid);
                }
                return sid;
            }
            catch (SQLException sqle) {
                log.error(strings[7], sqle);
                // The result is null whatever the flag is; the flag only decides whether the
                // closing debug message is logged first.
                if (ControlFlags.flag == 0) {
                    return null;
                }
            }
        }
        log.debug(strings[6]);
        return null;
    }

    /**
     * Returns the version code, which loadSqlProfile sets to the URL's port as text; a URL on port
     * 5432 gives "5432".
     */
    public String initStartTime() {
        if (this.sqlProfile == null) {
            this.loadServerInfo();
        }
        return this.versionCode;
    }

    public String getDbName() {
        if (this.sqlProfile == null) {
            this.loadServerInfo();
        }
        return this.dbName;
    }

    /**
     * A known provider other than OTHER supplies the vendor, and when the flag is zero that value
     * is final. Otherwise the metadata product name replaces it, an empty name falls back to
     * OTHER's vendor, and an exception keeps whatever value was already set.
     */
    public String getVendor2() {
        if (this.vendor == null) {
            this.provider = this.getProvider();
            if (this.provider != null && this.provider != JDBCProvider.OTHER) {
                this.vendor = this.getProvider().getVendor();
                if (ControlFlags.flag == 0) {
                    return this.vendor;
                }
            }
            try {
                this.vendor = this.getMetaData().getDatabaseProductName();
                if (StringUtils.isEmpty(this.vendor)) {
                    this.vendor = JDBCProvider.OTHER.getVendor();
                }
            }
            catch (Exception ex) {
                log.warn(strings[5] + ex);
            }
        }
        return this.vendor;
    }

    public void setMetaData(final DatabaseMetaData t) {
        this.metaData = t;
    }

    /**
     * The result is cached and can be preset with setMetaData. The wrapped connection is
     * preferred, but when the flag is set the base connection's metadata replaces it.
     */
    protected DatabaseMetaData getMetaData() throws SQLException
    {
        if (this.metaData == null) {
            if (this.connection != null) {
                this.metaData = this.connection.getMetaData();
                if (ControlFlags.flag != 0) {
                    this.metaData = this.baseConnection.getMetaData();
                }
            }
            else {
                this.metaData = this.baseConnection.getMetaData();
            }
        }
        return this.metaData;
    }

    /**
     * A detected provider is not stored here, so detection runs again on every call until
     * setProvider or getVendor2 stores one.
     */
    public JDBCProvider getProvider() {
        if (this.provider == null) {
            return this.detectProvider();
        }
        return this.provider;
    }

    public void setProvider(final JDBCProvider provider) {
        this.provider = provider;
    }

    /**
     * Looks up the provider by the connection's class name. On any Throwable it records OTHER
     * under that class name in providerByUrl and returns OTHER.
     */
    private JDBCProvider detectProvider() {
        final Connection target = (this.connection != null) ? this.connection : this.baseConnection;
        final String cname = target.getClass().getName();
        JDBCProvider provider;
        try {
            provider = JdbcProviderResolver.getProvider(cname);
        }
        catch (Throwable e) {
            log.error(strings[4] + target.getClass(), e);
            JdbcProviderResolver.providerByUrl.put(cname, JDBCProvider.OTHER);
            provider = JDBCProvider.OTHER;
        }
        return provider;
    }

    public String getServerName() {
        if (this.sqlProfile == null) {
            this.loadServerInfo();
        }
        return this.serverName;
    }

    /**
     * Parses the URL first. For Sybase it then chooses a name reader by the prefix of the
     * connection class. The reader only fills fields the URL left empty: serverName from the
     * catalog name, dbName from part 0 and versionCode from part 1.
     */
    private void loadServerInfo() {
        this.loadSqlProfile();
        ConnectionNameSource ns = null;
        final Connection target = (this.connection != null) ? this.connection : this.baseConnection;
        if (this.getProvider().equals(JDBCProvider.SYBASE)) {
            final String connClass = target.getClass().getName();
            if (log.isDebugEnabled()) {
                log.debug(strings[17] + connClass);
            }
            if (connClass.startsWith(strings[16])) {
                ns = ConnectionNameReader.getInstance();
            }
            else if (connClass.startsWith(strings[18])) {
                ns = ConnectionUrlExtractor.getInstance();
            }
        }
        if (ns != null) {
            if (StringUtils.isEmpty(this.serverName)) {
                this.serverName = ns.getCatalogName(target);
            }
            if (StringUtils.isEmpty(this.dbName) || StringUtils.isEmpty(this.versionCode)) {
                final String[] names = ns.getNameParts(target);
                if (StringUtils.isEmpty(this.dbName)) {
                    this.dbName = names[0];
                }
                if (StringUtils.isEmpty(this.versionCode)) {
                    this.versionCode = names[1];
                }
            }
        }
    }

    /**
     * An override URL takes precedence over resolveUrl. dbName and versionCode are set only when
     * the parsed URL names a database, while serverName is always taken from the host. If there is
     * no URL or parsing throws, sqlProfile stays null and the next getter tries again.
     */
    private void loadSqlProfile() {
        try {
            String url = null;
            if (this.overrideUrl != null) {
                url = this.overrideUrl;
            }
            else {
                url = this.resolveUrl();
            }
            if (url != null) {
                this.sqlProfile = getCachedProfile(url);
                if (this.sqlProfile == null) {
                    (this.sqlProfile = new JDBCURLTokenizer(url)).parse();
                    cacheProfile(url, this.sqlProfile);
                }
                if (this.sqlProfile.getDatabase() != null) {
                    this.dbName = this.sqlProfile.getDatabase();
                    this.versionCode = String.valueOf(this.sqlProfile.getPort());
                }
                this.serverName = this.sqlProfile.getHost();
            }
        }
        catch (Exception e) {
            log.warn(strings[0], e);
        }
    }

    /**
     * Returns the parsed profile cached for this URL, creating the shared cache first if needed.
     */
    private static JDBCURLTokenizer getCachedProfile(final String url) {
        initCache();
        return (JDBCURLTokenizer)cache.get(url);
    }

    private static void cacheProfile(final String url, final JDBCURLTokenizer profile) {
        initCache();
        cache.put(url, profile);
    }

    /**
     * The cache is created at most once, with the service's cache configuration and a bound of 20
     * entries; the second null check inside the lock stops two threads from each building one.
     */
    private static void initCache() {
        if (cache == null) {
            synchronized (JdbcConnectionResolver.class) {
                if (cache == null) {
                    cache = new BoundedCache(TransactionMonitorService.getCacheConfig(), 20);
                }
            }
        }
    }

    public void setVersionCode(final String versionCode) {
        this.versionCode = versionCode;
    }

    public void setDbName(final String dbName) {
        this.dbName = dbName;
    }

    public void setServerName(final String serverName) {
        this.serverName = serverName;
    }

    public void setVendor(final String vendor) {
        this.vendor = vendor;
    }

    /**
     * A failed lookup leaves the value null, so the next call queries the metadata again.
     */
    public String getProductVersion() {
        if (this.productVersion == null) {
            try {
                this.productVersion = this.getMetaData().getDatabaseProductVersion();
            }
            catch (Exception ex) {
                log.warn(strings[15], ex);
                this.productVersion = null;
            }
        }
        return this.productVersion;
    }

    public void setProductVersion(final String productVersion) {
        this.productVersion = productVersion;
    }

    public void setOverrideUrl(final String overrideUrl) {
        this.overrideUrl = overrideUrl;
    }

    public String getConnectionId() {
        return this.connectionId;
    }

    /**
     * Only a single-character input is changed, XOR-ed with 'g'; longer inputs are returned as
     * they are, and decodeString then applies its five-character key by position.
     */
    private static char[] toXorChars(final String s) {
        final char[] data = s.toCharArray();
        if (data.length == 1) {
            data[0] ^= 'g';
        }
        return data;
    }

    private static String decodeString(final char[] data) {
        for (int k = 0, n = data.length; k < n; ++k) {
            data[k] ^= "yJ\u0015\"g".charAt(k % 5);
        }
        return new String(data).intern();
    }
}
