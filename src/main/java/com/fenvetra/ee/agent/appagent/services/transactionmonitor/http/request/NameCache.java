/*
 * Caches one class's display name in a volatile field, so a name stored by one thread is seen by
 * readers on other threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/** The display name found for one request class, once looked up. */
class NameCache {
   volatile String name;
}
