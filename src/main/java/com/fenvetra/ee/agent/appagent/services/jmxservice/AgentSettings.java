/*
 * Static, process-wide settings with no instances: collectors read them and the JMX service writes
 * them. The volatile group makes each write visible to readers on other threads without locking.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Settings of the JMX collection shared by the collectors, set by the JMX service from its configuration.
 */
public final class AgentSettings {

    // Seconds between two JMX polls, and so the number of polls in a minute is 60 divided by it
    public static int collectionIntervalSeconds = 60;
    // Polls an attribute may read null before it is marked dirty
    public static int maxNullValueCount = 5;
    public static String timingLabel = "JMX";
    public static int refreshDelaySeconds = 60;
    public static int pollIntervalSeconds = 120;
    public static int countSetting = 2;
    /**
     * Booleans without an initializer start false, and ints such as mbeanRegistrationDelaySeconds
     * start at 0.
     */
    public static boolean enabledSetting;
    public static boolean skipPatternQueries;
    public static boolean breakLoops;
    public static boolean toggleBreakLoops;
    public static boolean statsEnabled;
    // 0: the MBeans are registered as soon as the JMX service is up
    public static int registrationDelaySeconds;
    public static int mbeanRegistrationDelaySeconds;
    // Set by the JMX service from its properties
    public static volatile boolean enabled = true;
    public static volatile boolean appServerEnabled = true;
    public static volatile int configuredInterval = 80;
    public static volatile int schedulePeriod = 60;
    public static volatile int refreshInterval = 15;
    public static volatile boolean extendedMode;
    public static volatile int retryLimit = 5;
    public static volatile boolean strictMode;

    /**
     * Private, so the class is never instantiated; all of its state lives in the static fields.
     */
    private AgentSettings() {
    }
}
