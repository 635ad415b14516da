/*
 * Abstract subtype of AbstractInterceptor that adds no behaviour of its own.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public abstract class ATrackedMethodInterceptor extends AbstractInterceptor {
}
