package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.ArrayList;

/** The data gatherer configs found for a set of ids, in the order they were found. */
public class LocalPojoEntryPoint extends ArrayList<ADataGathererConfig>
{
}
