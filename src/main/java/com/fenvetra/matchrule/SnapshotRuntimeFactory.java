/*
 * Declares no members; everything comes from DefaultMonitorLogger as inherited.
 */
package com.fenvetra.matchrule;

public class SnapshotRuntimeFactory extends DefaultMonitorLogger
{
}
