/*
 * Turns PHP agent protobuf messages into controller DTOs. convertAllocationElements maps the list
 * given at construction through convertAllocationElement. That method copies class, method and
 * file name as UTF-8 strings, plus count, line, size, child count and a call type from toCallType.
 * Private helpers resolve a backend identifier through AgentProxyService and build a text
 * description of a call element. The static block prepares two separator strings and the logger
 * name at class load.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.util.collections.AgentArrayList;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Converts protobuf objects to AD DTO objects.
 */
public class ProtoDtoConverter {

    /**
     * Stored as given at construction and read again on every call to convertAllocationElements.
     */
    private final List<PHPAgentProtobufs.AllocationElement> allocationElements;
    static final Logger LOG;
    private static final String[] decodedStrings;

    ProtoDtoConverter(List<PHPAgentProtobufs.AllocationElement> allocationElements) {
        this.allocationElements = allocationElements;
    }

    public AgentArrayList<AllocationElement> convertAllocationElements() {
        // Read once per call. When it is set, only the first element is converted.
        final boolean flowBreak = AgentFlags.flowBreak;
        AgentArrayList<AllocationElement> result = new AgentArrayList<AllocationElement>();
        // An empty list gives an empty result. A null list throws NullPointerException here.
        for (PHPAgentProtobufs.AllocationElement element : allocationElements) {
            result.add(convertAllocationElement(element));
            if (flowBreak) {
                break;
            }
        }
        return result;
    }

    private CallType toCallType(final PHPAgentProtobufs.AllocationElement.Type type) {
        // typeMap is indexed by the enum ordinal. Only a mapped value of 1 gives JS, and any other
        // value gives UNDEFINED.
        switch (CallMapFactory.typeMap[type.ordinal()]) {
            case 1:
                return CallType.JS;
            default:
                return CallType.UNDEFINED;
        }
    }

    public AllocationElement convertAllocationElement(PHPAgentProtobufs.AllocationElement allocationElement) {
        AllocationElement result = new AllocationElement();
        result.setKlass(allocationElement.getKlass().toStringUtf8());
        result.setLineNumber(allocationElement.getLineNumber());
        result.setMethod(allocationElement.getMethod().toStringUtf8());
        result.setType(toCallType(allocationElement.getType()));
        result.setCount(allocationElement.getCount());
        result.setFileName(allocationElement.getFileName().toStringUtf8());
        result.setNumChildren(allocationElement.getNumChildren());
        result.setSize(allocationElement.getSize());
        // Children are left null, and only the count from getNumChildren is carried over.
        result.setChildren(null);
        return result;
    }

    private FormattedString resolveBackendIdentifier(PHPAgentProtobufs.BackendIdentifier bi) {
        // Only a REGISTERED identifier counts as a full key and passes null exit-call info. Any
        // other type converts the unregistered backend's exit call info and passes it along.
        boolean fullKey = bi.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;
        ExitCallInfo info = null;
        if (!fullKey) {
            info = PythonErrorConfigMapper.convertExitCallInfo(bi.getUnregisteredBackend().getExitCallInfo());
        }

        return AgentProxyService.resolveBackend(fullKey, bi, false, info);
    }

    /**
     * Builds the class followed by separator 0, then the method, separator 1 and the normalized
     * file name. Absent parts are skipped, but separator 1 is always appended. Example: an element
     * with only a method and a file gives the method, separator 1, then the normalized file.
     */
    private String describeCallElement(PHPAgentProtobufs.CallElement ce) {
        StringBuilder desc = new StringBuilder();
        if (ce.hasKlass()) {
            desc.append(ce.getKlass().toStringUtf8()).append(decodedStrings[0]);
        }

        if (ce.hasMethod()) {
            desc.append(ce.getMethod().toStringUtf8());
        }

        desc.append(decodedStrings[1]);
        if (ce.hasFileName()) {
            desc.append(PythonErrorConfigMapper.normalizeFileName(ce.getFileName().toStringUtf8()));
        }

        return desc.toString();
    }

    /**
     * Only a one-character input gets an extra XOR with 0x10 before decodeToString.
     */
    private static char[] toCharsForDecoding(String src) {
        char[] buf = src.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 0x10;
        }

        return buf;
    }

    /**
     * XORs each character in place with a mask cycling by index modulo 5, then interns the result.
     */
    private static String decodeToString(char[] buf) {
        int idx = 0;

        for (int end = buf.length; idx < (end = end); ++idx) {
            int mask = 0;
            switch (idx % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 88;
                    break;
                default:
                    mask = 16;
            }

            buf[idx] = (char) (buf[idx] ^ mask);
        }

        return new String(buf).intern();
    }

    // Decodes the obfuscated separators one by one.
    static {
        // Runs two passes. State -1 fills index 0 and moves to state 0, which fills index 1 and
        // stops.
        int targetIndex = 0;
        int state = -1;
        boolean done = false;
        String src = "";
        String[] strings = new String[2];

        do {
            String decoded = decodeToString(toCharsForDecoding(src));
            switch (state) {
                case 0:
                    strings[targetIndex] = decoded;
                    done = true;
                    break;
                default:
                    strings[targetIndex] = decoded;
                    targetIndex = 1;
                    src = "";
                    state = 0;
            }
        } while (!done);

        decodedStrings = strings;
        LOG = Logger.getLogger(decodeToString(toCharsForDecoding("")));
    }
}
