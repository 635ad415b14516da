package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class NamedExitCallCollector extends AbstractJdbcThreadStateTracker
{

    private static final Logger LOG;
    public static final int LOG_LEVEL_LIMIT = 5;
    private final BoundedCounter warnCounter = new BoundedCounter();
    private static final String[] MESSAGES = {decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))};

    static
    {
        LOG = Logger.getLogger(decodeString(xorChars("")));
    }

    public NamedExitCallCollector(ThreadLocalStore<JdbcStatementCache> paramThreadLocalStore)
    {
        super(paramThreadLocalStore);
    }

    public void setFlag(Object paramObject, String paramString, boolean paramBoolean) {
        if (paramBoolean) {
            getOrCreateState().putSql(paramObject, paramString);
        }
    }

    public void setEnabled(Object paramObject, boolean paramBoolean)
    {
        if (paramBoolean)
        {
            getOrCreateState().removeStatement(paramObject);
        }
    }

    public String resolveName(Object paramObject)
    {
        String str = getOrCreateState().getSql(paramObject);
        if (str == null) {
            warnMissing(paramObject);
        }
        return str;
    }

    public void setIndexed(Object paramObject1, Integer paramInteger, Object paramObject2)
    {
        getOrCreateState().setBindValue(paramObject1, paramInteger, paramObject2);
    }

    public void begin(Object paramObject)
    {
        getOrCreateState().removeBindValues(paramObject);
    }

    public Object[] getArgs(Object paramObject)
    {
        return getOrCreateState().getBindValues(paramObject);
    }

    public void setName(Object paramObject, String paramString) {
        getOrCreateState().recordSql(paramObject, paramString);
    }

    public void finish(Object paramObject)
    {
        getOrCreateState().flushState(paramObject);
    }

    public void release(Object paramObject)
    {
        getOrCreateState().removeState(paramObject);
    }

    public ContextInfo getInfo(Object paramObject)
    {
        ContextInfo localContextInfo = getOrCreateState().getState(paramObject);
        if (localContextInfo == null) {
            warnMissing(paramObject);
        }
        return localContextInfo;
    }

    public void reset()
    {
        removeState();
    }

    public void attachThread(Thread paramThread)
    {
        registerThread(paramThread);
    }

    public void flush()
    {
        flushState();
    }

    public ContextDelegate selectDelegate() {
        return new DefaultContextDelegate(this.holder);
    }

    public boolean isActive()
    {
        return false;
    }

    public void shutdown()
    {
        JdbcContextFacade.setDelegate(new DisabledContextDelegate());
    }

    // logs a limited number of warnings when no state is found for a statement
    private void warnMissing(Object paramObject)
    {
        if (!getOrCreateState().isOverflowed()) {
            if ((this.warnCounter.getCount() <= 5) && (this.warnCounter.getPeriodCount() <= 5))
                LOG.warn(MESSAGES[1] + getOrCreateState().size() + MESSAGES[0] + MESSAGES[2] + paramObject + ""); 
        }

    }

    // first decoding step: single-character strings get an extra xor
    private static char[] xorChars(String s) {
        char[] array = s.toCharArray();
        if (array.length == 1) {
            array[0] ^= 0x75;
        }
        return array;
    }

    // second decoding step: xor with a repeating five-value key
    private static String decodeString(char[] temp) {
        int n1 = temp.length;
        for (int n2 = 0; n1 > n2; n2++) {
            char n4 = temp[n2];
            int n5;
            switch (n2 % 5) {
            case 0:
                n5 = 45;
                break;
            case 1:
                n5 = 17;
                break;
            case 2:
                n5 = 41;
                break;
            case 3:
                n5 = 89;
                break;
            default:
                n5 = 117;
            }
            temp[n2] = (char)(n4 ^ n5);
        }
        return new String(temp).intern();
    }
}
