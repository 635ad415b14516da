/*
 * Lists the agent kinds, from application agents for several runtimes to database, machine, server
 * and web server agents.
 */
package com.fenvetra.ee.controller.api.constants;

public enum AgentType {
    APP_AGENT,
    PYTHON_APP_AGENT,
    DOT_NET_APP_AGENT,
    PHP_APP_AGENT,
    DATABASE_AGENT,
    DEFAULT_MACHINE_AGENT,
    SERVER_AGENT,
    WEBSERVER_AGENT;
}
