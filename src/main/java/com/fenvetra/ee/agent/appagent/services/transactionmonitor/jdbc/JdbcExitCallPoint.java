/*
 * Singleton exit-call detector for JDBC calls that treats every TransactionNode it receives as a
 * JdbcConnectionResolver. Property names are matched against decoded constants to pull values such
 * as URL, database type, server or database name from the resolver. collectProperties first
 * refreshes the resolver's URL from connection metadata before the base class gathers identifying
 * properties. generateDisplayName then names the backend from a custom backend, a default join of
 * schema, vendor, host and version, or the discovery rule snapshot. propertyKeys and
 * propertyValues are static arrays shared by every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class JdbcExitCallPoint extends BaseExitCallDetector {
	private static final Logger logger = Logger.getLogger(decodeXor(toXorChars("")));

    /**
     * Parallel to propertyValues by index: 0 is a decoded key, then schema, vendor, host, port,
     * major version and URL, so index 4 is the port entry.
     */
    private final static String[] propertyKeys = { decodeXor(toXorChars("")), JDBCExitCallConstants.SCHEMA.name(),
        JDBCExitCallConstants.VENDOR.name(), JDBCExitCallConstants.HOST.name(), JDBCExitCallConstants.PORT.name(),
        JDBCExitCallConstants.MAJOR_VERSION.name(), JDBCExitCallConstants.URL.name() };

    /**
     * Only slot 4 is written in this class; the other slots stay null and the whole array goes to
     * buildDisplayName.
     */
    private final static String[] propertyValues = new String[propertyKeys.length];
    private static final String emptyString = "";

    /**
     * Created during static initialization before strings is assigned, so the constructor must not
     * read strings or it would see null.
     */
    private final static JdbcExitCallPoint instance = new JdbcExitCallPoint();

    private JdbcExitCallPoint() {
        super(ExitCallRules.getJdbcRule());
        // the value for the port key is always empty
        propertyValues[4] = emptyString;
    }

    public static JdbcExitCallPoint getInstance() {
        return instance;
    }

	/**
	 * Any exception, including a failed cast of the node, is logged at warn and turns into a null
	 * key.
	 */
	@Override
	public String getOldFashionedCacheKey(TransactionNode runtimeEntity, Object exceptionOrNull) {
		try {
			JdbcConnectionResolver resolver = (JdbcConnectionResolver)runtimeEntity;
			return resolver.resolveUrl();
			
		}			
		catch (Exception ex) {
			logger.warn(strings[3], ex);
		}
		return null;
	}

	/**
	 * Differs from getRuntimeValue only for the strings[6] property, where it yields the database
	 * type instead of the resolved URL; all other names go through resolveValue.
	 */
	@Override
	public String evaluateRuntimeValue(ExitPointProperty property,
			TransactionNode runtimeEntity, Object exceptionOrNull) {
		JdbcConnectionResolver resolver = (JdbcConnectionResolver)runtimeEntity;
		if (property.getName().equals(strings[6])) {
			return resolver.getDbType();
			
		}
		return resolveValue( property, resolver, exceptionOrNull);
	}

    
	/**
	 * Compares the name against five constants in turn; an unknown name is logged at debug and
	 * then rejected with IllegalStateException, so callers must only pass names this class knows.
	 */
	private String resolveValue(ExitPointProperty property,
			JdbcConnectionResolver resolver, Object exceptionOrNull) {
		if (property.getName().equals(strings[16])) {
			return resolver.getServerName();
		}
		else if (property.getName().equals(strings[15])) {
			return resolver.getDbName();
		}
		else if (property.getName().equals(strings[17])) {
			return resolver.initStartTime();	
		}
		else if (property.getName().equals(strings[10])) {
			return resolver.getVendor2();
		}
		else if (property.getName().equals(strings[12])) {
			return resolver.getProductVersion();
			
		}
		logger.debug(strings[14] + property.getName());
		throw new IllegalStateException(strings[13] + property.getName() + strings[11]);
	}
	
	/**
	 * Same dispatch as evaluateRuntimeValue, except that the strings[6] property resolves to the
	 * URL.
	 */
	@Override
	public String getRuntimeValue(ExitPointProperty property,
			TransactionNode runtimeEntity, Object exceptionOrNull) {
		JdbcConnectionResolver resolver = (JdbcConnectionResolver)runtimeEntity;
		if (property.getName().equals(strings[6])) {
			return resolver.resolveUrl();
		}
		return resolveValue( property, resolver, exceptionOrNull);
	}
	
    @Override
    public boolean isEnabled() {
        return config.isEnabled();
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object target, String filteredClassName,
            String filteredMethodName, Object[] filteredParams, Throwable exception, Object result,
            TransactionNode resolver) throws Exception {

        JdbcConnectionResolver jdbcResolver = (JdbcConnectionResolver) resolver;
        // The key array is sized from the JDBC rule's identity values on every call and filled by
        // collectProperties, which returns null when connection metadata cannot be read.
        Map<String, String> identifyingProperties = collectProperties(
            new String[ExitCallRules.getJdbcRule().getIdentityValues().length], resolver
            .getSnapshot(), resolver, target);
        // A custom backend's name is added under strings[5], replacing any value collectProperties
        // stored for that key.
        if (jdbcResolver.customBackend != null) {
            identifyingProperties.put(strings[5], jdbcResolver.customBackend.getName());
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[4] + identifyingProperties + strings[2] + strings[0] + jdbcResolver.getProvider().name() + emptyString);
        }

        return identifyingProperties;
    }

    /**
     * Sets the override URL from metadata and clears the SQL profile before delegating; on
     * SQLException it logs at info and returns null without calling the base class, and
     * generateDisplayName treats that null as no name.
     */
    @Override
    public Map<String, String> collectProperties(String[] serverKeys, BackendDiscoveryRule snapshot,
            TransactionNode resolver, Object target) {

        JdbcConnectionResolver jdbcResolver = (JdbcConnectionResolver) resolver;
        
        try {
            jdbcResolver.setOverrideUrl(jdbcResolver.getMetaData().getURL());
            jdbcResolver.clearSqlProfile();
        } catch (SQLException e) {
            logger.info(String.format(strings[7], jdbcResolver), e);
            return null;
        }
        return super.collectProperties(serverKeys, snapshot, resolver, target);
    }

    /**
     * Picks the name in this order: the custom backend name; null when there are no identifying
     * properties; a default join when there is no rule snapshot or the config uses its default
     * definition; otherwise buildDisplayName with the snapshot.
     */
    @Override
    protected String generateDisplayName(Object target, String filteredClassName, String filteredMethodName,
            Object[] filteredParams, Throwable exception, Object result, TransactionNode resolver,
            Map<String, String> identifyingProperties, Map<String, String> serverProperties) {
        String backendDisplayName = null;
        JdbcConnectionResolver jdbcResolver = (JdbcConnectionResolver) resolver;
        try {
            if (jdbcResolver.customBackend != null) {
                backendDisplayName = jdbcResolver.customBackend.getName();
                return backendDisplayName;
            }

            if (identifyingProperties == null) {
                return null;
            }

            BackendDiscoveryRule ruleSnapshot = resolver.getSnapshot();
            if (ruleSnapshot == null || config.usesDefaultDefinition()) {
                // default naming: join schema, vendor, host and major version
                String vendor = jdbcResolver.getProvider() == null || jdbcResolver.getProvider() == JDBCProvider.OTHER ? identifyingProperties
                        .get(JDBCExitCallConstants.VENDOR.name())
                    : jdbcResolver.getProvider().getVendor();
                String schema = identifyingProperties.get(JDBCExitCallConstants.SCHEMA.name());
                String host = identifyingProperties.get(JDBCExitCallConstants.HOST.name());
                String majorVersion = identifyingProperties.get(JDBCExitCallConstants.MAJOR_VERSION.name());
        
        
                // Null or empty tokens are skipped: with schema and host set but vendor and major
                // version empty, the result is schema, separator, host.
                backendDisplayName = joinNonEmpty(schema, vendor, host, majorVersion);
                return backendDisplayName;
            }

            return buildDisplayName(propertyKeys, propertyValues, identifyingProperties, ruleSnapshot);
        } finally {
            if (logger.isDebugEnabled()) {
                // Prefers connection and falls back to baseConnection; with neither, nothing is
                // logged.
                Connection conn = jdbcResolver.connection != null ? jdbcResolver.connection : jdbcResolver.baseConnection;
                if (conn != null) {
                    logger.debug(strings[1] + backendDisplayName + emptyString + strings[2] + conn.getClass().getName() +
                        strings[0] + jdbcResolver.getProvider().name() + emptyString);
                }
            }
        }
    }

    @Override
    protected String getSeparator() {
        return emptyString;
    }

    /**
     * The separator goes only between kept tokens, never before the first one, because it is
     * appended only when the builder already holds text.
     */
    private String joinNonEmpty(String... tokens) {
    	StringBuilder sb = new StringBuilder();
        for (String str : tokens) {
            if (StringUtils.isNotEmpty(str)) {
                if (sb.length() != 0) {
                    sb.append(emptyString);
                }
                sb.append(str);
            }
        }

        return sb.toString();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    @Override
    protected Map<String, String> resolveExtraProperties(Object target, String filteredClassName,
            String filteredMethodName, Object[] filteredParams, Throwable exception, Object result,
            TransactionNode resolver) throws Exception {

        Map<String, String> serverExtraProperties = super.resolveExtraProperties(target, filteredClassName,
            filteredMethodName, filteredParams, exception, result, resolver);

        // The extra entry strings[8] to strings[9] is added only for JDBC resolvers with a
        // connection id, creating the map if the base class returned null; otherwise the base
        // result, possibly null, is returned untouched.
        if ((resolver instanceof JdbcConnectionResolver) && ((JdbcConnectionResolver) resolver).getConnectionId() != null) {
        	if (serverExtraProperties == null) {
        		serverExtraProperties = new HashMap<String, String>();
        	}
            serverExtraProperties.put(strings[8], strings[9]);
            return serverExtraProperties;
        }

        return serverExtraProperties;
    }

    
    /**
     * Eighteen decoded entries, indexed 0 to 17 by the methods above.
     */
    private static final String[] strings = { decodeXor(toXorChars("")), decodeXor(toXorChars("")),
        decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
        decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
        decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
        decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars(""))
    };

    /**
     * Only a one-character string receives this extra XOR; strings of other lengths are returned
     * as is.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3c;
        }
        return chars;
    }

    /**
     * Decodes in place with a key cycling over five positions and interns the result.
     */
    private static String decodeXor(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 19;
                break;
            case 1:
                key = 7;
                break;
            case 2:
                key = 37;
                break;
            case 3:
                key = 13;
                break;
            default:
                key = 60;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
