/*
 * Adds nothing to DefaultMonitorLogger; all behaviour is inherited unchanged.
 */
package com.fenvetra.matchrule;

public class SimpleMonitorLogger extends DefaultMonitorLogger
{
}
