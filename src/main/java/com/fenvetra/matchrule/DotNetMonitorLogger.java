/*
 * Inherits the default rule factory as it is; every rule element is refused.
 */
package com.fenvetra.matchrule;

public class DotNetMonitorLogger extends DefaultMonitorLogger
{
}
