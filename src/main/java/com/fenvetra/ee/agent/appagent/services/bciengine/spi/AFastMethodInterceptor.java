/*
 * Abstract AbstractInterceptor subclass in the spi package, adding no members.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

public abstract class AFastMethodInterceptor extends AbstractInterceptor {
}
