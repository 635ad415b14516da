/*
 * Abstract subclass of AbstractInterceptor that adds no members of its own.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public abstract class InterceptorDelegate extends AbstractInterceptor {
}
