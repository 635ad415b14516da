/*
 * Holds four lists of string matches as a value that can be compared by content and tested against
 * match contexts. The constructor copies the lists and computes the hash from them once, so
 * hashing and equality depend only on the four lists, while matches hands the event and this
 * criteria to the matcher to decide.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractMatchCriteria;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Match criteria made of four lists of string matches; the matching itself is done by the matcher.
 */
public class TransactionMatchCriteria extends AbstractMatchCriteria {

	/**
	 * The string matches of this criteria
	 */
	final List<StringMatch> firstMatches;
	final List<StringMatch> secondMatches;
	final List<StringMatch> thirdMatches;
	final List<StringMatch> fourthMatches;
	/**
	 * The matcher that tests events against this criteria.
	 */
	final TransactionConfig matcher;
	final TransactionConfig transactionConfig;
	/* Cached hash code */
	private int             hash;

	private static final String[] MESSAGES;

	static {
		String[] messages = new String[6];
		messages[0] = decode("");
		messages[1] = decode("");
		messages[2] = decode("");
		messages[3] = decode("");
		messages[4] = decode("");
		messages[5] = decode("");
		MESSAGES = messages;
	}

	TransactionMatchCriteria(TransactionConfig transactionConfig,
			List firstMatches, List secondMatches, List thirdMatches,
			List fourthMatches, TransactionConfig matcher) {
		int guardLevel = AgentFlags.guardLevel;

		this.transactionConfig = transactionConfig;
		// Each non-null list is copied into a new ArrayList, so later changes to the caller's list
		// reach neither this criteria nor its hash; null becomes an empty list.
		this.firstMatches = firstMatches != null ? new ArrayList(firstMatches)
				: CollectionUtils.emptyList();
		this.secondMatches = secondMatches != null ? new ArrayList(
				secondMatches) : CollectionUtils.emptyList();
		this.thirdMatches = thirdMatches != null ? new ArrayList(thirdMatches)
				: CollectionUtils.emptyList();
		this.fourthMatches = fourthMatches != null ? new ArrayList(fourthMatches)
				: CollectionUtils.emptyList();
		this.matcher = matcher;
		hash = 0;
		// With four empty input lists each copy hashes to 1, so hash goes 1, 32, 993, then 30784.
		hash = 31 * hash + this.firstMatches.hashCode();
		hash = 31 * hash + this.secondMatches.hashCode();
		hash = 31 * hash + this.thirdMatches.hashCode();
		hash = 31 * hash + this.fourthMatches.hashCode();
		// Each construction flips the shared guard toggle while the guard level is nonzero.
		if (guardLevel != 0) {
			AgentFlags.guardToggle = !AgentFlags.guardToggle;
		}
	}

	/**
	 * Is the actual call to the matcher to match criteria.
	 * 
	 * @param eventContext
	 *     the event context to match criteria against.
	 * @return true if the event matches this criteria.
	 */
	public boolean matches(MatchContext eventContext) {
		// The matcher must be non-null; it receives this criteria along with the event.
		return matcher.isMatch(eventContext, this);
	}

	/**
	 * @return the cached hashcode which is derived from the four match lists
	 */
	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		if (that instanceof TransactionMatchCriteria) {
			TransactionMatchCriteria other = (TransactionMatchCriteria) that;
			// Neither the matcher nor transactionConfig takes part, so criteria with different
			// matchers but equal lists are equal and hash alike.
			return hash == other.hash
					&& CollectionEquality.listsEqual(
							firstMatches, other.firstMatches)
					&& CollectionEquality.listsEqual(
							secondMatches, other.secondMatches)
					&& CollectionEquality.listsEqual(
							thirdMatches, other.thirdMatches)
					&& CollectionEquality.listsEqual(
							fourthMatches, other.fourthMatches);
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Interleaves the four lists and the matcher's description with fixed separators from the
		// message table.
		sb.append(MESSAGES[3]).append(firstMatches).append(MESSAGES[1]).append(secondMatches).append(MESSAGES[0]).append(thirdMatches).append(MESSAGES[4])
				.append(fourthMatches).append(MESSAGES[5]).append(
						matcher.describe()).append(MESSAGES[2]);
		return sb.toString();
	}

	private static String decode(String text) {
		// Each char is XORed with one of five keys picked by its index mod 5, and the result is
		// interned so equal messages share one String.
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 87;
				break;
			case 2:
				key = 21;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 110;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
