/*
 * Implements the util BciEngine interface, declaring no members of its own.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class TransactionBciEngine implements com.fenvetra.ee.agent.util.BciEngine {
}
