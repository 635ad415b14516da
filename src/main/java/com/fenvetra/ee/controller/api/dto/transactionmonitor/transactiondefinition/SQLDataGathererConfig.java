/*
 * Subtype of ADataGathererConfig with no added fields or behavior.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class SQLDataGathererConfig extends ADataGathererConfig {
}
