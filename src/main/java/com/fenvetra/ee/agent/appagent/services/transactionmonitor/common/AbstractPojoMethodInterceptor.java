package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public abstract class AbstractPojoMethodInterceptor extends BaseExitCallMonitor {

		    /**
			* return true if the pojo definition and the invoked object match
			* 
			* @return boolean
			*/
			public boolean matchesDefinition(POJOMethodDefinition invoked, MethodExecutionEnvironment execution) {
					return MethodDataExtractor.matchesDefinition(invoked,execution);
			}

			// hooks for subclasses; empty by default
			public void beforeExecution(MethodExecutionEnvironment execution){};
			public void afterExecution(MethodExecutionEnvironment execution){};
}
