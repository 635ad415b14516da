package com.fenvetra.matchrule;

/** Marks the classes that keep the names of configuration keys. */
public interface KeyProvider
{
}
