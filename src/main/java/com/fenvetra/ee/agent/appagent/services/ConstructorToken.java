package com.fenvetra.ee.agent.appagent.services;

/**
 * Passed to the package-private constructors of the service helpers so that only this package creates them.
 */
final class ConstructorToken {
}
