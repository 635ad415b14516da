/*
 * Process-wide switches and counters kept as static fields, plus two exit point checks. No field
 * has an initializer and none is written here, so each starts as false or 0. The fields are plain
 * statics, not volatile, and the private constructor keeps the class from being instantiated.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class AgentFlags {

	/**
	 * A separate field from controlFlag further down, since Java names are case-sensitive.
	 */
	public static int CONTROL_FLAG;

	public static boolean DISABLE_CONF_RESP;

	public static boolean STATS_ENABLED;

	public static boolean SWITCHBOARD_MODE;

	public static boolean active;

	public static boolean agentDebugEnabled;

	public static boolean altControlFlow;

	public static boolean alternateFlow;

	public static boolean assignmentFlag;

	public static boolean assignmentState;

	public static int asyncExitSwitch;

	public static int bindingFlowFlag;

	public static int branchCounter;

	public static int branchFlag;

	public static boolean branchGuard;

	public static int branchMode;

	public static boolean branchToggle;

	public static boolean breakEarly;

	public static boolean breakGuard;

	public static int callCount;

	public static int checkCount;

	public static int checkCounter;

	public static boolean checkFlag;

	public static int checkLevel;

	public static boolean classLookupGuard;

	public static int collectorFlag;

	public static boolean configLookupFlag;

	public static boolean constructorGuard;

	public static int controlCounter;

	public static int controlFlag;

	public static boolean controlFlowFlag;

	public static int controlState;

	public static boolean countCalls;

	public static boolean countLoops;

	public static int counter;

	public static boolean counterEnabled;

	public static int counterGuard;

	public static boolean countingEnabled;

	public static int debugCounter;

	public static boolean debugEnabled;

	public static boolean debugMode;

	public static int direct;

	public static int discoveryFlag;

	public static int dispatchFlag;

	public static boolean dummyFlag;

	public static boolean dummyState;

	public static boolean earlyExit;

	public static boolean enabled;

	public static boolean endTrackingFlag;

	public static boolean entryInterceptorFlag;

	public static int errorDetectorSwitch;

	public static boolean exitPoint1;

	public static boolean exitPoint4;

	public static boolean fallThrough;

	public static boolean flag;

	public static boolean flagA;

	public static int flagB;

	public static boolean flagBe;

	public static int flagCc;

	public static int flagCount;

	public static int flagDc;

	public static int flagDd;

	public static boolean flagFc;

	public static int flagG;

	public static boolean flagGd;

	public static int flagLe;

	public static int flagMc;

	public static boolean flagMd;

	public static int flagNc;

	public static int flagNd;

	public static boolean flagOd;

	public static boolean flagRe;

	public static boolean flagS;

	public static boolean flagState;

	public static boolean flagT;

	public static boolean flagUc;

	public static int flagUe;

	public static boolean flagXf;

	public static boolean flagY;

	public static boolean flagYe;

	public static boolean flagZ;

	public static int flagZe;

	public static boolean flagsEnabled;

	public static boolean flipControlFlag;

	public static boolean flipFlowFlag;

	public static boolean flipped;

	public static boolean flowBreak;

	public static boolean flowBypass;

	public static int flowControl;

	public static int flowControlFlag;

	public static int flowCounter;

	public static boolean flowEnabled;

	public static boolean flowFlag;

	public static boolean flowGuard;

	public static int flowMode;

	public static boolean flowSwitch;

	public static boolean flowToggle;

	public static boolean flowTracking;

	public static boolean flushGuard;

	public static boolean forceWrite;

	public static int guardCounter;

	public static boolean guardFlag;

	public static int guardLevel;

	public static boolean guardToggle;

	public static boolean injectorFlag;

	public static int instanceCount;

	public static int interceptFlowFlag;

	public static boolean invertLoopGuard;

	public static boolean invokerFlag;

	/**
	 * A separate member from the method of the same name below; that method never reads this
	 * field.
	 */
	public static boolean isExitPointSupported;

	public static boolean isSafeAreaEnabled;

	public static int iterationFlag;

	public static int levelGuard;

	public static boolean lockReportFlag;

	public static boolean loopBreak;

	public static int loopFlag;

	public static boolean loopGuard;

	public static boolean matchRegistrationMode;

	public static boolean metricsMode;

	public static boolean mockActive;

	public static boolean mockToggle;

	public static int mode;

	public static int paramMatchGuard;

	public static int passCount;

	public static boolean primaryFlag;

	public static int primaryGuard;

	public static boolean resetGuard;

	public static int retransformCounter;

	public static boolean secondaryFlag;

	public static int secondaryGuard;

	public static int sequence;

	public static boolean shortCircuit;

	public static boolean showRawData;

	public static boolean singlePass;

	public static int snapshotCounter;

	public static int startGuard;

	public static int state;

	public static boolean stateA;

	public static boolean stateAb;

	public static int stateB;

	public static int stateBb;

	public static boolean stateBd;

	public static int stateBe;

	public static boolean stateBf;

	public static boolean stateC;

	public static int stateCb;

	public static int stateCounter;

	public static boolean stateDd;

	public static boolean stateDf;

	public static int stateEe;

	public static boolean stateEnabled;

	public static boolean stateFd;

	public static boolean stateFe;

	public static int stateFf;

	public static boolean stateFlag;

	public static boolean stateG2;

	public static boolean stateGe;

	public static boolean stateH;

	public static int stateIc;

	public static boolean stateId;

	public static boolean stateJ;

	public static boolean stateJc;

	public static int stateK;

	public static boolean stateLc;

	public static boolean stateNf;

	public static boolean stateOf;

	public static boolean statePc;

	public static int stateQf;

	public static int stateRd;

	public static boolean stateSe;

	public static boolean stateSf;

	public static boolean stateUd;

	public static boolean stateUe;

	public static boolean stateUf;

	public static int stateV;

	public static boolean stateWe;

	public static boolean stopEarly;

	public static int switchCount;

	public static boolean toggle;

	public static boolean toggleEnabled;

	public static boolean toggleFlag;

	public static boolean toggleGuard;

	public static boolean toggleOnRegister;

	public static boolean toggleState;

	public static boolean toggled;

	private AgentFlags() {}

	/** Whether a snapshot records calls of that exit point type one by one: every known type. */
	public static boolean isExitPointSupported(TransactionExitPointType exitPointType) {
		// Returns false only for null, e.g. CACHE or any other type gives true.
		return exitPointType != null;
	}

	public static boolean isDatabaseExitPoint(TransactionExitPointType exitPointType) {
		return RuntimeFlags.isDatabaseExitPoint(exitPointType);
	}
}
