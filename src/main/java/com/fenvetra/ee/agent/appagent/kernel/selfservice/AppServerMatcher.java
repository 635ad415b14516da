/*
 * Builds one matcher per server constant when the class loads; each matcher checks whether its
 * server's home property is set among the JVM's system properties.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Recognises an application server by the system property it sets, whatever main class started the JVM.
 */
class AppServerMatcher {

    static final AppServerMatcher[] matchers;

    static {
        // The array follows the enum's declaration order, so a caller scanning it sees the servers
        // in that order.
        AppServerTypeBasedOnMainClass[] types = AppServerTypeBasedOnMainClass.values();
        matchers = new AppServerMatcher[types.length];
        for (int i = 0; i < types.length; i++) {
            matchers[i] = new AppServerMatcher(types[i]);
        }
    }

    private final AppServerTypeBasedOnMainClass type;

    AppServerMatcher(AppServerTypeBasedOnMainClass type) {
        this.type = type;
    }

    /**
     * @return the server when its property is set in this JVM, else null
     */
    AppServerTypeBasedOnMainClass match() {
        // Only presence counts, so an empty value still matches, and several matchers can match in
        // the same JVM.
        return System.getProperty(type.getHomeProperty()) != null ? type : null;
    }
}
