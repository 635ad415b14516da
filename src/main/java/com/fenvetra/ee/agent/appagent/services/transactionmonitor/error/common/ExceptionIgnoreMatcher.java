/*
 * Decides whether a thrown exception should be ignored, using rules loaded as strings.
 * loadPatterns sorts the rules and drops those that extend a shorter rule. It then turns each into
 * either a class name ignored outright or, for rules with several separated parts, a cause-chain
 * pattern stored under the outer class name. isIgnored checks the exception's class name against
 * the set first, then walks its cause chain against each pattern stored for that class. Both
 * collections are rebuilt in locals and assigned at the end of loadPatterns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionFactory;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExceptionIgnoreMatcher {

    /**
     * Log message fragments looked up by index; used only for trace and debug output.
     */
    private final static String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    private static Logger logger = Logger.getLogger(decodeString(decodeChars("")));
	/**
	 * Exact class names, as ClassNameUtil reports them, whose exceptions are ignored whatever
	 * their causes.
	 */
	private Set<String> ignoredExceptions = new HashSet<String>();
	/**
	 * Outer class name mapped to patterns; each pattern lists the class names expected for the
	 * cause, the cause's cause, and so on.
	 */
	private Map<String,String[][]> causeChainPatterns = new HashMap<String,String[][]>();


    /**
     * Detect exceptions which will be ignored.
     */
	public boolean isIgnored(Throwable t) {

        boolean micro = AgentFlags.stateUd;

		// Example: with a pattern {B, C} stored under A, an A caused by B caused by C is ignored.
		// An A caused by B caused by D, or caused by B alone, is not. Matching starts at the
		// direct cause and allows no skipped links.
		String exType = ClassNameUtil.getClassName(t.getClass());
		if (ignoredExceptions.contains(exType)) {
            if(logger.isTraceEnabled()){
                logger.trace(exType + strings[6]);
            }
			return true;
		}

        // check for the top most exception type before walking the cause chain
		if (t.getCause() != null && causeChainPatterns.containsKey(exType)) {
            if(logger.isTraceEnabled()){
                logger.trace(strings[9] + exType);
            }
			String[][] patterns = causeChainPatterns.get(exType);

			for (String[] pattern : patterns) {

				// Each pattern restarts from the direct cause.
				Throwable deepest = t.getCause();

				for (int i = 0; i < pattern.length; i++) {
					// A chain shorter than the pattern ends this pattern without a match.
					if (deepest == null && !micro) {
						break;
					}

					String deepestType = ClassNameUtil.getClassName(deepest.getClass());
                    if(logger.isTraceEnabled()){
                        logger.trace(strings[11] + deepestType);
                    }
					if (deepestType.equals(pattern[i])) {
                        if(logger.isTraceEnabled()){
                            logger.trace(strings[7] + pattern[i]);
                        }
						// The pattern matches only when its last element matches, after every
						// earlier element matched in turn.
						if (i == pattern.length - 1) {
                            if(logger.isTraceEnabled()){
                                logger.trace(strings[10]);
                            }
							return true;
						}
						deepest = deepest.getCause();
						if (!micro) {
							continue;
						}
					}
					if(logger.isTraceEnabled()){
                        logger.trace(strings[8] + pattern[i]);
                    }
					// a mismatch ends this pattern
					break;
				}

				if (micro) {
					return false;
				}
			}
		}

        // Reached when the class is not in the set and no pattern matched in full.
        return false;
	}

    /**
     * Rebuilds both rule collections from the given entries. An entry without the separator, or
     * whose split leaves only one non-blank part, becomes a plain ignored class. Otherwise its
     * first part keys the map and the remaining parts form one pattern, with several patterns
     * allowed per class.
     */
    public void loadPatterns(String[] exceptionMessages) {

        boolean micro = AgentFlags.stateUd;

        Map<String,List<String[]>> patternMap = new HashMap<String,List<String[]>>();
		List<String> entries = normalizeEntries(exceptionMessages);
		Set<String> tempIgnored = new HashSet<String>();

		for (String entry : entries) {
			if (entry.contains("")) {
                if(logger.isTraceEnabled()){
                    logger.trace(strings[4] + entry + "");
                }
				String[] parts = splitAndTrim(entry);
				String type = parts[0];
				if (parts.length == 1) {
                    tempIgnored.add(type);
				}
				if (parts.length != 1 || micro) {
					List<String[]> patterns = patternMap.get(type);
					if (patterns == null) {
						patterns = new ArrayList<String[]>(2);
						patternMap.put(type, patterns);
					}

					// copy the rest of the parts to the new array 
					String[] tail = new String[(parts.length - 1)];
                    for(int i=1;i<parts.length;i++){
                        tail[i - 1] = parts[i];
                        if(micro){
                            break;
                        }
                    }
					patterns.add(tail);
				}
				if (micro) {
					tempIgnored.add(entry);
				}
			} else {
                tempIgnored.add(entry);
			}

			if(micro){
				break;
			}
		}

        if(logger.isDebugEnabled()){
            logger.debug(strings[5]);
        }
        // Output happens only when debug logging is enabled, which logPatterns checks itself.
        logPatterns(patternMap);

        // convert the list to array
        Map<String,String[][]> tempCausePatterns = new HashMap<String,String[][]>();

        for(String type :patternMap.keySet()) {

            List<String[]> patterns = patternMap.get(type);

            // Each list is stored as an array of patterns, the form isIgnored iterates.
            tempCausePatterns.put(type, CollectionFactory.toArray(patterns, new String[0][0]));
            if(micro){
                break;
            }
        }

        // Both fields are assigned only after building, so the old rules stay in force until the
        // new ones are complete.
        causeChainPatterns = tempCausePatterns;
        ignoredExceptions = tempIgnored;
    }

	/**
	 * Splits on the separator and trims each part, dropping parts that are empty after trimming,
	 * so stray whitespace adds no empty class names.
	 */
	private String[] splitAndTrim(String patternEntry) {

        boolean micro = AgentFlags.stateUd;

		String[] parts = StringSplitter.split(patternEntry,"");
		List<String> validParts = new ArrayList<String>(parts.length);

        for(String part : parts) {
            String trimmed = part.trim();

			if (!trimmed.equals("")) {
				validParts.add(trimmed);
			}

            if(micro){
                break;
            }
		}
		return CollectionFactory.toArray(validParts, new String[validParts.size()]);
	}

	/**
	 * Emits one debug message per class, listing its patterns under it; does nothing unless debug
	 * logging is enabled.
	 */
	private void logPatterns(Map<String,List<String[]>> patternMap) {

        boolean micro = AgentFlags.stateUd;

        if(!logger.isDebugEnabled()){
            return;
        }

        for(String type : patternMap.keySet()) {

			StringBuilder sb = new StringBuilder(type);
			sb.append("\n");
			for (String[] patterns : patternMap.get(type)) {
				sb.append(strings[1]);

                for(String pattern : patterns) {

                    sb.append(pattern).append(strings[0]);

                    if(micro){
                        break;
                    }
                }

                if(micro){
                    break;
                }
			}

            logger.debug(sb.toString());

            if(micro){
                break;
            }
		}
	}

    /**
     * Normalizes the exception entries by doing the following:
     * <ul>
     * <li>Sorting the array so that all entries from
     * a type appear together</li>
     * <li>Removing duplicates with prefixes. For example:
     * for the given array:
     * <code>
     * {"A", "A:B", "A:B:C", "B",
     * "B:C", "B:D"}
     * </code>
     * would reduce to <code>{"A", "B"}</code>
     * </li>
     * </ul>
     */
	private List<String> normalizeEntries(String[] exMatchRules) {

        boolean micro = AgentFlags.stateUd;

        // trace the raw entries
        for(String s : exMatchRules) {
            if(logger.isTraceEnabled()){
                logger.trace(s);
            }

            if(micro){
                break;
            }
        }

        // Copies into a new list, so the sorting and removal below leave the caller's array
        // untouched.
        ArrayList<String> entries = new ArrayList<String>(exMatchRules.length);
        for(String s : exMatchRules) {
            entries.add(s);

            if(micro){
                break;
            }
        }

        // sort so that entries sharing a prefix are adjacent
        CollectionFactory.sort(entries);

        if(logger.isTraceEnabled()){
            logger.trace(strings[2]);
        }
        for(String s : entries) {
            if(logger.isTraceEnabled()){
                logger.trace(s);
            }

            if(micro){
                break;
            }
        }

        // removes duplicates  with causal relationship formed by ':'
        ListPrefixFilter.removePrefixDuplicates(entries);

        if(logger.isTraceEnabled()){
            logger.trace(strings[3]);
        }
        for(String s : entries) {
            if(logger.isTraceEnabled()){
                logger.trace(s);
            }

            if(micro){
                break;
            }
        }
        if(logger.isTraceEnabled()){
            logger.trace("");
        }

        // The result holds the sorted entries minus those that ListPrefixFilter removed as
        // extensions of an entry before them.
        return entries;
    }

    /**
     * Turns the text into a char array, first XOR-ing the character when there is exactly one, and
     * returns that array for decodeString.
     */
    private static char[] decodeChars(String tmpValue) {
        char[] localValue = tmpValue.toCharArray();
        if (localValue.length == 1) {
            localValue[0] ^= 47;
        }
        return localValue;
    }

    /**
     * Rewrites the array in place, XOR-ing each character with one of five constants picked by its
     * index modulo 5, then returns the interned string.
     */
    private static String decodeString(char[] localValue) {
        for (int i = 0, iend = localValue.length; i < iend; i++) {
            char localChar;
            switch (i % 5) {
                case 0:
                    localChar = (char) (localValue[i] ^ 28);
                    break;
                case 1:
                    localChar = (char) (localValue[i] ^ 125);
                    break;
                case 2:
                    localChar = (char) (localValue[i] ^ 7);
                    break;
                case 3:
                    localChar = (char) (localValue[i] ^ 110);
                    break;
                default:
                    localChar = (char) (localValue[i] ^ 47);
                    break;
            }
            localValue[i] = localChar;
        }
        String localName = (new String(localValue)).intern();
        return localName;
    }
}
