/*
 * One callback receives every setting as a string-to-string map.
 */
package com.fenvetra.matchrule;

import java.util.Map;

/** Told of the new settings of the metric generator it belongs to. */
public interface SettingsListener
{
	void updateSettings(Map<String, String> settings);
}
