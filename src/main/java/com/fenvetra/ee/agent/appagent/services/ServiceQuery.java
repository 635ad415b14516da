package com.fenvetra.ee.agent.appagent.services;

/**
 * What a look-up asks a {@link ServiceLookup} for.
 */
interface ServiceQuery {
}
