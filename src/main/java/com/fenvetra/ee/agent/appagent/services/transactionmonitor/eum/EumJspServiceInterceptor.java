/*
 * Writes end-user-monitoring header or footer content at instrumented calls, driven by the
 * injection rules bound to each call's tracking id. onMethodBeginTracked resolves the interceptor
 * registered under that id, turns each of its bindings into an InjectionRule by rule index, and
 * passes each rule to inject. inject asks the end-user-monitoring delegate whether a header or a
 * footer is due, and updates the shared EUMContext to match: it pauses the context after a header,
 * and it calls finishCurrentBt before a footer and markFlushed after it. Nothing happens at method
 * end. The logger and names come from the XOR decoder at the bottom.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EumJspServiceInterceptor extends AbstractInterceptor

{
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * Two decoded strings, returned by getName and getDescription.
     */
    private static final String[] names = {decodeString(toXorChars("")), decodeString(toXorChars(""))};

    public EumJspServiceInterceptor()
    {
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int trackingId)
    {
        // the binding of a parser rule is bound under an id of its own; the JSP service marker's id carries no rule
        if (trackingId == getInterceptorId())
        {
            return null;
        }
        // The interceptor registered under trackingId is found through the transaction monitor's
        // instrumentation registry, and each of its bindings carries a rule index.
        for (InterceptorBinding binding : TransactionMonitorService4.getInstance().getInstrumentationContext().getRegistry().getInterceptor(trackingId).getBindings())
        {
            InjectionRule rule = InjectionRule.getRule(binding.getRuleIndex());
            // A binding whose index yields no rule is skipped, and the remaining bindings are
            // still processed.
            if (rule != null)
            {
                inject(rule, invokedObject, paramValues);
            }
        }
        return null;
    }

    // writes the header, or once the header is in the footer, into the call's argument the rule names, else its target
    private static void inject(InjectionRule rule, Object invokedObject, Object[] paramValues)
    {
        int[] paramIndexes = rule.getParamIndexes();
        // Only the first parameter index is used: with indexes {1, 3} the target is
        // paramValues[1]. A null index array makes the intercepted object itself the target.
        Object target = paramIndexes == null ? invokedObject : paramValues[paramIndexes[0]];
        IEndUserMonitoringDelegate delegate = AgentDelegate.getEndUserMonitoringDelegate();
        EUMContext context = TransactionMonitorService4.getInstance().getEumContext();
        // The header check wins, so a call never writes both a header and a footer. When both
        // checks are false, nothing is written and the context is untouched.
        if (delegate.doInjectHeader())
        {
            rule.injectValue(target, rule.getHeaderPrefix());
            // pause runs only after injectValue returns, so a throwing write leaves the context
            // unpaused.
            context.pause();
        }
        else if (delegate.doInjectFooter())
        {
            // finishCurrentBt runs before the footer is written, and markFlushed runs only after
            // injectFooterValue returns. An exception from the write therefore leaves the context
            // not marked flushed.
            context.finishCurrentBt();
            rule.injectFooterValue(target, null);
            context.markFlushed();
        }
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int trackingId)
    {
    }

    public int getInterceptorId()
    {
        // The id is the ordinal of the marker enum constant, and onMethodBeginTracked compares
        // each tracking id with it to ignore calls bound to the marker itself.
        return FastInterceptorClassRegistry.Id.EUMJspServiceMarker.ordinal();
    }

    public String getName()
    {
        return names[0];
    }

    public String getDescription()
    {
        return names[1];
    }

    public boolean shouldCallOnMethodEnd()
    {
        // Returns false, in line with the empty onMethodEndTracked.
        return false;
    }

    /**
     * XORs the character with 93 only when the string is exactly one character long, so a
     * one-character input is XORed twice overall (93 here, then 19 at index 0 in decodeString).
     * Empty or longer strings pass through unchanged.
     */
    private static char[] toXorChars(String string)
    {
        char[] chars = string.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 93);
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // XORs each character in place with a key picked by index modulo 5: index 7 gives 7 % 5 =
        // 2 and key 16. The result is interned, so equal decoded strings share one instance.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
