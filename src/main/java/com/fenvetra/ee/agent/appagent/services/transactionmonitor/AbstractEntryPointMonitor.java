/*
 * Base for entry-point match-point handlers whose initialize and stop do nothing and whose start
 * step only logs and may flip a shared flag. doStart reads AgentFlags.startGuard first. When the
 * match-point config is enabled it logs a first message with the element name and may invert
 * AgentFlags.toggleFlag. It then logs a second message. The logger name and both log texts are
 * built once by the two private XOR helpers in static initializers, so they exist before any
 * instance method runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractEntryPointMonitor extends AbstractMatchPointHandler
{
	/**
	 * Two log suffixes appended to the element name: index 0 for the enabled branch and index 1
	 * for the closing message.
	 */
	private static final String[] messages;

	static {
		String[] messageList = new String[2];
		messageList[0] = xorToString(xorToChars(""));
		messageList[1] = xorToString(xorToChars(""));

		messages = messageList;
	}

	private static final Logger logger = Logger
			.getLogger(xorToString(xorToChars("")));

	@Override
	public void initialize(ConfigData configData, IConfigManager configManager) {
	}

	@Override
	protected void doStart(InstrumentationContext context,
			SnapshotService2 _snapshotService) {
		// The guard is read once on entry, so the branch below uses its value as of the start of
		// the call.
		int jd = AgentFlags.startGuard;
		if (getMatchPointConfig().isEnabled()) {
			// If info logging is off while the config is enabled, the method returns here, so
			// neither the toggle nor the second message happens.
			if (logger.isInfoEnabled())
				logger.info(getElementName() + messages[0]);
			else
				return;
			// A zero guard ends the call after the first message, leaving toggleFlag untouched.
			if (jd == 0)
				return;
			AgentFlags.toggleFlag = (!(AgentFlags.toggleFlag));
		}
		if (logger.isInfoEnabled()) {
			logger.info(getElementName() + messages[1]);
		}
	}

	@Override
	public void stop() {
	}

	/**
	 * Only a one-character input is altered here, by XOR of its single char; input of any other
	 * length passes to xorToString unchanged.
	 */
	private static char[] xorToChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			char first = chars[0];
			first = (char) (first ^ 50);
			chars[0] = first;
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five key values chosen by its index modulo 5, so the key
	 * pattern repeats every five chars, then interns the result.
	 */
	private static String xorToString(char[] chars) {
		final int length = chars.length;
		for (int i = 0; (length > i); i += 1) {
			char c = chars[i];
			final int keyIndex = i % 5;
			char key;
			switch (keyIndex) {
			case 0:
				key = (char) 84;
				break;
			case 1:
				key = (char) 48;
				break;
			case 2:
				key = (char) 82;
				break;
			case 3:
				key = (char) 46;
				break;
			default:
				key = (char) 50;
			}
			c = (char) (c ^ key);
			chars[i] = c;
		}

		return new String(chars).intern();
	}
}
