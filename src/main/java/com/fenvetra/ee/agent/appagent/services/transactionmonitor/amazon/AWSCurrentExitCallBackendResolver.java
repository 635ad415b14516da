/*
 * Supplies the runtime value of each exit-point property for an AWSCurrentExitCall. It matches the
 * property name against decoded constants and delegates to the call's endpoint, service or vendor
 * getter. Any other name fails at once with an exception rather than a default value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;

public class AWSCurrentExitCallBackendResolver extends AGenericExitTypeBackendResolver {

    private static final String[] literals = {
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
    };

    public AWSCurrentExitCallBackendResolver(AGenericExitPointDelegate delegate) {
        super(delegate);
    }

    @Override
    public String getRuntimeValue(ExitPointProperty callDataProperty, TransactionNode exitCall, Object callExtraData) {
        // The cast requires exitCall to be an AWSCurrentExitCall; any other node type throws
        // ClassCastException here.
        AWSCurrentExitCall call = (AWSCurrentExitCall) exitCall;

        // Each branch calls getName again and compares with equals, so a null name throws
        // NullPointerException before any branch matches.
        if (callDataProperty.getName().equals(literals[1])) {
            return call.getEndpoint();
        } else if (callDataProperty.getName().equals(literals[4])) {
            return call.getService();
        } else if(callDataProperty.getName().equals(literals[0])) {
            return call.getVendor();
        } else {
            // An unrecognized name throws instead of returning null, with the message built from
            // two constant pieces around that name.
            throw new IllegalStateException(literals[3] + callDataProperty.getName() + literals[2]);
        }
    }
    /**
     * Decodes like the other classes but with its own five-char key and no single-character
     * pre-step; for example index 6 wraps to keys[1], which is 52.
     */
    @SuppressWarnings("all") private static String xorDecode(String input) { char[] chars = input.toCharArray(); char[] keys = new char[]{25, 52, 88, 46, 101}; for (int i = 0, length = chars.length; i < length; i++) { chars[i] ^= keys[i % keys.length]; } return new String(chars).intern(); }
}
