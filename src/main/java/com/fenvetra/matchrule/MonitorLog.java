package com.fenvetra.matchrule;

/** The rule factory of the generic entry points. */
public interface MonitorLog extends MonitorLogger
{
}
