/*
 * One masking rule; CompositeScrubber combines several and masks the values they flag.
 */
package com.fenvetra.ee.agent.util.scrub;

/** Decides whether a named item of some kind (a system property, an environment variable) holds sensitive data. */
public interface Scrubber {

    boolean matches(SensitiveDataConfig.Type type, String name);
}
