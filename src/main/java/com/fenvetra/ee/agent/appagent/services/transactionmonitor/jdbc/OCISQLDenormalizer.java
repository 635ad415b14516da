/*
 * Holds only the State enum; the private constructor prevents instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * States of the scanner in SqlParameterInliner that replaces named parameters outside string literals.
 */
final class OCISQLDenormalizer
{
    enum State
    {
        START, IN_SINGLE_QUOTES, SINGLE_QUOTE_IN_SINGLE_QUOTES, IN_PARAMETER_NAME, IN_QUOTED_PARAMETER_NAME
    }

    private OCISQLDenormalizer() {
    }
}
