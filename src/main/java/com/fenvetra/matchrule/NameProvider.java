/*
 * Abstract base for a type that supplies a name.
 */
package com.fenvetra.matchrule;

public abstract class NameProvider
{
  public abstract String getName();
}
