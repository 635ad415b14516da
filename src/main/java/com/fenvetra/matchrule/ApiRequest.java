/*
 * Joins a node's path with a metric name; build and toMetricPath both return the same text as
 * toPathString.
 */
package com.fenvetra.matchrule;

/** The full name of a metric: the path of its node followed by the metric's name. */
public class ApiRequest extends MetricPath
{
	public ApiRequest(MetricPathBuilder node, String name)
	{
		super(node, name);
	}

	public String build()
	{
		return toPathString();
	}

	public String toMetricPath()
	{
		return toPathString();
	}
}
