/*
 * Pairs each supported server's display name, launcher main class and a system property it sets;
 * lookup by main class is a linear scan over the constants.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Application servers known by the main class they start with, and the system property each sets.
 */
enum AppServerTypeBasedOnMainClass {
    /**
     * The arguments are, in order: the display name, the fully qualified main class, and the
     * system property name that AppServerMatcher checks.
     */
    TOMCAT("Tomcat", "org.apache.catalina.startup.Bootstrap", "catalina.home"),
    JBOSS("JBoss", "org.jboss.modules.Main", "jboss.home.dir"),
    WEBLOGIC("WebLogic", "weblogic.Server", "weblogic.Name"),
    WEBSPHERE("WebSphere", "com.ibm.wsspi.bootstrap.WSPreLauncher", "was.install.root"),
    JETTY("Jetty", "org.eclipse.jetty.start.Main", "jetty.home"),
    GLASSFISH("GlassFish", "com.sun.enterprise.glassfish.bootstrap.ASMain", "com.sun.aas.instanceRoot");

    /**
     * Display name, kept apart from the constant's own name().
     */
    private final String name;

    private final String mainClass;

    private final String homeProperty;

    AppServerTypeBasedOnMainClass(String name, String mainClass, String homeProperty) {
        this.name = name;
        this.mainClass = mainClass;
        this.homeProperty = homeProperty;
    }

    String getName() {
        return name;
    }

    String getHomeProperty() {
        return homeProperty;
    }

    /**
     * @return the server that starts with the main class, or null
     */
    static AppServerTypeBasedOnMainClass fromMainClass(String mainClass) {
        for (AppServerTypeBasedOnMainClass type : values()) {
            // Exact, case-sensitive comparison; because equals is called on the constant's string,
            // a null argument matches nothing and the method returns null.
            if (type.mainClass.equals(mainClass)) {
                return type;
            }
        }
        // Reached when no constant's main class matches, for instance a launcher not listed above.
        return null;
    }
}
