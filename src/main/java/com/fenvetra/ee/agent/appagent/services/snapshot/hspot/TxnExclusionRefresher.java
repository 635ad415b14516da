/*
 * Rebuilds the collector's excluded-transaction set from the service's filter registry, where
 * every filter with flag 80 contributes its id. It then enables the collector only if the
 * service's hasStarted flag was set. That flag is cleared under the service's monitor, so the
 * enabling happens once each time the flag is set.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class TxnExclusionRefresher implements AgentRunnable
{
    final HotspotSnapshotService service;
    private static final String MESSAGE;

    // XOR-decodes the text with a five-character key
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 84; break;
                case 1: key = 103; break;
                case 2: key = 103; break;
                case 3: key = 89; break;
                default: key = 30; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        MESSAGE = new String(chars).intern();
    }

    TxnExclusionRefresher(HotspotSnapshotService service) 
    {
        this.service = service;
    }
    
    public void run() {
        Iterator it = HotspotSnapshotService.callRegistryOf(service).iterator();
        Set set = new HashSet();
        while (it.hasNext()) 
        {
            HotspotFilter filter = (HotspotFilter)it.next();
            if (filter.hasFlag(80)) {
                set.add(filter.id);
                // A negative counter is reset to zero on the first matching filter, and later
                // matches see zero. With no matching filter the counter is left alone.
                if (HotspotSnapshotService.counterOf(service).get() < 0) 
                {
                    HotspotSnapshotService.counterOf(service).set(0);
                    if (HotspotSnapshotService.log().isDebugEnabled()) 
                    {
                        HotspotSnapshotService.log().debug(MESSAGE);
                    }
                }
            }
        }
        // Replaced even when no filter matches, in which case an empty set is passed.
        HotspotSnapshotService.collectorOf(service).setExcludedTxns(set);
        boolean started = false;
        // Read and cleared together under the service lock, so concurrent runs cannot both see
        // true.
        synchronized (service) 
        {
            started = service.hasStarted;
            service.hasStarted = false;
        }
        if (started) 
        {
            HotspotSnapshotService.collectorOf(service).setEnabled(true);
        }
    }
}
