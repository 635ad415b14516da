/*
 * The path builder an ExitCallReport takes, started from a root.
 */
package com.fenvetra.matchrule;

public class MetricReportBuilder extends MetricPathBuilder
{
	public MetricReportBuilder(String root)
	{
		super(root);
	}
}
