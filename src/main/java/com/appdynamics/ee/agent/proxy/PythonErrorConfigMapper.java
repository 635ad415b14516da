/*
 * Static conversions in both directions. toProto builds the error configuration sent to agents
 * from the controller's Python settings. The other methods turn incoming agent messages into the
 * agent's own objects: BT call data, correlation, exceptions, exit calls, properties and bind
 * values. Enum conversions go by constant name, so names must match on both sides or valueOf
 * throws IllegalArgumentException.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.StoredException;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElementBTData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.CorrelationInfo;
import com.google.protobuf.ByteString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between the protobuf messages of the language agents and the agent's own objects.
 */
final class PythonErrorConfigMapper {
    private PythonErrorConfigMapper() {
    }

    static PHPAgentProtobufs.ErrorConfig.Builder toProto(PythonErrorConfiguration config) {
        PHPAgentProtobufs.ErrorConfig.Builder builder = PHPAgentProtobufs.ErrorConfig.newBuilder();
        // Each list is optional: a null collection adds nothing and leaves its repeated field
        // empty.
        if (config.getIgnoreExceptions() != null) {
            for (String name : config.getIgnoreExceptions()) {
                builder.addIgnoreExceptions(name);
            }
        }
        if (config.getIgnoreExceptionMsgPatterns() != null) {
            for (StringMatch pattern : config.getIgnoreExceptionMsgPatterns()) {
                // Uses the proxy's converter directly and adds the built condition, not a builder.
                builder.addIgnoreExceptionMsgPatterns(StringMatchConverter.toProtoCondition(pattern));
            }
        }
        if (config.getIgnoreLoggerNames() != null) {
            for (String name : config.getIgnoreLoggerNames()) {
                builder.addIgnoreLoggerNames(name);
            }
        }
        // Both flags are always set, so the message carries them even when they are false.
        builder.setCaptureLoggerErrorAndFatalMessages(config.isCaptureLoggerErrorAndFatalMessages());
        builder.setMarkTransactionAsErrorOnErrorMessageLog(config.isMarkTransactionAsErrorOnErrorMessageLog());
        return builder;
    }

    static ProcCallElementBTData[] convertBtCalls(List<PHPAgentProtobufs.ProcCallElemBTData> calls) {
        // The array is sized to the list, with one element per call in list order. Total time is
        // copied from the message's totalTimeTaken.
        ProcCallElementBTData[] result = new ProcCallElementBTData[calls.size()];
        for (int i = 0; i < result.length; i++) {
            PHPAgentProtobufs.ProcCallElemBTData call = calls.get(i);
            result[i] = new ProcCallElementBTData();
            result[i].setBtID(call.getBtID());
            result[i].setBtSnapGUID(call.getBtSnapGUID());
            result[i].setCount(call.getCount());
            result[i].setTotalTime(call.getTotalTimeTaken());
        }
        return result;
    }

    static CorrelationInfo convertCorrelation(PHPAgentProtobufs.Correlation correlation) {
        // Takes only the incoming backend id and the exit call sequence from the message.
        return new CorrelationInfo(correlation.getIncomingBackendId(), correlation.getExitCallSequence());
    }

    static TransactionEntryPointType convertEntryPointType(EPType.EntryPointType type) {
        // By name: a protobuf constant named X becomes TransactionEntryPointType.X. A name with no
        // matching constant throws IllegalArgumentException.
        return TransactionEntryPointType.valueOf(type.name());
    }

    static List<StoredException> convertExceptionInfo(PHPAgentProtobufs.ExceptionInfo info) {
        List<StoredException> result = new ArrayList<StoredException>(info.getExceptionsCount());
        for (int i = 0; i < info.getExceptionsCount(); i++) {
            PHPAgentProtobufs.ExceptionInfo.Exception exception = info.getExceptions(i);
            // The loop index is passed as the last constructor argument, so the third exception
            // gets 2. Stack frames are copied into a new array.
            result.add(new StoredException(exception.getKlass(), exception.getMessage(),
                    exception.getStackTraceList().toArray(new String[exception.getStackTraceCount()]), i));
        }
        return result;
    }

    static ExitCallInfo convertExitCallInfo(PHPAgentProtobufs.ExitCallInfo info) {
        // Duplicate property names keep the last pair's value, because put overwrites.
        Map<String, String> identifying = new HashMap<String, String>();
        for (Common.NameValuePair pair : info.getIdentifyingPropertiesList()) {
            identifying.put(pair.getName(), pair.getValue());
        }
        // The exit point type is resolved from its name, and a missing subtype becomes null rather
        // than the protobuf default.
        ExitCallInfo result = new ExitCallInfo(TransactionExitPointType.valueOf(info.getExitPointType()),
                info.hasExitPointSubtype() ? info.getExitPointSubtype() : null, identifying);
        // The display name is set only when the message has one; otherwise ExitCallInfo keeps its
        // own default.
        if (info.hasDisplayName()) {
            result.setDisplayName(info.getDisplayName());
        }
        return result;
    }

    static TransactionExitPointType convertExitPointType(PHPAgentProtobufs.BackendIdentifier backend) {
        // An unregistered backend carries its type inside the nested exit call info; a registered
        // one carries it on the identifier itself.
        if (backend.getType() == PHPAgentProtobufs.BackendIdentifier.Type.UNREGISTERED) {
            return TransactionExitPointType.valueOf(backend.getUnregisteredBackend().getExitCallInfo().getExitPointType());
        }
        return TransactionExitPointType.valueOf(backend.getExitPointType());
    }

    /** Keeps the file name of a path, which is what call graphs show. */
    static String normalizeFileName(String path) {
        // For example, /var/www/app/index.php becomes index.php. A path with no separator comes
        // back unchanged.
        return new File(path).getName();
    }

    static NameValuePair[] toProperties(List<Common.NameValuePair> pairs) {
        NameValuePair[] result = new NameValuePair[pairs.size()];
        for (int i = 0; i < result.length; i++) {
            // One new pair per element, in list order; an empty list gives an empty array.
            result[i] = new NameValuePair(pairs.get(i).getName(), pairs.get(i).getValue());
        }
        return result;
    }

    static Object[] toBindVariables(List<ByteString> values) {
        Object[] result = new Object[values.size()];
        for (int i = 0; i < result.length; i++) {
            // Each value is decoded as UTF-8 text, so every bind variable reaches the caller as a
            // String.
            result[i] = values.get(i).toStringUtf8();
        }
        return result;
    }
}
