/*
 * Abstract base for a type that supplies a display name.
 */
package com.fenvetra.matchrule;

public abstract class DisplayNameProvider
{
	public abstract String getDisplayName();
}
