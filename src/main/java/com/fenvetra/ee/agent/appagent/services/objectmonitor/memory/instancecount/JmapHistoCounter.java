/*
 * Runs the JVM's gcClassHistogram diagnostic command through the platform MBean server and keeps
 * only the rows for the requested class names.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts instances from the class histogram of the heap that the JVM's diagnostic command gives (as jmap -histo).
 */
class JmapHistoCounter implements InstanceCounter {

    private static final String DIAGNOSTIC_COMMAND = "com.sun.management:type=DiagnosticCommand";

    public Map<String, long[]> count(Set<String> classNames) throws Exception {
        String histogram = (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(DIAGNOSTIC_COMMAND),
                "gcClassHistogram", new Object[]{null}, new String[]{String[].class.getName()});
        Map<String, long[]> counts = new HashMap<String, long[]>();
        for (String line : histogram.split("\n")) {
            // num:  #instances  #bytes  class name
            String[] columns = line.trim().split("\\s+");
            // Only numbered rows have a first column ending in a colon, so header and total rows
            // drop out. For example, "1: 10 240 java.lang.String" maps java.lang.String to {10,
            // 240}.
            if (columns.length >= 4 && columns[0].endsWith(":") && classNames.contains(columns[3])) {
                counts.put(columns[3], new long[]{Long.parseLong(columns[1]), Long.parseLong(columns[2])});
            }
        }
        return counts;
    }
}
