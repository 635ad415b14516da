/*
 * Single instance of the default rule factory, built during class initialization; the private
 * constructor allows no other, and createRule still refuses every element.
 */
package com.fenvetra.matchrule;

public final class MonitorLoggerProvider extends DefaultMonitorLogger
{
	private static final MonitorLoggerProvider INSTANCE = new MonitorLoggerProvider();

	private MonitorLoggerProvider()
	{
	}

	public static MonitorLogger getInstance()
	{
		return INSTANCE;
	}
}
