/*
 * Abstract subtype of AbstractInterceptor that adds nothing to it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public abstract class AbstractTrackedInterceptor extends AbstractInterceptor {
}
