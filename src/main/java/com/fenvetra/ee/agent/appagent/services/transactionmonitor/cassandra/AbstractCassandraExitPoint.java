/*
 * Turns intercepted Cassandra client calls into exit calls of a custom exit-point type and
 * attaches call details to transaction snapshots. Each subclass supplies collectProperties, which
 * passes chosen call arguments to the reflective helpers here (key buffers, columns, mutations,
 * query requests) and appends name-value pairs; reportSnapshot calls it and writes the pairs into
 * the snapshot. Entry and exit reporting are switched off, each tracked call gets a new
 * CassandraCurrentExitCall node, and backend resolution goes to one resolver fetched at
 * construction from the shared backend-configurable map. Most helpers catch ReflectionException2,
 * log it only when it is not ignorable, and keep whatever pairs were already added.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingBciSetup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCassandraExitPoint extends AbstractExitCallInterceptor
{

    /**
     * Category string is decoded at class initialisation with the routine below; it does not read
     * encodedStrings, which is assigned later in textual order.
     */
    private static final Logger logger12 = Logger.getLogger(AbstractCassandraExitPoint.decodeString(AbstractCassandraExitPoint.stringToChars("")));
    /**
     * Shared zero-length arrays passed to ReflectionUtil.invokeMethod for no-argument methods, so
     * no array is allocated per call.
     */
    private static final Class[] EMPTY_CLASSES = new Class[0];
    private static final Object[] EMPTY_ARGS = new Object[0];
    /**
     * One resolver serves every exit call this instance handles; createExitCallHandler returns it
     * unchanged.
     */
    private final AGenericExitTypeBackendResolver backendResolver;

    public AbstractCassandraExitPoint()
    {
        // Looks the delegate up under the same key getExitPointName returns, so the map must
        // already hold an AGenericExitPointDelegate under that key when a subclass is constructed:
        // a missing entry makes getBackendResolver throw NullPointerException, and an entry of
        // another type throws ClassCastException.
        this.backendResolver =
            ((AGenericExitPointDelegate) ((BackendConfigurable) TransactionMonitorService4.backendConfigurableMap.get(AbstractCassandraExitPoint.encodedStrings[20])))
                .getBackendResolver();
    }

    @Override
    protected TransactionNode createState(TransactionThreadState context, AbstractExitCallInterceptor interceptor, Object target, String className,
                                          String methodName, Object[] args, int flags)
    {
        // A fresh node bound to the interceptor and target is made per call; class name, method
        // name, arguments and flags are not used.
        return new CassandraCurrentExitCall(interceptor, target);
    }

    @Override
    protected boolean isSnapshotSupported()
    {
        // Returning true lets reportSnapshot below run for these calls.
        return true;
    }

    @Override
    protected boolean shouldFinish(TransactionNode transaction)
    {
        // Every node is finished; no per-call condition is checked.
        return true;
    }

    @Override
    protected ExitCallResult createExitCallHandler(Object target, String className, String methodName, Object[] args, Throwable error,
                                                   Object returnValue, TransactionSnapshotContext snapshot, TransactionNode transaction)
    {
        // The result depends on none of the call arguments: resolution is delegated wholly to the
        // resolver captured in the constructor.
        return backendResolver;
    }

    @Override
    protected boolean shouldReportEntry(int flags)
    {
        // Returns false whatever the flags, as does shouldReportExit; call details are recorded
        // through reportSnapshot instead.
        return false;
    }

    @Override
    protected boolean shouldReportExit(int flags)
    {
        return false;
    }

    @Override
    protected void reportEntry(Object target, String className, String methodName, Object[] args, Throwable error, Object returnValue,
                               TransactionContext rootContext, int flags)
    {

    }

    @Override
    protected void reportSnapshot(TransactionNode transaction, Object target, String className, String methodName, Object[] args, Throwable error,
                                  Object returnValue, SnapshotExitCall snapshot)
    {
        // Registration happens before the branch, so the class name is registered as a POJO call
        // type on every snapshot, whether or not binary remoting is enabled.
        TransactionMonitorService4.getInstance().getCallTypeRegistry()
            .register(className, CallType.POJO, AbstractCassandraExitPoint.encodedStrings[24]);
        // Properties are collected only while BinaryRemotingBciSetup.enabled is false; otherwise
        // the snapshot's properties are not set here.
        if (!BinaryRemotingBciSetup.enabled)
        {
            List props = new ArrayList();
            // The subclass hook appends its pairs first, so the registry name, when added, always
            // comes last.
            collectProperties(target, args, props);
            String serialVersionUID = ObjectNameRegistry.getName(target);
            if (serialVersionUID != "")
            {
                props.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[25], serialVersionUID));
            }
            // The list is copied into an exactly sized NameValuePair array because setProperties
            // takes an array.
            snapshot.setProperties((NameValuePair[]) props.toArray(new NameValuePair[props.size()]));
            // With AgentFlags.branchFlag zero the method returns here, so the debug line below is
            // written only when binary remoting is enabled or the flag is nonzero.
            if (AgentFlags.branchFlag == 0)
            {
                return;
            }
        }
        if (logger12.isDebugEnabled())
        {
            logger12.debug(AbstractCassandraExitPoint.encodedStrings[26] + BinaryRemotingBciSetup.enabled);
        }
    }

    /**
     * Hook called from reportSnapshot: read what is needed from the target and the intercepted
     * arguments and append pairs; the shown subclasses do this by passing fixed argument indices
     * to the add helpers below.
     */
    protected abstract void collectProperties(Object target, Object[] args, List<NameValuePair> properties);

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName()
    {
        // Same key the constructor uses to find the backend delegate, which keeps the exit-point
        // name and the resolver paired; final so subclasses cannot change it.
        return AbstractCassandraExitPoint.encodedStrings[20];
    }

    /**
     * Calls a no-argument method on pObj reflectively and records the toString of its result under
     * one property name, only when that text is non-empty. Only ReflectionException2 is caught;
     * any other runtime exception reaches the caller.
     */
    protected void addReflectedProperty(Object pObj, List<NameValuePair> pProps)
    {
        try
        {
            String AddressConverterImpl = ReflectionUtil.invokeMethod(pObj, AbstractCassandraExitPoint.encodedStrings[22], EMPTY_CLASSES, EMPTY_ARGS).toString();
            if ((AddressConverterImpl != null) && (AddressConverterImpl.length() > 0))
            {
                pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[23], AddressConverterImpl));
            }
        }
        catch (ReflectionException2 e)
        {
            if (!e.isIgnorable())
            {
                logger12.error(AbstractCassandraExitPoint.encodedStrings[21] + pObj, e);
            }
        }
    }

    /**
     * Reads a String name field and a byte-array value field; the value becomes text with the
     * platform default charset. The two pairs are added independently, so a non-empty name is kept
     * even when the value is null or empty.
     */
    protected void addKeyAndValueProperties(Object column, List<NameValuePair> pProps)
    {
        try
        {
            String name = (String) ReflectionUtil.getField(column, AbstractCassandraExitPoint.encodedStrings[13]);
            if ((name != null) && (name.length() > 0))
            {
                pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[15], name));
            }
            byte[] value = (byte[]) (byte[]) ReflectionUtil.getField(column, AbstractCassandraExitPoint.encodedStrings[17]);
            if ((value != null) && (value.length > 0))
            {
                pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[16], new String(value)));
            }
        }
        catch (ReflectionException2 e)
        {
            if (!e.isIgnorable())
            {
                logger12.error(AbstractCassandraExitPoint.encodedStrings[14] + column, e);
            }
        }
    }

    /**
     * Reads a mutation in two parts. If its deletion check returns true, the super-column buffers
     * are rendered through isUsable into one property, and with AgentFlags.branchFlag zero the
     * method stops there; otherwise it goes on to the column part. A non-deletion mutation goes
     * straight to the column part, which records the time-to-live and the column name and value as
     * text.
     */
    protected void addMutationProperties(Object pMutation, List<NameValuePair> pProps)
    {
        // A nonzero AgentFlags.branchFlag limits the super-column loop to its first element and
        // lets deletions also report column data.
        boolean slice = AgentFlags.branchFlag != 0;
        try
        {
            // Unboxed directly, so the reflective call must return a non-null Boolean.
            Boolean isDeletion = (Boolean) ReflectionUtil.invokeMethod(pMutation, AbstractCassandraExitPoint.encodedStrings[32], EMPTY_CLASSES, EMPTY_ARGS);
            if (isDeletion.booleanValue())
            {
                List superColumns = (List) ReflectionUtil.getField(pMutation, AbstractCassandraExitPoint.encodedStrings[31]);
                if ((superColumns != null) && (!superColumns.isEmpty()))
                {
                    StringBuilder sb = new StringBuilder();
                    for (Object superColumn : superColumns)
                    {
                        sb.append("").append(isUsable(superColumn));
                        if (slice)
                        {
                            break;
                        }
                    }
                    if (sb.length() > 0)
                    {
                        sb.deleteCharAt(0);
                    }
                    pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[33], sb.toString()));
                }
                if (!slice)
                {
                    return;
                }
            }
            Object column = ReflectionUtil.getField(pMutation, AbstractCassandraExitPoint.encodedStrings[28]);
            if (column != null)
            {
                Integer ttl = (Integer) ReflectionUtil.getField(column, AbstractCassandraExitPoint.encodedStrings[1]);
                if (ttl != null)
                {
                    pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[35], Integer.toString(ttl.intValue())));
                }
                byte[] name = (byte[]) (byte[]) ReflectionUtil.getField(column, AbstractCassandraExitPoint.encodedStrings[29]);
                byte[] value = (byte[]) (byte[]) ReflectionUtil.getField(column, AbstractCassandraExitPoint.encodedStrings[27]);
                // Name and value are added together or not at all: for example a 3-byte name with
                // an empty value adds neither pair, while the time-to-live above is still kept.
                if ((name != null) && (name.length > 0) && (value != null) && (value.length > 0))
                {
                    pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[36], new String(name)));
                    pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[30], new String(value)));
                }
            }
        }
        catch (ReflectionException2 e)
        {
            if (!e.isIgnorable())
            {
                logger12.error(AbstractCassandraExitPoint.encodedStrings[34] + pMutation, e);
            }
        }
    }

    /**
     * Adds up to three pairs from a query request: its time-to-live, its query bytes as text, and
     * its keys. The byte field of each key object is read and the texts are appended in list order
     * into one property; with AgentFlags.branchFlag nonzero only the first key is taken, so a list
     * of three keys yields just the first key's text.
     */
    protected void addQueryProperties(Object queryRequest, List<NameValuePair> pProps)
    {
        boolean slice = AgentFlags.branchFlag != 0;
        try
        {
            Integer ttl = (Integer) ReflectionUtil.getField(queryRequest, AbstractCassandraExitPoint.encodedStrings[1]);
            if (ttl != null)
            {
                pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[39], Integer.toString(ttl.intValue())));
            }
            byte[] query = (byte[]) (byte[]) ReflectionUtil.getField(queryRequest, AbstractCassandraExitPoint.encodedStrings[10]);
            if ((query != null) && (query.length > 0))
            {
                pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[38], new String(query)));
            }
            List keys = (List) ReflectionUtil.getField(queryRequest, AbstractCassandraExitPoint.encodedStrings[40]);
            if ((keys != null) && (!keys.isEmpty()))
            {
                StringBuilder sb = new StringBuilder();
                for (Object key : keys)
                {
                    byte[] keyBytes = (byte[]) (byte[]) ReflectionUtil.getField(key, AbstractCassandraExitPoint.encodedStrings[42]);
                    String keyString = new String(keyBytes);
                    sb.append("").append(keyString);
                    if (slice)
                    {
                        break;
                    }
                }
                if (sb.length() > 0)
                {
                    sb.deleteCharAt(0);
                }
                pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[37], sb.toString()));
            }
        }
        catch (ReflectionException2 e)
        {
            if (!e.isIgnorable())
            {
                logger12.error(AbstractCassandraExitPoint.encodedStrings[41] + queryRequest, e);
            }
        }
    }

    /**
     * Records a column's data by kind, then its time-to-live. When the reflective isSuper check
     * returns true, the name and value byte fields are added as text if both are non-empty; with
     * AgentFlags.branchFlag zero the labelled block is then left, so the String name and value
     * fields are read only when isSuper is false or the flag is nonzero. Those String fields need
     * only be non-null, so empty strings are recorded.
     */
    protected void addColumnProperties(Object pColumn, List<NameValuePair> pProps)
    {
        try
        {
            // The time-to-live is recorded for both column kinds.
            columnData:
            {
                Boolean isSuper = (Boolean) ReflectionUtil.invokeMethod(pColumn, AbstractCassandraExitPoint.encodedStrings[4], EMPTY_CLASSES, EMPTY_ARGS);
                if (isSuper.booleanValue())
                {
                    byte[] name = (byte[]) (byte[]) ReflectionUtil.getField(pColumn, AbstractCassandraExitPoint.encodedStrings[10]);
                    byte[] value = (byte[]) (byte[]) ReflectionUtil.getField(pColumn, AbstractCassandraExitPoint.encodedStrings[8]);
                    if ((name != null) && (name.length > 0) && (value != null) && (value.length > 0))
                    {
                        pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[11], new String(name)));
                        pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[12], new String(value)));
                    }
                    if (AgentFlags.branchFlag == 0)
                    {
                        break columnData;
                    }
                }
                String name = (String) ReflectionUtil.getField(pColumn, AbstractCassandraExitPoint.encodedStrings[3]);
                String value = (String) ReflectionUtil.getField(pColumn, AbstractCassandraExitPoint.encodedStrings[6]);
                if ((name != null) && (value != null))
                {
                    pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[7], name));
                    pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[2], value));
                }
            }
            Integer ttl = (Integer) ReflectionUtil.getField(pColumn, AbstractCassandraExitPoint.encodedStrings[1]);
            if (ttl != null)
            {
                pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[9], Integer.toString(ttl.intValue())));
            }
        }
        catch (ReflectionException2 e)
        {
            if (!e.isIgnorable())
            {
                logger12.error(AbstractCassandraExitPoint.encodedStrings[5] + pColumn, e);
            }
        }
    }

    /**
     * Uses ReflectionUtil.readField rather than getField, and adds the value under the same
     * property name addKeyAndValueProperties uses for its name, so calling both for one snapshot
     * yields two pairs with that name.
     */
    protected void addFieldProperty(Object object, List<NameValuePair> pProps)
    {
        try
        {
            String name = (String) ReflectionUtil.readField(object, AbstractCassandraExitPoint.encodedStrings[19]);
            if (name != null)
            {
                pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[15], name));
            }
        }
        catch (ReflectionException2 e)
        {
            if (!e.isIgnorable())
            {
                logger12.error(AbstractCassandraExitPoint.encodedStrings[18] + object, e);
            }
        }
    }

    protected void addKeyProperty(Object pKey, List<NameValuePair> pProps)
    {
        // A pair is added even for a null key, whose text is then the initial value from isUsable.
        pProps.add(new NameValuePair(AbstractCassandraExitPoint.encodedStrings[0], isUsable(pKey)));
    }

    /**
     * Null gives the initial empty text; a ByteBuffer with an accessible backing array shorter
     * than 50 bytes gives that whole array decoded with the default charset, ignoring position and
     * limit; any other buffer, such as a direct one or a 64-byte heap buffer, gives
     * ByteBuffer.toString, which describes position, limit and capacity rather than content. A
     * non-null key that is not a ByteBuffer throws ClassCastException.
     */
    protected String isUsable(Object key)
    {
        String short2 = "";
        if (key != null)
        {
            ByteBuffer bb = (ByteBuffer) key;
            if ((bb.hasArray()) && (bb.array().length < 50))
            {
                short2 = new String(bb.array());
            }
            else
            {
                short2 = bb.toString();
            }
        }
        return short2;
    }

    /**
     * Step before decodeString: a one-character input is XORed with a fixed character first,
     * inputs of any other length pass through, and the array is changed in place and returned.
     */
    private static char[] stringToChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = ((char) (chars[0] ^ 'a'));
        }
        return chars;
    }

    // Reverses the XOR encoding of the string constants.
    private static String decodeString(char[] encoded)
    {
        char[] str = encoded;
        int y = str.length;
        // The key character is chosen by x mod 5, so the key repeats every five characters; the
        // input array is overwritten rather than copied.
        for (int x = 0; y > x; x++)
        {
            int index = x;
            char[] chars = str;
            chars[index] = ((char) (chars[index] ^ "[k\u0017}a".charAt(x % 5)));
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(str).intern();
    }

    /**
     * Filled once during class initialisation, after logger12 in textual order; every index read
     * above is read from the constructor or instance methods, which run only after initialisation
     * has finished.
     */
    private static final String[] encodedStrings =
        { decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")), decodeString(stringToChars(""))};
}
