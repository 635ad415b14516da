package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides whether a throwable's type is one of the ignored exception types: the defaults plus those from the
 * configuration property.
 */
public class ErrorIgnoreFilter implements ServicePropertyListener
{

    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    /**
     * Name of the configuration property listing further ignored exception types.
     */
    public static final String CONFIG_PROPERTY = decode(toChars(""));

    private final static String[] messages = new String[] {
            decode(toChars("")),
            decode(toChars(""))
    };


    /**
     * The exception type names to ignore. Replaced as a whole when the configuration changes.
     */
    private volatile Set<String> ignoredTypes;            


    /**
     * Exception type names that are always ignored.
     */
    private static final Set<String> defaultIgnoredTypes;

    static
    {
        Set<String> m = new HashSet<String>();
        m.add(decode(toChars("")));
        m.add(decode(toChars("")));
        m.add(decode(toChars("")));
        m.add(decode(toChars("")));
        m.add(decode(toChars("")));
        m.add(decode(toChars("")));
        m.add(decode(toChars("")));
        defaultIgnoredTypes = m;
    }


    public ErrorIgnoreFilter(IConfigManager configSubsystem)
    {
        registerListener(configSubsystem);
        this.ignoredTypes = defaultIgnoredTypes;
        ErrorEventFactory.setIgnoreFilter(this);
    }

    private void registerListener(IConfigManager configSubsystem)
    {
        String[] changeProperties = new String[] {
            CONFIG_PROPERTY
        };
        configSubsystem.registerConfigPropertyChangeListener(messages[1], changeProperties, this);
    }

    public void servicePropertyChanged(String propName,
                                       String key,
                                       String value)
    {
        if (CONFIG_PROPERTY.equals(key))
        {
            Set<String> valuesFromConfig = StringUtils.toSet(value);      

            Set<String> ignoredTypes = new HashSet<String>();
            ignoredTypes.addAll(defaultIgnoredTypes);
            ignoredTypes.addAll(valuesFromConfig);

            if (logger.isDebugEnabled())
            {
                logger.debug(messages[0] +
                                         ignoredTypes.toString());
            }

            this.ignoredTypes = ignoredTypes;
        }
    }

    /**
     * Returns true if the Throwable's type is in the ignored set.
     * 
     * @param t a non-null throwable
     * @return whether the throwable type is ignored.
     */
    public boolean isIgnored(Throwable t)
    {
        String errorId = ClassNameUtil.getClassName(t.getClass());

        return this.ignoredTypes.contains(errorId);
    }

    // Decoding of the XOR-encoded string constants
    private static char[] toChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x6a;
        }
        return chars;
    }

    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
