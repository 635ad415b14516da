/*
 * Shared names for metric tree roots and for call and snapshot counters. As compile-time constant
 * strings they are copied into the classes that use them, so changing one requires rebuilding
 * those classes.
 */
package com.fenvetra.matchrule;

/**
 * Roots of the agent's metric trees and names of its hot-spot metrics. The names are not known (the
 * first commit keeps no trace of them), so they stay blank like the hidden names of the other files.
 */
public final class MetricConstants
{
	public static final String ROOT = "";
	public static final String DETAILED = "";
	public static final String CALLCOUNT_METRIC = "";
	public static final String SNAP_COUNT_METRIC = "";
	public static final String SNAP_SENT_COUNT_METRIC = "";
	public static final String SNAP_DROP_COUNT_METRIC = "";

	private MetricConstants()
	{
	}
}
