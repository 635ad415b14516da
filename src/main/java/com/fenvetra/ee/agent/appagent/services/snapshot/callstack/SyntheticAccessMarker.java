/*
 * Empty type whose instance selects CpuTimeAccumulator's package-private constructor.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

class SyntheticAccessMarker
{
}
