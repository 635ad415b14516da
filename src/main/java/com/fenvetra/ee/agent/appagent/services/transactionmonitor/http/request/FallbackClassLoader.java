package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/** Loads for requests whose class came from the bootstrap loader: delegates to the system class loader. */
class FallbackClassLoader extends ClassLoader {
}
