/*
 * Keeps the raw-SQL setting current from two sources, the controller's application configuration
 * and a service property. When the setting may have changed, it notifies the ConnectionRuleSet.
 * The constructor registers the instance for property and config-data changes, then replays the
 * current properties through servicePropertyChanged, so startup and later updates take the same
 * path. Both sources are held in volatile statics, and isRawSqlEnabled returns true when either
 * one is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.Subscribe;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class RawSqlConfigListener implements ServicePropertyListener, ConfigListener {

    private static final Logger logger = Logger.getLogger(decodeString(xorChars("")));

    private static final String[] strings;

    static {
        strings = new String[8];
    }

    /**
     * Static and volatile: configuration callbacks write it and isRawSqlEnabled may read it from
     * other threads, so every instance sees the last value written.
     */
    private volatile static boolean rawSqlEnabled;

    private volatile static boolean rawSqlProperty;

    /**
     * This initializer runs at construction, after class initialization has already filled
     * strings.
     */
    private String watchedProperty = RawSqlConfigListener.strings[7];

    private ConnectionRuleSet collector;

    public RawSqlConfigListener(ConfigData configData, IConfigManager configManager, ConnectionRuleSet collector) {
        this.collector = collector;
        configManager.registerConfigPropertyChangeListener(strings[6], new String[]{this.watchedProperty, RawSqlConfigListener.strings[4]}, this);
        configManager.registerConfigPropertyChangeListener(this);
        configManager.registerConfigDataChangeListener((ReflectionUtil.getClassKey(getClass())), this);
        // Applied last, once collector is assigned, because the replay can reach refreshRawSql,
        // which calls collector.onRawSqlChanged.
        applyProperties(configData.getProperties());
    }

    public static boolean isRawSqlEnabled() {
        return (rawSqlEnabled || rawSqlProperty);
    }

    public void onRequest(RestRequest request) {
    }

    public void applyConfiguration(RestRequest request) {
        ApplicationConfiguration appConfig = request.getApplicationConfiguration();
        // A request without application configuration leaves rawSqlEnabled untouched and notifies
        // no one.
        if (appConfig == null) {
            return;
        }
        rawSqlEnabled = appConfig.getCallGraphConfiguration().isRawSQL();
        refreshRawSql();
    }


    public void servicePropertyChanged(String propertyBundle, String propertyName, String newValue) {
        logger.info(RawSqlConfigListener.strings[5] + propertyName + RawSqlConfigListener.strings[3] + newValue);
        // When the watched property becomes true, JdbcContextFacade.flush is called. If
        // AgentFlags.stateEe is 0, processing ends here; otherwise it falls through to the raw-SQL
        // check below.
        if (this.watchedProperty.equals(propertyName)) {
            boolean on = Boolean.parseBoolean(newValue);
            if (on) {
                JdbcContextFacade.flush();
            }
            if (AgentFlags.stateEe == 0) {
                return;
            }
        }
        if (propertyName.equals(RawSqlConfigListener.strings[4])) {
            // Parsed with false as the default passed to StringUtils.toBoolean, then the collector
            // is notified.
            rawSqlProperty = StringUtils.toBoolean(newValue, false);
            refreshRawSql();
        }
    }


    @Subscribe(name = "oracle-clientid-index", defaultValue = "1",
            description = "Oracle client-id index for dbcam integration")
    public void setClientIdIndex(int slot) {
        JdbcTagger.setSlot(slot);
    }

    private void applyProperties(Map<String, String> properties) {
        // stateEe is read once before the loop. When it is non-zero, the loop stops after the
        // first entry keySet yields, so a map of three properties applies only one.
        int i = AgentFlags.stateEe;
        for (String key : properties.keySet()) {
            String value = properties.get(key);
            servicePropertyChanged(RawSqlConfigListener.strings[6], key, value);
            if (0 != i) {
                break;
            }
        }
    }

    private void refreshRawSql() {
        // While the kernel is disabled, nothing is logged and the collector is not told, even
        // though the flags above have already changed.
        if (!AgentKernel.getInstance().isDisabled()) {
            if (logger.isDebugEnabled()) {
                logger.debug(RawSqlConfigListener.strings[2] + rawSqlProperty + RawSqlConfigListener.strings[1]
                        + RawSqlConfigListener.strings[0] + rawSqlEnabled + "");
            }
            collector.onRawSqlChanged();
        }
    }

    static {
        RawSqlConfigListener.strings[0] = decodeString(xorChars(""));
        RawSqlConfigListener.strings[1] = decodeString(xorChars(""));
        RawSqlConfigListener.strings[2] = decodeString(xorChars(""));
        RawSqlConfigListener.strings[3] = decodeString(xorChars(""));
        RawSqlConfigListener.strings[4] = decodeString(xorChars(""));
        RawSqlConfigListener.strings[5] = decodeString(xorChars(""));
        RawSqlConfigListener.strings[6] = decodeString(xorChars(""));
        RawSqlConfigListener.strings[7] = decodeString(xorChars(""));
    }

    /*****************     String decoder   *********************/

    private static char[] xorChars(String str) {
        // Alters only one-character input; longer input passes to decodeString as is.
        char[] data = str.toCharArray();
        int len = data.length;
        if (len == 1) data[0] ^= 54;
        return data;
    }

    private static String decodeString(char[] array) {
        for (int i=0, len=array.length; i<len; i++) {
            switch (i % 5) {
                case 0: array[i] ^= 85; continue;
                case 1: array[i] ^= 119; continue;
                case 2: array[i] ^= 46; continue;
                case 3: array[i] ^= 78; continue;
                default: array[i] ^= 54;
            }
        }
        return new String(array).intern();
    }
}
