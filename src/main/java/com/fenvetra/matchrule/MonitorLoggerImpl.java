/*
 * Inherits the default rule factory unchanged; createRule refuses every element.
 */
package com.fenvetra.matchrule;

public class MonitorLoggerImpl extends DefaultMonitorLogger
{
}
