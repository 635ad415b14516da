/*
 * Gives the default rule factory the MonitorLog type; createRule still refuses every element.
 */
package com.fenvetra.matchrule;

public class DefaultMonitorLog extends DefaultMonitorLogger implements MonitorLog
{
}
