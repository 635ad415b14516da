/*
 * Carries out JMX attribute updates and operation calls against an MBeanServer. Outcomes are
 * recorded in a CollectionFactory that is returned, never thrown. Add and subtract read the
 * current value, resolve its boxed type, delegate to per-type checked arithmetic that enforces a
 * limit and detects wraparound, and write the resulting Number back only if it passes. Each server
 * access goes straight to the MBeanServer when no PrivilegedRunner was given; otherwise it is
 * wrapped in an action object that the runner executes. Every failure sets success to false,
 * stores a message and logs it together with the formatted target.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.ObjectNameFormatter;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.PrivilegedRunner;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.AttributeHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JmxAttributeUpdater implements AttributeHandler {
    private static final Logger LOG;

    /**
     * Stays null after the no-argument constructor, which makes every server call take the direct
     * path.
     */
    private PrivilegedRunner handler;

    /**
     * Message texts by index as used below: 0 is the invoke failure and 1 is the separator between
     * a message and its target in log lines. 2 is the unknown-type template taking a label, and 3
     * is the set failure. 4 is the exception template taking a label, and 5 and 7 are the subtract
     * and add labels. 6 is the unsupported-type template taking a label and a type.
     */
    private static final String[] strings = new String[] {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    static {
        LOG = Logger.getLogger(decode(prepare("")));
    }

    public JmxAttributeUpdater() { }

    public JmxAttributeUpdater(PrivilegedRunner handler) {
        this.handler = handler;
    }

    private BoxedPrimitiveType resolveType(Object value, CollectionFactory result, ObjectName name, String s, String label) {
        // The runtime class's canonical name decides the type. A null value throws on getClass,
        // and the caller's catch turns that into the generic failure.
        BoxedPrimitiveType type = BoxedPrimitiveResolver.fromClassName(value.getClass().getCanonicalName());
        // A null type has already been recorded as a failure and logged here, so callers must
        // return the result as soon as they see null.
        if (type == null) {
            result.setSuccess(false);
            String message = String.format(
                    strings[2],
                    label
            );
            result.setMessage(message);
            logFailureAlt(message, name, s);
        }
        return type;
    }

    /**
     * The current value, delta and limit must all share one boxed type, because a mismatch throws
     * ClassCastException, which ends in the catch block. With an Integer current of 40, a delta of
     * 5 and a limit of 50, the method writes 45. With a delta of 15 the sum is 55, which is over
     * 50, so nothing is written.
     */
    public CollectionFactory addAttribute(MBeanServer server, ObjectName name, String s, Object limit, Object delta) {
        int state = AgentFlags.stateCb;
        CollectionFactory result = new CollectionFactory();
        // The description is set before any server access, so even failed results identify their
        // target.
        result.setDescription(ObjectNameFormatter.formatPrimary(name, s));
        try {
            Object current = getAttributeValue(server, name, s);
            BoxedPrimitiveType type = resolveType(current, result, name, s, strings[7]);
            if (type == null) {
                return result;
            }

            Number number;
            switch (type) {
                case SHORT:
                    number = TransactionContinuationInterceptor.addChecked((Short) current, (Short) delta, (Short) limit, result);
                    if (state == 0) {
                        break;
                    }
                case INTEGER:
                    number = NumericAttributeOps.addChecked((Integer) current, (Integer) delta, (Integer) limit, result);
                    if (state == 0) {
                        break;
                    }
                case LONG:
                    number = LongAttributeOps.addChecked((Long) current, (Long) delta, (Long) limit, result);
                    if (state == 0) {
                        break;
                    }
                default:
                    String message = String.format(
                            strings[6],
                            strings[7],
                            type
                    );
                    result.setSuccess(false);
                    result.setMessage(message);
                    logFailureAlt(message, name, s);
                    return result;
            }

            // A null number means the helper refused and has already set success to false and
            // stored its message. Only logging remains here.
            if (number == null) {
                logFailureAlt(result.getResult(), name, s);
                return result;
            }

            // The write happens only after every check passes, so a refused update leaves the
            // MBean attribute unchanged.
            applyAttribute(server, name, new Attribute(s, number));
            result.setSuccess(true);
        } catch (Throwable throwable) {
            // Any throwable from reading, casting or writing is kept on the result as its error,
            // and the message is strings[4] formatted with the add label.
            result.setSuccess(false);
            result.setError(throwable);
            String message = String.format(
                    strings[4],
                    strings[7]
            );
            result.setMessage(message);
            logFailureAlt(message, name, s);
        }

        if (AgentFlags.stateA) {
            state++;
            AgentFlags.stateCb = state;
        }
        return result;
    }

    /**
     * This mirrors addAttribute, with the limit acting as a lower bound. With a current of 40 and
     * a limit of 30, a delta of 5 writes 35. A delta of 15 would give 25, which is below 30, so it
     * is refused.
     */
    public CollectionFactory subtractAttribute(MBeanServer server, ObjectName name, String s, Object limit, Object delta) {
        int state = AgentFlags.stateCb;
        CollectionFactory result = new CollectionFactory();
        result.setDescription(ObjectNameFormatter.formatPrimary(name, s));
        try {
            Object current = getAttributeValue(server, name, s);
            BoxedPrimitiveType type = resolveType(current, result, name, s, strings[5]);
            if (type == null) {
                return result;
            }

            Number number;
            switch (type) {
                case SHORT:
                    number = TransactionContinuationInterceptor.subtractChecked((Short) current, (Short) delta, (Short) limit, result);
                    if (state == 0) {
                        break;
                    }
                    AgentFlags.stateA = !AgentFlags.stateA;
                case INTEGER:
                    number = NumericAttributeOps.subtractChecked(
                            (Integer) current, (Integer) delta, (Integer) limit, result
                    );
                    if (state == 0) {
                        break;
                    }
                case LONG:
                    number = LongAttributeOps.subtractChecked((Long) current, (Long) delta, (Long) limit, result);
                    if (state == 0) {
                        break;
                    }
                default:
                    String message = String.format(
                            strings[6],
                            strings[5],
                            type
                    );
                    result.setSuccess(false);
                    result.setMessage(message);
                    logFailureAlt(message, name, s);
                    return result;
            }

            if (number == null) {
                logFailureAlt(result.getResult(), name, s);
                return result;
            }

            applyAttribute(server, name, new Attribute(s, number));
            result.setSuccess(true);
        } catch (Throwable throwable) {
            result.setSuccess(false);
            result.setError(throwable);
            String message = String.format(
                    strings[4],
                    strings[5]
            );
            result.setMessage(message);
            logFailureAlt(message, name, s);
        }
        return result;
    }

    /**
     * The value is written as given, with no type or limit check. On failure only the fixed
     * message strings[3] is stored, and the throwable is not attached.
     */
    public CollectionFactory setAttribute(MBeanServer server, ObjectName name, String s, Object value) {
        CollectionFactory result = new CollectionFactory();
        result.setDescription(ObjectNameFormatter.formatPrimary(name, s));
        try {
            applyAttribute(server, name, new Attribute(s, value));
            result.setSuccess(true);
        } catch (Throwable throwable) {
            result.setSuccess(false);
            result.setMessage(strings[3]);
            logFailureAlt(strings[3], name, s);
        }
        return result;
    }

    /**
     * os and ss are passed to the server as the invocation's parameters and signature, so ss must
     * list class names matching os one for one.
     */
    public CollectionFactory invokeOperation(
            MBeanServer server, ObjectName name, String s, Object[] os, String[] ss
    ) {
        CollectionFactory result = new CollectionFactory();
        result.setDescription(ObjectNameFormatter.formatSecondary(name, s));
        try {
            Object value = invokeValue(server, name, s, os, ss);
            result.setSuccess(true);
            // The result text is the return value's toString. A null return throws here and is
            // reported through the catch as an invocation failure.
            result.setResult(value.toString());
        } catch (Throwable throwable) {
            result.setSuccess(false);
            result.setError(throwable);
            result.setMessage(strings[0]);
            logFailure(strings[0], name, s);
        }
        return result;
    }

    /**
     * On the runner path the read is wrapped in a LocalPojoEntryPoint carrying this updater, the
     * server, the name and the attribute name.
     */
    private Object getAttributeValue(MBeanServer server, ObjectName name, String s) throws Throwable {
        if (handler == null) {
            return server.getAttribute(name, s);
        } else {
            return handler.run(new LocalPojoEntryPoint(this, server, name, s));
        }
    }

    private void applyAttribute(MBeanServer server, ObjectName name, Attribute attribute) throws Throwable {
        if (handler == null) {
            server.setAttribute(name, attribute);
            if (AgentFlags.stateCb == 0) {
                return;
            }
        }
        // On the runner path the write is wrapped in an AttributeSetAction built from the same
        // target and attribute.
        handler.run(new AttributeSetAction(this, server, name, attribute));
    }

    private Object invokeValue(MBeanServer server, ObjectName name, String s, Object[] os, String[] ss)
            throws Throwable {
        if (handler == null) {
            return server.invoke(name, s, os, ss);
        } else {
            // On the runner path the call is wrapped in an AttributeInvokeAction carrying the
            // parameters and signature unchanged.
            return handler.run(new AttributeInvokeAction(this, server, name, s, os, ss));
        }
    }

    /**
     * Used for operation calls, so the target is described with formatSecondary. logFailureAlt
     * serves attribute work with formatPrimary.
     */
    private static void logFailure(String message, ObjectName name, String operation) {
        LOG.error(message + strings[1] + ObjectNameFormatter.formatSecondary(name, operation));
    }

    private static void logFailureAlt(String message, ObjectName name, String attribute) {
        LOG.error(message + strings[1] + ObjectNameFormatter.formatPrimary(name, attribute));
    }

    /**
     * Copies the input into a char array. A single-character input gets an extra XOR with 0xe
     * before decode runs.
     */
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xe;
        }
        return chars;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(char[] chars) {
        // Position modulo 5 selects the mask; for example, index 8 gives 3 and therefore 87.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 23;
                    break;
                case 3:
                    mask = 87;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
