package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomCorrelationMarkerPojoInterceptor extends BaseInterceptor {

    private static final String name = xorDecode(toXorChars(""));
    private static final String description = xorDecode(toXorChars(""));
    private static final String[] strings =
    { xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CustomCorrelationMarkerInterceptor.ordinal();
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public Object onMethodBeginTracked(Object classLoader, String currentClass,
            String memberName, Object[] args, int limitTransactionSnapshots) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[1] + AgentContext.getInstance().getCurrentTransaction() + strings[0]
                    + AgentContext.getInstance().getRequestContext());
        }
        // Create the custom POJO transaction context
        AgentContext.getInstance().beginTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO,
                (IMatchPointRule) null, (String) null);
        TransactionRecord ctx = AgentContext.getInstance().getCurrentRecord();

        if (ctx != null) {
            // tag the transaction with this agent's marker and this interceptor
            ctx.setTimestamp(AgentIdentity.current());
            ctx.setPayload(this);
        }
        return toByte((byte) 1);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '~';
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            chars[i] ^= "\nn\u0001u~".charAt(i % 5);
        }
        return new String(chars).intern();
    }
}
