/*
 * Connects an ExitCallRegistry to the agent's diagnostics and discovery cycle. reportDiagnostics
 * copies the registry's unresolved calls and pending node ids into the outgoing diagnostic data
 * and keeps a snapshot of those ids. handleDiscovery adds newly unresolved calls to the registry,
 * requests a sync, and moves every id in the last snapshot to ignored. Ids are therefore moved
 * only after reportDiagnostics has run at least once with pending ids.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.AgentContract;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiscoveryResult;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ExitCallRegistryListener implements ExitCallListener {
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    private final ExitCallRegistry registry;
    private final AgentContract agentContract;
    /**
     * Snapshot of pending ids taken in reportDiagnostics and used by handleDiscovery. It is
     * replaced only when pending ids exist, so an earlier snapshot stays in place otherwise.
     */
    private Long[] idsToMove;

    public ExitCallRegistryListener(ExitCallRegistry registry) {
        // Uses the agent from AgentBootstrap as the contract for sync requests.
        this(registry, AgentBootstrap.getAgent());
    }

    public ExitCallRegistryListener(ExitCallRegistry registry, AgentContract api) {
        this.registry = registry;
        this.agentContract = api;
    }

    public ExitCallRegistry getRegistry() {
        return this.registry;
    }

    public void addResolutions(Map<Long, NodeResolutionInfo> infoByNode) {
        registry.addResolutions(infoByNode);
    }

    public void reportDiagnostics(DiagnosticDataSource diagnosticData) {
        // The diagnostic field is set only when the list is non-empty, so an empty result leaves
        // it untouched.
        List unresolvedCalls = registry.buildUnresolvedCalls(true);
        if (unresolvedCalls.size() > 0) {
            diagnosticData.setUnresolvedBackendCalls(unresolvedCalls);
            if (logger.isDebugEnabled())
                logger.debug(strings[4] + CollectionUtils.describe(unresolvedCalls));
        }
        if (this.registry.getPendingIds().size() != 0) {
            Collection nodes = this.registry.getPendingIds();
            // The ids are copied into an array, so later changes to the registry's pending
            // collection do not alter what handleDiscovery moves.
            this.idsToMove = (Long[]) CollectionUtils.toArray(registry.getPendingIds(), new Long[0]);
            if (logger.isDebugEnabled())
                logger.debug(strings[3] + CollectionUtils.describe(nodes));
            // The live pending collection is handed on here, while idsToMove keeps the copied
            // array.
            diagnosticData.setNodeIds(nodes);
        }
    }

    public void handleDiscovery(DiscoveryResult discoveryResult) {
        Collection unresolved = discoveryResult.getUnresolvedCalls();
        // A null or empty result adds nothing and triggers no sync.
        if (unresolved != null && unresolved.size() > 0) {
            if (logger.isDebugEnabled())
                logger.debug(strings[1] + unresolved);
            registry.addUnresolvedCalls(unresolved);
            // A sync is requested after the calls are added, so the sync sees them.
            agentContract.requestSync();
        }
        // This runs on every discovery whether or not new unresolved calls arrived.
        if (idsToMove != null && idsToMove.length > 0) {
            for (Long acceptedId : idsToMove) {
                if (logger.isDebugEnabled())
                    logger.debug(strings[2] + acceptedId + strings[0]);
                // Each id from the last diagnostics snapshot is moved, one at a time.
                registry.moveToIgnored(acceptedId);
            }
        }
    }

    // Turns the encoded constant into chars; a single char gets an extra mask
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x24;
        }
        return chars;
    }

    // Decodes the encoded string constants with a repeating five-value XOR key
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
