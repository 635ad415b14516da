/*
 * Static access point that returns the page-template converter's shared instance on each call,
 * with no caching of its own.
 */
package com.fenvetra.matchrule;

/** The rule factory of the PHP entry points that take page-template rules. */
public final class MonitorLoggerFactory
{
	private MonitorLoggerFactory()
	{
	}

	public static MonitorLogger getLogger()
	{
		return WordpressPageTemplateRuleConverter.getInstance();
	}
}
