/*
 * Starts one agent node on a worker thread, coordinating with other tasks through static maps
 * shared on ProxyMultiNodeManager. run takes the node's AgentConfig from the loader and looks up
 * that config's lock in mapOfStartNodeRequestLocks; if no lock is registered, it logs and starts
 * nothing. Under the lock, it starts the loader only if the config is not already among the
 * manager's running agents. It clears the config's starting and lock entries whether or not the
 * start succeeds. On success it records the loader as running and increments the started count.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Runnable;

class AgentStartTask implements Runnable {
    ProxyAgentLoader loader;
    final ProxyMultiNodeManager manager;
    /**
     * Log message fragments filled by the static block below; run concatenates entries 0 to 5
     * around the config's text.
     */
    private static final String[] strings;

    // XOR-decodes the class's string table.
    static {
        // Starts in state -1, which fills index 0; states 0 to 3 then fill indices 1 to 4, and
        // state 4 fills index 5, publishes the array and leaves the loop. The key repeats every
        // five characters, so the character at position 7 uses 7 % 5 = 2, key 24.
        String[] strArr = new String[6];
        String[] strArr2 = strArr;
        int index = 0;
        String sS = "";
        int state = -1;
        while (true) {
            char[] chars = sS.toCharArray();
            int length = chars.length;
            for (int i2 = 0; length > i2; i2++) {
                char c = chars[i2];
                int key;
                switch (i2 % 5) {
                    case 0:
                        key = 51;
                        break;
                    case 1:
                        key = 96;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 100;
                        break;
                    default:
                        key = 27;
                        break;
                }
                chars[i2] = (char) (c ^ key);
            }
            String str = new String(chars).intern();
            switch (state) {
                case 0:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 2;
                    sS = "";
                    state = 1;
                    continue;
                case 1:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 3;
                    sS = "";
                    state = 2;
                    continue;
                case 2:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 4;
                    sS = "";
                    state = 3;
                    continue;
                case 3:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 5;
                    sS = "";
                    state = 4;
                    continue;
                case 4:
                    strArr2[index] = str;
                    strings = strArr;
                    break;
                default:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 1;
                    sS = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

    AgentStartTask(ProxyMultiNodeManager manager, ProxyAgentLoader loader) {
        this.manager = manager;
        this.loader = loader;
    }

    @Override
    public void run() {
        // Read once at entry, so the stateA toggle at the end depends on the value seen before the
        // start work.
        boolean zStateH = AgentFlags.stateH;
        AgentConfig conf = this.loader.getNodeConfig();
        Object nodeLock = ProxyMultiNodeManager.mapOfStartNodeRequestLocks.get(conf);
        // A missing lock can also mean an earlier task for the same config already finished,
        // because its finally block removes the entry.
        if (nodeLock == null) {
            ProxyMultiNodeManager.logger.info(strings[2] + conf.toString() + strings[4]);
            return;
        }
        // Locking the per-config object serializes tasks for the same config, while tasks for
        // different configs can run in parallel.
        synchronized (nodeLock) {
            // Skips a second start when the config is already registered, so a duplicate request
            // never replaces a running loader.
            if (!ProxyMultiNodeManager.getRunningAgents(this.manager).containsKey(conf)) {
                // The manager's path and name override the loader's URLs and main class only when
                // both are set; if either is null, the loader keeps its current values.
                if (ProxyMultiNodeManager.getAgentConfigPath(this.manager) != null) {
                    if (ProxyMultiNodeManager.getAgentConfigName(this.manager) != null) {
                        this.loader.setAgentUrls(ProxyMultiNodeManager.getAgentConfigPath(this.manager));
                        this.loader.setAgentMainClassName(ProxyMultiNodeManager.getAgentConfigName(this.manager));
                    }
                }
                try {
                    this.loader.start(ProxyMultiNodeManager.getAgentUrls(this.manager), ProxyMultiNodeManager.getPrimaryId(this.manager), ProxyMultiNodeManager.getSecondaryId(this.manager));
                } catch (Exception e) {
                    ProxyMultiNodeManager.logger.error(strings[5], e);
                    return;
                } finally {
                    ProxyMultiNodeManager.mapOfStartingAgents.remove(conf);
                    ProxyMultiNodeManager.mapOfStartNodeRequestLocks.remove(conf);
                    ProxyMultiNodeManager.logger.info(strings[0] + conf.toString());
                }
                ProxyMultiNodeManager.getRunningAgents(this.manager).put(conf, this.loader);
                ProxyMultiNodeManager.logger.info(strings[3] + conf.toString() + strings[1]);
                ProxyMultiNodeManager.incrementStartedCount(this.manager);
            }
        }
        // Flips stateA only when stateH was true at entry.
        if (zStateH) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
    }
}
