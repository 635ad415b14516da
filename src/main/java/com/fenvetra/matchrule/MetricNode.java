/*
 * Metric tree node without a metric name; createChild gives a node whose path starts as a copy of
 * this one's.
 */
package com.fenvetra.matchrule;

/** A node of a metric tree: its children start from a copy of its path. */
public class MetricNode extends MetricPath
{
	public MetricNode(String root)
	{
		super(root);
	}

	private MetricNode(MetricNode parent)
	{
		// The child copies the parent's list, so segments added to the child never change the
		// parent.
		super(parent, null);
	}

	public MetricNode createChild()
	{
		return new MetricNode(this);
	}

	public void addSegment(String segment)
	{
		add(segment);
	}

	public void addProperty(String key, String value)
	{
		add(key, value);
	}
}
