/*
 * Session with prepare, which clears the pending bindings, and install, which commits them in
 * place of this installer's earlier ones; retransform stays off.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Installs a set of bindings: prepare, add the bindings, install.
 */
public class InterceptorInstaller extends InstrumentationSession {

    public InterceptorInstaller(Logger logger, InstrumentationContext context) {
        super(logger, context);
    }

    public void prepare() {
        begin();
    }

    public void install() {
        commit();
    }
}
