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
    public static boolean enabledSetting;
    public static boolean skipPatternQueries;
    public static boolean breakLoops;
    public static boolean toggleBreakLoops;
    public static boolean statsEnabled;
    // 0: the MBeans are registered as soon as the JMX service is up
    public static int registrationDelaySeconds;
    public static int mbeanRegistrationDelaySeconds;

    private AgentSettings() {
    }
}
