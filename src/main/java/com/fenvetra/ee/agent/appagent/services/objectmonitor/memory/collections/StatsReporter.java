/*
 * A task that ends a timed sampling run. It disables and stops collection tracking, marks
 * MemoryMonitor ready, and then logs and publishes a message built from two labels around the
 * configured interval.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

	class StatsReporter implements AgentRunnable {
		private static final String[] labels;
		public void run() {
			CollectionMemoryMonitor.setDisabled(true);
			CollectionMemoryMonitor.stopTracking();
			MemoryMonitor.setReady(true);
			String message = labels[1] + MemoryMonitor.interval + labels[0];
			MemoryMonitor.getLogger().info(message);
			MemoryMonitor.logMessage(message);
		}
		static
		{
			String[] lbls = new String[2];
			lbls[ 0] = decode("");
			lbls[ 1] = decode("");
			labels = lbls;
		}

		/**
		 * The same index-modulo-5 XOR decoding as the other classes, with this class's own key
		 * cycle.
		 */
		private static String decode(String input)
		{
			char[] chars = input.toCharArray();
			int i = 0;
			int l = chars.length;
			while (i < l) {
				int key;
				switch (i % 5) {
					case 0:
						key = 64;
						break;
					case 1:
						key = 13;
						break;
					case 2:
						key = 64;
						break;
					case 3:
						key = 3;
						break;
					default:
						key = 120;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			}
			return new String(chars).intern();
		}
	}
