/*
 * Holds the sampling and naming settings read from an XML config element: a sampling interval, an
 * optional data gatherer config and, when that config carries a user-defined name, that name. One
 * atomic counter drives shouldSample, which is true on every interval-th call made by any thread.
 * isSkipped is the negation of shouldSample, so calling both advances the counter twice.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.ConfigSource;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.matchrule.DataGathererConfigParser;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.concurrent.atomic.AtomicLong;

public class PojoIdentifier implements BciConfigurable
{
    /**
     * Kept as the fallback given to parseInt when the XML value is read.
     */
    private int interval = 10000; //default
    private String userName;
    private boolean userNameEnabled;
    private final AtomicLong counter = new AtomicLong(0);
    private MethodInvocationDataGathererConfig config;

    /***************
     * CONSTRUCTORS
     ***************/
    public PojoIdentifier(ConfigSource source)
    {
        parse(source.getElement());
    }

    /**********
     * HELPERS
     **********/
    private void parse(Element element)
    {
        // shouldSample divides by this value, so it must not be zero.
        interval = StringUtils.parseInt(XmlUtil.getValue((Node) element, strings[1]), interval);
        config = DataGathererConfigParser.parse(XmlUtil.getChild(element, strings[0]));
        if (config != null)
        {
            // A non-null config is expected to have an object data transformer here.
            String tmp = config.getObjectDataTransformer().getUserDefinedName();
            // userName is set only for a non-empty name; otherwise it stays null, as it is after
            // construction.
            userNameEnabled = StringUtils.isNotEmpty(tmp);
            if (userNameEnabled)
            {
                userName = tmp;
            }
        }
    }

    /********************
     * ACCESSOR / MUTATOR
     ********************/
    public String getUserName()
    {
        return userName;
    }

    public boolean isUserNameEnabled()
    {
        return userNameEnabled;
    }

    public boolean shouldSample()
    {
        // The counter is incremented before the test. With interval 10000, calls number 10000,
        // 20000 and so on return true, so the first call is not sampled.
        return counter.incrementAndGet() % interval == 0;
    }

    /** Whether this call is left out of the sample. */
    public boolean isSkipped()
    {
        // Calls shouldSample, so it advances the same shared counter.
        return !shouldSample();
    }

    /** Whether the identifier can name a transaction: by its user defined name or by its data gatherer. */
    public boolean isInterceptable()
    {
        return userNameEnabled || config != null;
    }

    public MethodInvocationDataGathererConfig getConfig()
    {
        return config;
    }

    public void setConfig(MethodInvocationDataGathererConfig c)
    {
        config = c;
    }

    /*************************************
     * HOUSEKEEPING (equals, hashCode, ...)
     *************************************/
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PojoIdentifier that = (PojoIdentifier) o;

        if (interval != that.interval) return false;
        if (config != null ? !config.equals(that.config) : that.config != null) return false;
        // AtomicLong keeps Object's identity equals, so two separately constructed identifiers
        // never compare equal, whatever their settings.
        if (counter != null ? !counter.equals(that.counter) : that.counter != null) return false;
        if (userName != null ? !userName.equals(that.userName) : that.userName != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        boolean z = AgentFlags.flagRe;
        int result = userName != null ? userName.hashCode() : 0;
        result = 31 * result + interval;
        // Uses the counter's identity hash, which matches the identity comparison in equals.
        result = 31 * result + (counter != null ? counter.hashCode() : 0);
        result = 31 * result + (config != null ? config.hashCode() : 0);

        if(AgentFlags.stateA)
        {
            z = !z;
            AgentFlags.flagRe = z;
        }
        return result;
    }

    @Override
    public String toString()
    {
        // The counter appears through AtomicLong's toString, which prints its current value.
        return strings[2] + userName + '\'' + strings[3] + interval + strings[5] + counter + strings[4] + config + '}';
    }

    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    // XOR-decodes an obfuscated string literal
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
