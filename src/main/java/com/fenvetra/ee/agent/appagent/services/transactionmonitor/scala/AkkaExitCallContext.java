/*
 * Builds, through reflection on an actor reference, the target of a message send: the name and uid
 * of the actor's path, and the address text only when that address has global scope. The three
 * values are fixed at creation and read back by getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * The exit call of a message sent to an actor: the actor's name and number (from its path) and, for an actor of
 * another system reached over the network, the address of that system.
 */
final class AkkaExitCallContext extends TransactionNode {
    private final String targetName;
    private final int targetNumber;
    private final String targetDetail;

    private AkkaExitCallContext(AbstractExitCallInterceptor interceptor, String targetName, int targetNumber,
                                String targetDetail) {
        super(interceptor);
        this.targetName = targetName;
        this.targetNumber = targetNumber;
        this.targetDetail = targetDetail;
    }

    /** The exit call of a message sent to the actor the reference stands for. */
    static AkkaExitCallContext create(AbstractExitCallInterceptor interceptor, Object actorRef) {
        try {
            // A ReflectionException2 from any of the reflective calls falls back to the
            // reference's text as name, number -1 and no detail.
            Object path = ReflectionUtil.invokeMethod(actorRef, "path");
            Object uid = ReflectionUtil.invokeMethod(path, "uid");
            Object address = ReflectionUtil.invokeMethod(path, "address");
            boolean remote = Boolean.TRUE.equals(ReflectionUtil.invokeMethod(address, "hasGlobalScope"));
            // A uid that is not an Integer becomes -1; for example, a path named "worker" with uid
            // 42 on an address without global scope gives ("worker", 42, null).
            return new AkkaExitCallContext(interceptor, ReflectionUtil.callStringMethod(path, "name"),
                    uid instanceof Integer ? ((Integer) uid).intValue() : -1, remote ? String.valueOf(address) : null);
        } catch (ReflectionException2 e) {
            return new AkkaExitCallContext(interceptor, String.valueOf(actorRef), -1, null);
        }
    }

    String getTargetName() {
        return targetName;
    }

    int getTargetNumber() {
        return targetNumber;
    }

    String getTargetDetail() {
        return targetDetail;
    }
}
