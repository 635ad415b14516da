/*
 * Applies the inherited rules to whole maps and to command-line argument arrays, overwriting
 * flagged values with the mask in the caller's own objects.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Collection;
import java.util.Map;

/** Masks, in place, the sensitive values among the JVM arguments, system properties and environment reported. */
public class SensitiveDataScrubber extends CompositeScrubber {

    public SensitiveDataScrubber(Collection<? extends Scrubber> scrubbers, AgentLogger logger) {
        super(scrubbers, logger);
    }

    /** Masks the value of each entry whose key is sensitive. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void scrubMap(Map map, SensitiveDataConfig.Type type) {
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() != null && e.getValue() != null) {
                // Written back through the entry, so the map must support Entry.setValue. Every
                // non-null value, flagged or not, is replaced by its string form.
                e.setValue(scrub(type, e.getKey().toString(), e.getValue().toString()));
            }
        }
    }

    /**
     * Masks the value of each argument of the form prefix + name + '=' + value whose name is sensitive, e.g. a
     * system property set on the command line.
     */
    public void scrubArguments(String[] args, SensitiveDataConfig.Type type, String prefix) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            int eq = arg == null ? -1 : arg.indexOf('=');
            // Skips null arguments, those without '=' or without the prefix, and those whose first
            // '=' lies inside the prefix. E.g. with prefix "-D", "-Ddb.password=secret" gives name
            // "db.password" and, if flagged, becomes "-Ddb.password=****".
            if (eq < 0 || !arg.startsWith(prefix) || eq < prefix.length()) {
                continue;
            }
            String name = arg.substring(prefix.length(), eq);
            String value = scrub(type, name, arg.substring(eq + 1));
            args[i] = arg.substring(0, eq + 1) + value;
        }
    }
}
