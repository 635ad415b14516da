/*
 * A path builder that may end in the metric's own name; toPathString returns the built path,
 * followed by the name when one is set.
 */
package com.fenvetra.matchrule;

/** A metric path, optionally ended by the metric's own name. */
public class MetricPath extends MetricPathBuilder
{
	private final String name;

	public MetricPath(String root)
	{
		super(root);
		this.name = null;
	}

	public MetricPath(MetricPathBuilder path, String name)
	{
		super(path);
		this.name = name;
	}

	public MetricPath copy()
	{
		// The copy gets its own element list, so appending to it leaves this path unchanged; the
		// name is shared.
		return new MetricPath(this, name);
	}

	public void append(String segment)
	{
		add(segment);
	}

	public void appendPair(String key, String value)
	{
		add(key, value);
	}

	public String getName()
	{
		return name;
	}

	public String toPathString()
	{
		return name == null ? buildName() : buildName() + name;
	}

	@Override
	public String toString()
	{
		return toPathString();
	}
}
