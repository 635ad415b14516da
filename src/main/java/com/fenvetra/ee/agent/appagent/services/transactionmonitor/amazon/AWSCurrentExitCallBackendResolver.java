package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallDataProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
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
    public String getRuntimeValue(CallDataProperty callDataProperty, ExitCall exitCall, Object callExtraData) {
        AWSCurrentExitCall call = (AWSCurrentExitCall) exitCall;

        if (callDataProperty.getPropertyName().equals(literals[1])) {
            return call.getEndpoint();
        } else if (callDataProperty.getPropertyName().equals(literals[4])) {
            return call.getService();
        } else if(callDataProperty.getPropertyName().equals(literals[0])) {
            return call.getVendor();
        } else {
            throw new IllegalStateException(literals[3] + callDataProperty.getPropertyName() + literals[2]);
        }
    }
    @SuppressWarnings("all") private static String xorDecode(String input) { char[] chars = input.toCharArray(); char[] keys = new char[]{25, 52, 88, 46, 101}; for (int i = 0, length = chars.length; i < length; i++) { chars[i] ^= keys[i % keys.length]; } return new String(chars).intern(); }
}
