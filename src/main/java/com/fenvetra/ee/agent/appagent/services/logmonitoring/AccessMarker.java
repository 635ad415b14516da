package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * Passed to the package-private constructor of {@link OperationLevelTask} so that only this package creates it.
 */
final class AccessMarker {
}
