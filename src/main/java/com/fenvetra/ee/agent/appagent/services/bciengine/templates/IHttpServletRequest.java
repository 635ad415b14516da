/*
 * An interface with no methods, so implementing it requires nothing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

public interface IHttpServletRequest {
}
