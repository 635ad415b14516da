/*
 * Pairs a report path with a counter name; build returns the combined text from toPathString.
 */
package com.fenvetra.matchrule;

/** The full name of a transaction or exit-call metric: its report path followed by the counter's name. */
public class ExitCallReport extends MetricPath
{
	public ExitCallReport(MetricReportBuilder path, String name)
	{
		super(path, name);
	}

	public String build()
	{
		return toPathString();
	}
}
