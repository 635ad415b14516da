/*
 * Checks the parameters of a JMX agent operation and turns them into a runbook result. The
 * constructor hands a JmxRunbookContext to AgentRunbook, which also gets this class's logger for
 * error reporting. createRunbook requires three named parameters, and requires a fourth only for
 * the SET action. Any missing one returns a failure before buildResult is reached.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.runbook.RunbookResult;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JmxOperationRunbook
        extends com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.AgentRunbook
        implements com.fenvetra.ee.agent.OperationExecutor {
    private static final Logger LOG;

    /**
     * Keys by position: 1, 3 and 2 are required parameters, 4 is needed only for SET, and 0 is the
     * output key written on success. Reordering this array changes which parameter each check
     * reads.
     */
    private static final String[] keys = new String[] {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    static {
        LOG = Logger.getLogger(decode(prepare("")));
    }

    public JmxOperationRunbook() {
        super(new JmxRunbookContext());
    }

    @Override
    protected RunbookResult createRunbook(String name, Map<String, String> map, AppAgentOperation operation) {
        String first;
        // The checks run in the order keys[1], keys[3], keys[2]. The first absent parameter
        // returns failure at once, so later ones are never read.
        if ((first = getParam(keys[1], map)) == null) {
            return RunbookResult.failure();
        }

        String second;
        if ((second = getParam(keys[3], map)) == null) {
            return RunbookResult.failure();
        }

        String action;
        if ((action = getParam(keys[2], map)) == null) {
            return RunbookResult.failure();
        }

        String value = null;
        // Short-circuit evaluation reads keys[4] only when the action equals the SET name. For SET
        // without keys[4] the result is failure. For any other action the value stays null and the
        // request proceeds.
        if (action.equals(JMXActionOperation.SET.getName()) && (value = getParam(keys[4], map)) == null) {
            return RunbookResult.failure();
        }

        return buildResult(first, second, action, value);
    }

    /**
     * Always reports success, with exactly one output entry under keys[0].
     */
    private RunbookResult buildResult(String first, String second, String third, String fourth) {
        RunbookResult result = RunbookResult.success();
        result.getOutputs().put(keys[0], "");
        return result;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Copies the input into a char array. A single-character input gets an extra XOR with 4 before
     * decode runs.
     */
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 4;
        }
        return chars;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(char[] chars) {
        // Position modulo 5 selects the mask; for example, index 6 gives 1 and therefore 28.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 55;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 6;
                    break;
                default:
                    mask = 4;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
