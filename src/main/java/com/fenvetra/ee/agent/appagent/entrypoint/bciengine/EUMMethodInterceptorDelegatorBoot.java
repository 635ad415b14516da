/*
 * Declares the callback pair that writes a header and a footer into a response stream, given the
 * bytes, their charset and a filter object.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public class EUMMethodInterceptorDelegatorBoot {

    /** Writes the header and the footer into a response being written. */
    public interface Injector {

        void injectHeader(Object stream, byte[] bytes, String charset, Object filter);

        void injectFooter(Object stream, byte[] bytes, String charset, Object filter);
    }
}
