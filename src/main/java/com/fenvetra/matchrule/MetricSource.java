package com.fenvetra.matchrule;

/** Marks a collector whose metrics hang off a metric tree of its own. */
public interface MetricSource
{
}
