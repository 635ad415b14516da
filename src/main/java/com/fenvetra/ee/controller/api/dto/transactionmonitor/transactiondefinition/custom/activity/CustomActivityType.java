/*
 * Subtype of CustomActivityFilter that adds nothing; ActivityScope extends it.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

public class CustomActivityType extends CustomActivityFilter {
}
