/*
 * Keeps the default rule factory unchanged, so createRule refuses every element.
 */
package com.fenvetra.matchrule;

public class BasicMonitorLogger extends DefaultMonitorLogger
{
}
