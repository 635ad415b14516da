/*
 * Holds the state of one HTTP exit call as a TransactionNode. The constructor keeps the given
 * ExitCallInfo2, looks up the matching HttpRule through TransactionDefinitionLoader, and reads the
 * four values out of the info object once. Later getter calls therefore return the values as they
 * were at construction rather than asking the info object again. The static block builds the
 * logger name with a five-key XOR and interns it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinitionLoader;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpExitCallState extends TransactionNode {
    private static final Logger LOG;
    private final ExitCallInfo2 exitCallInfo;
    private final String firstValue;
    private final String secondValue;
    private final String thirdValue;
    private final String fourthValue;
    private final HttpRule httpRule;

    public HttpExitCallState(AbstractExitCallInterceptor exitCallInterceptor, ExitCallInfo2 exitCallInfo) {
        super(exitCallInterceptor);
        this.exitCallInfo = exitCallInfo;
        // The lookup reads the field assigned on the line above, so that assignment must come
        // first. The returned rule is stored as is, with no null check.
        this.httpRule = TransactionDefinitionLoader.findHttpRule(this.exitCallInfo);
        // The four values are read once here and cached in final fields that the getters return.
        this.firstValue = this.exitCallInfo.getFirstValue();
        this.secondValue = this.exitCallInfo.getSecondValue();
        this.thirdValue = this.exitCallInfo.getThirdValue();
        this.fourthValue = this.exitCallInfo.getFourthValue();
    }

    public ExitCallInfo2 getExitInfo() {
        return this.exitCallInfo;
    }

    public String getFirstValue() {
        return this.firstValue;
    }

    public String getSecondValue() {
        return this.secondValue;
    }

    public String getThirdValue() {
        return this.thirdValue;
    }

    public HttpRule getHttpRule() {
        return this.httpRule;
    }

    public String getFourthValue() {
        return this.fourthValue;
    }

    // The logger name is stored XOR-masked with a repeating five-key sequence
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        // The key cycles 3, 112, 69, 22, 16 by index modulo 5. For example, index 5 wraps back to
        // key 3.
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char current = target[position];
            int key;
            switch (index % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 16;
                    break;
            }
            target[position] = (char) (current ^ key);
        }
        String loggerName = new String(buffer).intern();
        int remaining = length;
        // The logger is fetched under the decoded, interned name and assigned once to the final
        // LOG field.
        LOG = Logger.getLogger(loggerName);
    }
}
