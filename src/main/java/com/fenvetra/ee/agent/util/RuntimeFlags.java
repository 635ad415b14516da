/*
 * Holds a large set of public static boolean and int fields that any class can read or assign,
 * plus two helpers for transaction exit point types. ExcludedNames and FlagEncoder flip stateA
 * under their debug flags, and FlagEncoder.buildFlags reads stateA to decide whether to invert
 * NameFormatter.debugMode. isDatabaseExitPoint classifies an exit point type, and
 * currentExitPointType fetches the current one from AgentRuntime.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentRuntime;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class RuntimeFlags {

	/**
	 * Flipped by ExcludedNames.isExcludedName and FlagEncoder.encodeFlags while their debug flags
	 * are set. Read by FlagEncoder.buildFlags.
	 */
	public static boolean stateA;

	/**
	 * No field here has an initializer, so each starts at the Java default of false or 0 until
	 * some code assigns it.
	 */
	public static boolean stateB;

	public static boolean stateC;

	public static int stateD;

	public static boolean stateE;

	public static boolean stateF;

	public static boolean stateG;

	public static boolean stateH;

	public static boolean stateI;

	public static boolean stateJ;

	public static int stateK;

	public static boolean stateL;

	public static int stateM;

	public static int stateN;

	public static int stateO;

	public static int stateP;

	public static int stateQ;

	public static int stateR;

	public static int stateS;

	public static int stateT;

	public static int stateU;

	public static boolean stateV;

	public static int stateW;

	public static boolean stateX;

	public static boolean stateY;

	public static int stateZ;

	public static int flagA;

	public static int flagB;

	public static boolean flagC;

	public static boolean flagD;

	public static int flagE;

	public static int flagF;

	public static int flagG;

	public static boolean flagH;

	public static boolean flagI;

	public static int flagJ;

	public static int flagK;

	public static int flagL;

	public static boolean flagM;

	public static int flagN;

	public static int flagO;

	public static boolean flagP;

	public static boolean flagQ;

	public static boolean flagR;

	public static boolean flagS;

	public static boolean flagT;

	public static int flagU;

	public static int flagV;

	public static boolean flagW;

	public static int flagX;

	public static boolean flagY;

	public static boolean flagZ;

	public static boolean stateAb;

	public static int stateBb;

	public static int stateCb;

	public static int stateDb;

	public static int stateEb;

	public static boolean stateFb;

	public static boolean stateGb;

	public static boolean stateHb;

	public static boolean stateIb;

	public static int stateJb;

	public static int stateKb;

	public static boolean stateLb;

	public static int stateMb;

	public static int stateNb;

	public static boolean stateOb;

	public static int statePb;

	public static boolean stateQb;

	public static boolean stateRb;

	public static boolean stateSb;

	public static boolean stateTb;

	public static boolean stateUb;

	public static boolean stateVb;

	public static int stateWb;

	public static int stateXb;

	public static int stateYb;

	public static boolean stateZb;

	public static boolean flagAb;

	public static int flagBb;

	public static boolean flagCb;

	public static boolean flagDb;

	public static int flagEb;

	public static int flagFb;

	public static int flagGb;

	public static int flagHb;

	public static int flagIb;

	public static boolean flagJb;

	public static int flagKb;

	public static boolean flagLb;

	public static boolean flagMb;

	public static boolean flagNb;

	public static boolean flagOb;

	public static int flagPb;

	public static boolean flagQb;

	public static int flagRb;

	public static boolean flagSb;

	public static int flagTb;

	public static boolean flagUb;

	public static boolean flagVb;

	public static boolean flagWb;

	public static int flagXb;

	public static boolean flagYb;

	public static int flagZb;

	public static boolean stateAc;

	public static int stateBc;

	public static int stateCc;

	public static boolean stateDc;

	public static boolean stateEc;

	public static boolean stateFc;

	public static boolean stateGc;

	public static int stateHc;

	public static int stateIc;

	public static boolean stateJc;

	public static int stateKc;

	public static boolean stateLc;

	public static boolean stateMc;

	public static int stateNc;

	public static int stateOc;

	public static boolean statePc;

	public static int stateQc;

	public static int stateRc;

	public static int stateSc;

	public static boolean stateTc;

	public static int stateUc;

	public static int stateVc;

	public static int stateWc;

	public static int stateXc;

	public static boolean stateYc;

	public static int stateZc;

	public static int flagAc;

	public static boolean flagBc;

	public static int flagCc;

	public static int flagDc;

	public static boolean flagEc;

	public static boolean flagFc;

	public static boolean flagGc;

	public static boolean flagHc;

	public static int flagIc;

	public static int flagJc;

	public static int flagKc;

	public static boolean flagLc;

	public static int flagMc;

	public static int flagNc;

	public static boolean flagOc;

	public static boolean flagPc;

	public static int flagQc;

	public static boolean flagRc;

	public static boolean flagSc;

	public static boolean flagTc;

	public static boolean flagUc;

	public static boolean flagVc;

	public static boolean flagWc;

	public static int flagXc;

	public static boolean flagYc;

	public static int flagZc;

	public static int stateAd;

	public static boolean stateBd;

	public static int stateCd;

	public static boolean stateDd;

	public static int stateEd;

	public static boolean stateFd;

	public static int stateGd;

	public static int stateHd;

	public static boolean stateId;

	public static int stateJd;

	public static int stateKd;

	public static boolean stateLd;

	public static int stateMd;

	public static int stateNd;

	public static boolean stateOd;

	public static int statePd;

	public static int stateQd;

	public static int stateRd;

	public static boolean stateSd;

	public static boolean stateTd;

	public static boolean stateUd;

	public static boolean stateVd;

	public static int stateWd;

	public static boolean stateXd;

	public static int stateYd;

	public static boolean stateZd;

	public static boolean flagAd;

	public static int flagBd;

	public static boolean flagCd;

	public static int flagDd;

	public static boolean flagEd;

	public static int flagFd;

	public static boolean flagGd;

	public static boolean flagHd;

	public static int flagId;

	public static boolean flagJd;

	public static boolean flagKd;

	public static boolean flagLd;

	public static boolean flagMd;

	public static int flagNd;

	public static boolean flagOd;

	public static boolean flagPd;

	public static int flagQd;

	public static int flagRd;

	public static boolean flagSd;

	public static int flagTd;

	public static int flagUd;

	public static int flagVd;

	public static boolean flagWd;

	public static int flagXd;

	public static boolean flagYd;

	public static boolean flagZd;

	public static int stateAe;

	public static int stateBe;

	public static int stateCe;

	public static boolean stateDe;

	public static int stateEe;

	public static boolean stateFe;

	public static boolean stateGe;

	public static int stateHe;

	public static int stateIe;

	public static boolean stateJe;

	public static int stateKe;

	public static boolean stateLe;

	public static boolean stateMe;

	public static int stateNe;

	public static int stateOe;

	public static boolean statePe;

	public static int stateQe;

	public static int stateRe;

	public static boolean stateSe;

	public static boolean stateTe;

	public static boolean stateUe;

	public static int stateVe;

	public static boolean stateWe;

	public static int stateXe;

	public static int stateYe;

	public static boolean stateZe;

	public static boolean flagAe;

	public static boolean flagBe;

	public static int flagCe;

	public static boolean flagDe;

	public static int flagEe;

	public static boolean flagFe;

	public static int flagGe;

	public static int flagHe;

	public static int flagIe;

	public static int flagJe;

	public static boolean flagKe;

	public static int flagLe;

	public static int flagMe;

	public static boolean flagNe;

	public static int flagOe;

	public static int flagPe;

	public static int flagQe;

	public static boolean flagRe;

	public static int flagSe;

	public static boolean flagTe;

	public static int flagUe;

	public static boolean flagVe;

	public static int flagWe;

	public static int flagXe;

	public static boolean flagYe;

	public static int flagZe;

	public static int stateAf;

	public static boolean stateBf;

	public static int stateCf;

	public static boolean stateDf;

	public static int stateEf;

	public static int stateFf;

	public static int stateGf;

	public static boolean stateHf;

	public static int stateJf;

	public static int stateKf;

	public static boolean stateLf;

	public static int stateMf;

	public static boolean stateNf;

	public static boolean stateOf;

	public static boolean statePf;

	public static int stateQf;

	public static int stateRf;

	public static boolean stateSf;

	public static int stateTf;

	public static boolean stateUf;

	public static int stateVf;

	public static boolean stateWf;

	public static boolean stateXf;

	public static int stateYf;

	public static int stateZf;

	public static boolean flagAf;

	public static int flagBf;

	public static boolean flagCf;

	public static int flagDf;

	public static int flagEf;

	public static boolean flagFf;

	public static int flagGf;

	public static int flagHf;

	public static boolean flagIf;

	public static int flagJf;

	public static boolean flagKf;

	public static int flagLf;

	public static boolean flagMf;

	public static boolean flagNf;

	public static int flagOf;

	public static boolean flagPf;

	public static boolean flagQf;

	public static int flagRf;

	public static int flagSf;

	public static boolean flagTf;

	public static boolean flagUf;

	public static int flagVf;

	public static boolean flagWf;

	public static boolean flagXf;

	public static boolean flagYf;

	public static boolean flagZf;

	public static boolean stateAg;

	public static int stateBg;

	public static int stateCg;

	public static int stateDg;

	public static boolean stateEg;

	public static int stateFg;

	public static boolean stateGg;

	public static boolean stateHg;

	public static int stateIg;

	public static boolean stateJg;

	public static boolean stateKg;

	public static boolean stateLg;

	public static int stateMg;

	public static boolean stateNg;

	public static int stateOg;

	public static boolean statePg;

	public static int stateQg;

	public static int stateRg;

	public static boolean stateSg;

	public static int stateTg;

	public static boolean stateUg;

	public static int stateVg;

	public static boolean stateWg;

	public static boolean stateXg;

	public static boolean stateYg;

	public static boolean stateZg;

	public static boolean flagAg;

	public static int flagBg;

	public static int flagCg;

	public static boolean flagDg;

	public static int flagEg;

	public static boolean flagFg;

	public static boolean flagGg;

	public static int flagHg;

	public static int flagIg;

	public static int flagJg;

	public static boolean flagKg;

	public static boolean flagLg;

	public static boolean flagMg;

	public static boolean flagNg;

	public static boolean flagOg;

	public static int flagPg;

	public static boolean flagQg;

	public static boolean flagRg;

	public static boolean flagSg;

	public static int flagTg;

	public static boolean flagUg;

	public static boolean flagVg;

	public static boolean flagWg;

	public static boolean flagXg;

	public static boolean flagYg;

	public static int flagZg;

	public static boolean stateAh;

	public static int stateBh;

	public static int stateCh;

	public static int stateDh;

	public static int stateEh;

	public static int stateFh;

	public static int stateGh;

	public static int stateHh;

	public static int stateIh;

	public static int stateJh;

	public static boolean stateKh;

	public static boolean stateLh;

	public static int stateMh;

	public static boolean stateNh;

	public static boolean stateOh;

	public static int statePh;

	public static int stateQh;

	public static boolean stateRh;

	public static int stateSh;

	public static boolean stateTh;

	public static int stateUh;

	public static boolean stateVh;

	public static boolean stateWh;

	public static boolean stateXh;

	public static boolean stateYh;

	public static int stateZh;

	public static boolean flagAh;

	public static int flagBh;

	public static int flagCh;

	public static int flagDh;

	public static int flagEh;

	public static int flagFh;

	public static int flagGh;

	public static int flagHh;

	public static boolean flagIh;

	public static int flagJh;

	public static int flagKh;

	public static boolean flagLh;

	public static int flagMh;

	public static int flagNh;

	public static boolean flagOh;

	public static boolean flagPh;

	public static int flagQh;

	public static boolean flagRh;

	public static int flagSh;

	public static boolean flagTh;

	public static boolean flagUh;

	public static int flagVh;

	public static boolean flagWh;

	public static int flagXh;

	public static boolean flagYh;

	public static boolean flagZh;

	public static int stateAi;

	public static boolean stateBi;

	public static int stateCi;

	public static boolean stateDi;

	public static boolean stateEi;

	public static int stateFi;

	public static boolean stateGi;

	public static boolean stateHi;

	public static int stateIi;

	public static int stateJi;

	public static int stateKi;

	public static boolean stateLi;

	public static boolean stateMi;

	public static int stateNi;

	public static int stateOi;

	public static boolean statePi;

	public static boolean stateQi;

	public static int stateRi;

	public static int stateSi;

	public static boolean stateTi;

	public static int stateUi;

	public static int stateVi;

	public static boolean stateWi;

	public static int stateXi;

	public static boolean stateYi;

	public static boolean stateZi;

	public static boolean flagAi;

	public static boolean flagBi;

	public static boolean flagCi;

	public static int flagDi;

	public static int flagEi;

	public static boolean flagFi;

	public static int flagGi;

	public static boolean flagHi;

	public static boolean flagIi;

	public static boolean flagJi;

	public static boolean flagKi;

	public static int flagLi;

	public static int flagMi;

	public static int flagNi;

	public static boolean flagOi;

	public static boolean flagPi;

	public static int flagQi;

	public static int flagRi;

	public static int flagSi;

	public static int flagTi;

	public static int flagUi;

	public static boolean flagVi;

	public static int flagWi;

	public static boolean flagXi;

	public static boolean flagYi;

	public static boolean flagZi;

	public static int stateAj;

	public static int stateBj;

	public static boolean stateCj;

	public static boolean stateDj;

	public static int stateEj;

	public static boolean stateFj;

	public static int stateGj;

	public static int stateHj;

	public static boolean stateIj;

	public static boolean stateJj;

	public static int stateKj;

	public static int stateLj;

	public static int stateMj;

	public static int stateNj;

	public static boolean stateOj;

	public static boolean statePj;

	public static int stateQj;

	public static boolean stateRj;

	public static int stateSj;

	public static int stateTj;

	public static boolean FLOW_FLAG;

	public static int accessorCounter;

	public static boolean accessorFlag;

	public static boolean active;

	public static boolean altControlFlow;

	public static boolean altFlow;

	public static int altFlowLevel;

	public static boolean alternateFlow;

	public static boolean booleanGuard;

	public static boolean bootstrapFlag;

	public static boolean branchFlag;

	public static int branchMode;

	public static boolean branchToggle;

	public static boolean breakEarly;

	public static int callCounter;

	public static boolean constructorFlag;

	public static int controlCounter;

	public static boolean controlFlag;

	public static boolean countFlow;

	public static boolean countModes;

	public static int counter;

	public static boolean earlyExit;

	public static boolean enabled;

	public static int exitFlowCounter;

	public static boolean exitFlowFlag;

	public static boolean extended;

	public static boolean fallbackEnabled;

	public static boolean flag;

	public static boolean flipBreakEarly;

	public static int flowCounter;

	public static int flowFlag;

	public static int flowState;

	public static boolean flowToggle;

	public static int guard;

	public static int guardCounter;

	public static boolean guardFlag;

	public static boolean guardToggle;

	public static boolean ifBranch;

	public static boolean injectorFlag;

	public static int intGuard;

	public static boolean inverted;

	public static int level;

	public static boolean loopGuard;

	public static int loopMode;

	public static int mode;

	public static int modeFlag;

	public static int namingFlowCounter;

	public static boolean primaryToggle;

	public static int requestFlowCounter;

	public static boolean ruleFlag;

	public static boolean secondaryToggle;

	public static boolean serviceFlag;

	public static boolean shortCircuit;

	public static boolean singlePass;

	public static boolean state;

	public static int stateCount;

	public static boolean stateFlag;

	public static boolean toggle;

	public static boolean toggleEnabled;

	public static boolean toggleFlag;

	public static boolean toggleGuard;

	public static boolean toggleState;

    /**
     * The private constructor stops instances from being created, so every member is reached
     * statically.
     */
    private RuntimeFlags() {}

    /**
     * Returns true only for the JDBC, ADODOTNET and DB constants. The == comparisons make a null
     * argument return false instead of throwing.
     */
    public static boolean isDatabaseExitPoint(TransactionExitPointType exitPointType) {
        return TransactionExitPointType.JDBC == exitPointType
				|| TransactionExitPointType.ADODOTNET == exitPointType
				|| TransactionExitPointType.DB == exitPointType;
    }

    /**
     * Asks the object returned by AgentRuntime.getInstance() on every call, so nothing is cached
     * here.
     */
    public static TransactionExitPointType currentExitPointType() {
    	return AgentRuntime.getInstance().getExitPointType();
    }
}
