/*
 * Reacts to agent configuration changes for transaction monitoring. One watched property carries a
 * list of class and method pairs, which are turned into POJO method matches bound to
 * TracingInterceptor. A second property switches an enabled flag. The constructor registers a
 * settings listener and this object with the config manager, creates the interceptor manager and
 * binds the interceptor class by name. Each change to the match list clears, rebuilds and
 * reapplies the whole set. Initial config data only sets the flag, and isEnabled and getCount
 * expose the resulting state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoMethodMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciCoreContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TracingInterceptor;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionMonitorConfigListener implements ServiceConfigListener
{
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Registered separately for its own property; getCount reads its current value.
     */
    private final TransactionSettingsListener statistics;
    private final PojoInterceptorManager interceptorManager;
    /**
     * Starts true and stays so until a parsed config value replaces it; atomic because callbacks
     * write it while isEnabled may read it from other threads.
     */
    private final AtomicBoolean enabled;

    //Statics
    public static final String separator = "";

    /**
     * Indexed by position: 6 is the domain used at both registrations, 7 the statistics property,
     * 3 the match-list property, 1 the enabled property, and 0, 2, 4 and 5 prefix log messages.
     */
    private static final String[] strings = new String[] {
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
    };

    public TransactionMonitorConfigListener(IConfigManager configManager, BciCoreContext coreContext)
    {
        boolean guard = ControlFlags.breakGuard;
        statistics = new TransactionSettingsListener();
        this.enabled = new AtomicBoolean(true);

        configManager.registerConfigPropertyChangeListener(strings[6], strings[7],
                statistics);

        // This listener is called for two properties, and servicePropertyChanged tells them apart
        // by name.
        configManager.registerConfigPropertyChangeListener(strings[6], new String[]{
                strings[3], strings[1]}, this);
        
        interceptorManager = new PojoInterceptorManager(logger, coreContext);

        // Registers the interceptor class so it can be bound by name
        InterceptorClassRegistryBoot.bindClass(TracingInterceptor.class.getName(),
                TracingInterceptor.class);
        if (guard) ControlFlags.toggleState = !ControlFlags.toggleState;
    }

    public void applyConfigData(final ServiceConfig serviceConfig)
    {

        final Map<String, String> map = serviceConfig.getProperties();

        // A missing property map or missing flag leaves the current enabled value unchanged; the
        // match list is only set through property changes.
        if (map != null)
        {
            final String enabledFlag = map.get(strings[1]);
            if (enabledFlag != null)
                applyEnabledFlag(enabledFlag);
        }
    }

    public void servicePropertyChanged(final String domainName,
                                       final String propertyName,
                                       final String newValue)
    {
        boolean guard = ControlFlags.breakGuard;

        handled:
        try
        {
            if (propertyName.equals(strings[3]))
            {
                // Every change replaces the whole match set, so earlier entries are dropped before
                // the new list is added.
                interceptorManager.clear();
                
                if (StringUtil.isEmpty(propertyName))
                {
                    return;
                }

                final String[] newMatches = StringUtil.split(newValue);

                if (logger.isDebugEnabled())
                    logger.debug(strings[0] + Arrays.toString(newMatches));

                for (String match : newMatches)
                {
                    // The class name is the text before the first separator, and the method name
                    // starts one character past it. An entry with no separator makes indexOf
                    // return -1, so substring throws an exception that the catch below does not
                    // handle.
                    String className = match.substring(0, match.indexOf(separator));
                    String methodName = match
                                    .substring(match.indexOf(separator) + 1);
                    
                    PojoMethodMatch BCMethod
                                    = new PojoMethodMatch(POJOMatchType.MATCHES_CLASS, className, methodName, TracingInterceptor.class);

                    interceptorManager.add(BCMethod);

                    logger.info(strings[2]
                                    + className + separator + methodName);
                
                    if (guard) break;
                }

                // Matches are only applied once the loop has added all of them.
                interceptorManager.apply();

                // Leaving the labeled block skips the enabled-flag check, since the property name
                // has already matched the match-list property.
                if (!guard) break handled;
            }

            if (propertyName.equals(strings[1]))
            {
                applyEnabledFlag(newValue);
            }
        }
        catch (BciEngineException e)
        {
            // If add or apply throws, the exception is logged with this class's simple name. The
            // manager then stays cleared, and when add fails, apply is never reached.
            e.log(logger, this.getClass().getSimpleName()
                            + strings[4]);
        }

        if (ControlFlags.toggleState) ControlFlags.breakGuard = !guard;
    }
    private void applyEnabledFlag(String property)
    {
        // The current value is passed as the second argument to StringUtil.parseBoolean.
        final boolean enabledFlag = StringUtil.parseBoolean(property, enabled.get());
        enabled.set(enabledFlag);
        logger.info(strings[5] + enabled.get() + separator );
    }

    public boolean isEnabled()
    {
        return enabled.get();
    }

    public int getCount()
    {
        // Delegates to the settings listener registered in the constructor.
        return statistics.getCurrentValue();
    }

    // Strings shorter than two characters get an extra XOR with 10 before decoding
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) chars[0] ^= 10;
        return chars;
    }

    // Decodes with a repeating five-character XOR key
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; ++i)
            chars[i] ^= i % 5 == 0 ? '/'
                : i % 5 == 1 ? '^'
                : i % 5 == 2 ? 'm'
                : i % 5 == 3 ? 'K'
                : '\n';
        return new String(chars).intern();
    }
}
