/*
 * Writes end-user monitoring content into an intercepted object in three steps per call: an
 * optional static value, the monitoring script allowed by the agent delegate, then a second
 * optional static value. Subclasses decide how a String becomes a value of type T and how that
 * value is written to the object; this class fixes only the order. injectHeader writes the agent
 * id from the shared EUM context and then pauses the context. injectFooter calls finishCurrentBt,
 * writes the context's metadata and marks the context flushed. A ReflectionException2 from any
 * step is printed and stops the rest of that call's writes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

public abstract class AbstractHeaderFooterInjector<T> implements EUMMethodInterceptorDelegatorBoot.Injector {
    /**
     * Does nothing, so neither injection method depends on any setup done here.
     */
    public void prepareInjection(Object object, byte class_data[], String lastValue, Object lastRef) {
    }

    public void injectHeader(Object object, byte class_data[], String s, Object lastRef) {
        try {
            // Static content placed before the EUM script
            T headerValue = getHeaderValue();
            if (headerValue != null) {
               writeValue(object, headerValue);
            }
            // Write the EUM header script, then tell the context it has been written
            if (AgentDelegate.getEndUserMonitoringDelegate().doInjectHeader()) { 
                // The context is fetched only when the delegate allows header injection, and the
                // agent id goes through convert so a subclass can turn it into its own value type
                // before writing.
                EUMContext ctx = TransactionMonitorService4.getInstance().getEUMContext();
                String euInjectedJs = ctx.getAgentId();
                writeValue(object, convert(euInjectedJs));

                // Pausing happens only after the write succeeds; if writeValue throws, pause is
                // skipped and the catch below handles the exception.
                ctx.pause();
            }

            // Static content placed after the EUM script
            T footerValue = getFooterValue();
            if (footerValue != null) {
                writeValue(object, footerValue);
            }
        } catch (ReflectionException2 e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the script in the same static values as injectHeader: getHeaderValue before it and
     * getFooterValue after it.
     */
    public void injectFooter(Object object, byte class_data[], String s, Object lastRef) {
        try {
            // Static content placed before the EUM script
            T headerValue = getHeaderValue();
            if (headerValue != null) {
               writeValue(object, headerValue);
            }
            if (AgentDelegate.getEndUserMonitoringDelegate().doInjectFooter()) { 
                EUMContext ctx = TransactionMonitorService4.getInstance().getEUMContext();
                // The order matters: finishCurrentBt runs before the metadata is built, and
                // markFlushed runs only after the metadata has been written, so a failed write
                // leaves the context unflushed.
                ctx.finishCurrentBt();
                // Passing null asks appendMetadata to supply the builder; its result is used at
                // once with toString, so a null return would throw here.
                StringBuilder footerBuffer = ctx.appendMetadata((StringBuilder) null);
                writeValue(object, convert(footerBuffer.toString()));
                ctx.markFlushed();
            }
            // Static content placed after the EUM script
            T footerValue = getFooterValue();
            if (footerValue != null) {
                writeValue(object, footerValue);
            }
        } catch (ReflectionException2 e) {
            e.printStackTrace();
        }
    }

    /**
     * A subclass turns each String into T through convert and sends each value to the target
     * through writeValue; a null header or footer value is never passed to writeValue.
     */
    public abstract void writeValue(Object object, T value) throws ReflectionException2;

    public abstract T convert(String fromString) throws ReflectionException2;

    public abstract T getHeaderValue();

    public abstract T getFooterValue();
}
