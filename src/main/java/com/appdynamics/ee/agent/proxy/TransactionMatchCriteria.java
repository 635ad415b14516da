/*
 * Converts protobuf call elements and snapshot exit calls sent by a PHP agent into agent
 * transaction-monitor DTOs. The constructor keeps the call-element list and creates its own
 * ExitCallCollector. processSnapshot turns snapshot exit calls into SnapshotExitCalls, and
 * toCallElements turns each call element, with its nested exit calls, into a CallElement. Both
 * paths resolve backends through AgentProxyService.resolveBackend and add exit calls to the shared
 * collector, which getExitCallCollector exposes. Each method reads RuntimeFlags.toggle at entry,
 * and that value changes loop exits and switch fall-through, while toCallElement may flip the
 * flag.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.snapshot.ExitCallCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.ExitCallHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.RawSqlConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SqlParameterInliner;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.AsyncCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElementBTData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.AgentArrayList;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;

public class TransactionMatchCriteria
{
    private final TransactionContext2 transactionContext;
    private final List<PHPAgentProtobufs.CallElement> callElements;
    /**
     * processSnapshot and toCallElement both fill this one collector, so its contents depend on
     * the order in which callers invoke them.
     */
    private final ExitCallCollector exitCallCollector;
    private static final String strings[] = new String[] {
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
    };
    static final Logger log = Logger.getLogger(decode(prepare("")));

    TransactionMatchCriteria(List<PHPAgentProtobufs.CallElement> callElements, TransactionContext2 transactionContext)
    {
        this.callElements = callElements;
        this.exitCallCollector = new ExitCallCollector();
        this.transactionContext = transactionContext;
    }
    
    public ExitCallCollector getExitCallCollector()
    {
        return exitCallCollector;
    }
    
    public void processSnapshot(PHPAgentProtobufs.Snapshot snap)
    {
        // When the toggle read here is true, the loop stops after the first exit call, whether or
        // not that call converted.
        boolean toggle = RuntimeFlags.toggle;
        for (PHPAgentProtobufs.SnapshotExitCall exitCall : snap.getExitCallsList()) {
            try {
                // Each exit call is handled on its own, so a failure is logged and the next call
                // is still processed.
                addSnapshotExitCall(exitCall);
            } catch (Exception e) {
                StringBuilder logMessage = new StringBuilder();
                logMessage.append(strings[0]);
                if (exitCall != null && exitCall.getDetailString() != null) {
                    String exitCallCmd = exitCall.getDetailString().toStringUtf8();
                    // At most 49 characters are logged: a 50-character detail yields substring(0,
                    // 49), and a 49-character detail is kept whole.
                    logMessage.append(exitCallCmd.substring(0, exitCallCmd.length() < 50 ? exitCallCmd.length() : 49));
                }
                log.error(logMessage.toString(), e);
            }
            if (toggle) break;
        }
    }
    
    /**
     * Output order follows the input list, and isBt is passed through to every element.
     */
    public AgentArrayList<CallElement> toCallElements(boolean isBt){
        boolean toggle = RuntimeFlags.toggle;
        AgentArrayList<CallElement> callElems = 
            new AgentArrayList<CallElement>();
        for (PHPAgentProtobufs.CallElement callElem : callElements){
            callElems.add(toCallElement(callElem, isBt));
            if (toggle) break;
        }
        return callElems;
    }
    
    private CallType toCallType(PHPAgentProtobufs.CallElement.Type type){
        // The protobuf ordinal is mapped through callTypeIndex; values 1 to 12 select a PHP-side
        // call type, and anything else becomes UNDEFINED.
        switch(ObjectArrayConverter.callTypeIndex[type.ordinal()]){
        case 1:
            return CallType.PHP_INTERNAL;
        case 2:
            return CallType.POPO;
        case 3:
            return CallType.SYMFONY;
        case 4:
            return CallType.DRUPAL;
        case 5:
            return CallType.ZEND;
        case 6:
            return CallType.CAKEPHP;
        case 7:
            return CallType.PHP_HTTP;
        case 8:
            return CallType.WORDPRESS;
        case 9:
            return CallType.CODEIGNITER;
        case 10:
            return CallType.FUELPHP;
        case 11:
            return CallType.JS;
        case 12:
            return CallType.PY;
        default:
            return CallType.UNDEFINED;
        }
    }
  
    private FormattedString findBackend(PHPAgentProtobufs.BackendIdentifier backendId){
        // A registered backend is resolved from its identifier alone, while an unregistered one
        // also passes its converted exit-call info. A null result means the backend did not
        // resolve.
        boolean isRegisteredBackend = backendId.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;
        ExitCallInfo exitCallInfo = (isRegisteredBackend)? null:PythonErrorConfigMapper.convertExitCallInfo(backendId.getUnregisteredBackend().getExitCallInfo());
        return AgentProxyService.resolveBackend(isRegisteredBackend, backendId, false, exitCallInfo);
    }
    
    private String buildCallingMethod(PHPAgentProtobufs.CallElement callElement){
        // The result is the class plus strings[3], then the method, then strings[2], then the
        // normalized file name. strings[2] is always appended, so with only a file set the result
        // is strings[2] followed by the file.
        StringBuilder callingMethod = new StringBuilder();
        if (callElement.hasKlass()){
            callingMethod.append(callElement.getKlass().toStringUtf8()).append(strings[3]);

        }
        if (callElement.hasMethod()){
            callingMethod.append(callElement.getMethod().toStringUtf8());
        }
        callingMethod.append(strings[2]);            
        if (callElement.hasFileName()){
            callingMethod.append(PythonErrorConfigMapper.normalizeFileName(callElement.getFileName().toStringUtf8()));
        }
        
        return callingMethod.toString();
    }
    
    public CallElement toCallElement(PHPAgentProtobufs.CallElement callElem, boolean isBt)
    {
        boolean toggle = RuntimeFlags.toggle;
        // BT conversions need a ProcCallElement, because the BT data below is set through a cast
        // to that type.
        CallElement callElement = (isBt) ? new ProcCallElement()
                : AsyncCallRegistry.create();
        
        // Unset protobuf fields return their defaults, so the class and method names may be empty
        // even though buildCallingMethod skips unset parts.
        callElement.setClassName(callElem.getKlass().toStringUtf8());
        callElement.setLineNumber(callElem.getLineNumber());
        callElement.setMethodName(callElem.getMethod().toStringUtf8());
        callElement.setType(toCallType(callElem.getType()));
        callElement.setTimeSpentInMilliSec(callElem.getTimeTaken());
        String callingMethod = buildCallingMethod(callElem);
        // This calling-method string is also reused as the callingMethod of every nested exit
        // call.
        callElement.setNames(new String[] {callingMethod} );
        // children are not kept; only their number is tracked
        callElement.setChildren(null);
        callElement.setNumOfChildren(callElem.getNumChildren());

        if (callElem.getProcCallElemBTDataCount() > 0){
            // The array is sized to the full count, but a failed entry does not advance i. For
            // example, with three entries where the second fails, the result is [first, third,
            // null]; an early toggle break also leaves trailing nulls.
            ProcCallElementBTData[] procCallElemBtDataArr = new ProcCallElementBTData[callElem.getProcCallElemBTDataCount()];
            int i=0;
            for (PHPAgentProtobufs.ProcCallElemBTData procCallElemBtData : callElem.getProcCallElemBTDataList()){
                try{
                    ProcCallElementBTData pcElemData = new ProcCallElementBTData();
                    pcElemData.setBtID(procCallElemBtData.getBtID());
                    pcElemData.setBtSnapGUID(procCallElemBtData.getBtSnapGUID());
                    pcElemData.setCount(procCallElemBtData.getCount());
                    pcElemData.setTotalTime(procCallElemBtData.getTotalTimeTaken());
                    procCallElemBtDataArr[i++] = pcElemData ; 
                }catch(Exception e){
                    log.error(strings[1] + procCallElemBtData, e);
                }
                if (toggle) break;
            }
            ((ProcCallElement) callElement).setProcCallElementBTDataArr(procCallElemBtDataArr);
        }
        // Each nested exit call is converted separately, so one failure is logged without stopping
        // the rest.
        for (PHPAgentProtobufs.SnapshotExitCall proxyExitCall : callElem.getExitCallsList()) {
            try {
                FormattedString backendInfo = findBackend(proxyExitCall.getBackendIdentifier());
                // An exit call whose backend did not resolve is skipped unless the toggle is set.
                if (backendInfo != null || toggle) {
                    SnapshotExitCall exitCall = new SnapshotExitCall();
                    TransactionExitPointType type = PythonErrorConfigMapper.convertExitPointType(proxyExitCall.getBackendIdentifier());
                    exitCall.setType(type);
                    exitCall.setExitPointName(EnumUtil.toExitPointName(type, type));
                    exitCall.setToComponentId(backendInfo.value);
                    exitCall.setDetailString(proxyExitCall.getDetailString().toStringUtf8());
                    String errorDetails = proxyExitCall.getErrorDetails().toStringUtf8();
                    
                    // A non-empty error string records exactly one error on the exit call.
                    if (errorDetails != null && errorDetails.length() != 0) {
                        exitCall.setErrorCount(1);
                        exitCall.setErrorDetails(errorDetails);
                    }
                    
                    exitCall.setTimeTakenInMillis(proxyExitCall.getTimeTaken());
                    exitCall.setProperties(PythonErrorConfigMapper.toProperties(proxyExitCall.getPropertiesList()));
                    exitCall.setSnapshotSequenceCounter(proxyExitCall.getSequenceInfo());
                    // Call-graph exit calls always count 1, unlike the snapshot path, which copies
                    // the protobuf count.
                    exitCall.setCount(1);
                    exitCall.setCallingMethod(callingMethod);
                    // The true flag here and the false flag in addSnapshotExitCall mark which path
                    // created the exit call.
                    exitCall.setAddedToCG(true);
                    
                    // A DB exit call is marked captured and attached to the call element, but it
                    // reaches the collector only when toggle is set. A non-DB exit call always
                    // goes to the collector.
                    if(exitCall.getType() == TransactionExitPointType.DB){
                        
                        if(proxyExitCall.getBoundParameters() != null){
                            PHPAgentProtobufs.BoundParameters boundParameters = proxyExitCall.getBoundParameters();
                            // With toggle false every case breaks. Case 1 only flags substitution,
                            // case 2 adds positional binds only when raw SQL is on, and case 3
                            // inlines nothing. With toggle true, case 1 falls through to add
                            // binds.
                            switch (ObjectArrayConverter.boundParamsTypeIndex[boundParameters.getType().ordinal()]) {
                                case 1:
                                    exitCall.setPrepStmtValuesSubstituted(true);
                                    if (!toggle) break;
                                case 2:
                                    if (!RawSqlConfigListener.isRawSqlEnabled() && !toggle) {
                                        break;
                                    }
                                    exitCall.addBindVariables(PythonErrorConfigMapper.toBindVariables(boundParameters.getPosParametersList()));
                                    if (!toggle) break;
                                case 3:
                                    // named parameters are not inlined for call graph exit calls
                                    RawSqlConfigListener.isRawSqlEnabled();
                           }
                        }
                        ExitCallHelper.markCaptured(exitCall, true);
                        if (toggle)
                            exitCallCollector.add(exitCall);
                    } else {
                        exitCallCollector.add(exitCall);
                    }
                    callElement.addExitCall(exitCall);
                }
            } catch (Exception e) {
                StringBuilder logMessage = new StringBuilder();
                logMessage.append(strings[0]);
                if (proxyExitCall != null && proxyExitCall.getDetailString() != null) {
                    String exitCallCmd = proxyExitCall.getDetailString().toStringUtf8();
                    logMessage.append(exitCallCmd.substring(0, exitCallCmd.length() < 50 ? exitCallCmd.length() : 49));
                }
                log.error(logMessage.toString(), e);
            }
            if (toggle) break;
        }
        // flatten runs only after all exit calls have been attached.
        callElement.flatten();
        // When active, the shared toggle flips after each conversion, so a false value read at
        // entry leaves it true for the next call that reads it.
        if (RuntimeFlags.active) {
            RuntimeFlags.toggle = !toggle;
        }
        
        return callElement;
    }

    /**
     * Returns null for an unresolved backend. Otherwise the exit call is built, marked captured,
     * added to the collector and returned.
     */
    private SnapshotExitCall addSnapshotExitCall(PHPAgentProtobufs.SnapshotExitCall proxyExitCall)
    {
        boolean toggle = RuntimeFlags.toggle;
        FormattedString backendInfo = findBackend(proxyExitCall.getBackendIdentifier());
        if (backendInfo == null) {
            return null;
        } else {
            SnapshotExitCall exitCall = new SnapshotExitCall();
            TransactionExitPointType type = PythonErrorConfigMapper.convertExitPointType(proxyExitCall.getBackendIdentifier());
            exitCall.setType(type);
            exitCall.setExitPointName(EnumUtil.toExitPointName(type, type));
            exitCall.setToComponentId(backendInfo.value);
            exitCall.setDetailString(proxyExitCall.getDetailString().toStringUtf8());
            exitCall.setProperties(PythonErrorConfigMapper.toProperties(proxyExitCall.getPropertiesList()));
            
            String errorDetails = proxyExitCall.getErrorDetails().toStringUtf8();
            if (errorDetails != null && errorDetails.length() != 0) {
                exitCall.setErrorCount(1);
                exitCall.setErrorDetails(errorDetails);
            }
            
            exitCall.setTimeTakenInMillis(proxyExitCall.getTimeTaken());
            exitCall.setSnapshotSequenceCounter(proxyExitCall.getSequenceInfo());
            // The repeat count comes from the protobuf here, so one entry can stand for several
            // calls.
            exitCall.setCount(proxyExitCall.getCount());
            exitCall.setAddedToCG(false);
            
            if(proxyExitCall.getBoundParameters() != null){
                PHPAgentProtobufs.BoundParameters boundParameters = proxyExitCall.getBoundParameters();
                // The same ordinal mapping as the call-graph path is used, but case 3 here can
                // inline named parameters into the SQL text.
                switch (ObjectArrayConverter.boundParamsTypeIndex[boundParameters.getType().ordinal()]) {
                    case 1:
                        exitCall.setPrepStmtValuesSubstituted(true);
                        if (!toggle) break;
                    case 2:
                        if (!RawSqlConfigListener.isRawSqlEnabled()&& !toggle) {
                            break;
                        }
                        exitCall.addBindVariables(PythonErrorConfigMapper.toBindVariables(boundParameters.getPosParametersList()));
                        if (!toggle) break;
                    case 3:
                        if (RawSqlConfigListener.isRawSqlEnabled() || toggle) {
                            // With duplicate parameter names, put keeps the last value; with
                            // toggle set, only the first pair is read.
                            HashMap<String,String> paramToValue = new HashMap<String,String>();
                            for (PHPAgentProtobufs.BoundParameters.OCINamedParameter ociParam : boundParameters.getOciNamedParametersList()){
                                paramToValue.put(ociParam.getName().toStringUtf8(), ociParam.getValue().toStringUtf8());
                                if (toggle) break;
                            }
                            // Inlining starts from the protobuf's detail string and replaces the
                            // detail string set earlier.
                            exitCall.setDetailString(SqlParameterInliner.inlineParameters(proxyExitCall.getDetailString().toStringUtf8(), paramToValue));
                            exitCall.setPrepStmtValuesSubstituted(true);
                        }
                }
            }
            // Every resolved snapshot exit call is marked captured and collected, DB or not.
            ExitCallHelper.markCaptured(exitCall, true);
            exitCallCollector.add(exitCall);
            return exitCall;
        }
    }

    // Single-character strings get an extra XOR before decoding.
    private static char[] prepare(String s)
    {
        char buff[] = s.toCharArray();
        // Only single-character inputs get this extra XOR with 0x16, and it is applied before the
        // positional key.
        if (buff.length == 1)
        {
            buff[0] ^= 0x16;
        }
        return buff;
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(char buff[])
    {
        // The buffer is changed in place; position 6 uses 6 % 5 = 1, so its key is 115.
        for (int i = 0; i < buff.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 53;
                break;
            case 1:
                key = 115;
                break;
            case 2:
                key = 93;
                break;
            case 3:
                key = 14;
                break;
            default:
                key = 22;
                break;
            }
            buff[i] = (char) (buff[i] ^ key);
        }
        return (new String(buff)).intern();
    }
}
