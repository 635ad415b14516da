/*
 * Each lookup has a name and maps a query to a service.
 */
package com.fenvetra.ee.agent.appagent.services;

/**
 * Answers a look-up for a service by a name of its own.
 */
interface ServiceLookup {

    AbstractService getService(ServiceQuery serviceQuery);

    String getName();
}
