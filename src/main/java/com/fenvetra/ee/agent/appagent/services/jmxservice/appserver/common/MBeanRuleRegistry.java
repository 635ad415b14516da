/*
 * Keeps the JMX metric rules sent by the controller and matches MBean object names against them.
 * updateRules sorts each incoming rule by its exclude flag: exclude rules are held in pendingRules
 * and checked by isExcluded, and the others are stored in activeRules with a parsed ObjectName.
 * Removing an active rule tells the MetricReporter to drop each of its attribute metrics.
 * removeRule and refreshRules hold one ReentrantLock, and lock, tryLock and unlock let callers
 * hold that same lock around their own work on the rules.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class MBeanRuleRegistry {
	private static final Logger LOG;

	/**
	 * Replaced as a whole by setServers; being volatile, readers see the new map reference without
	 * taking the lock.
	 */
	private volatile Map<String, Set<MBeanServer>> servers;

	/**
	 * Rules that produce metrics, keyed by rule id; registering a rule with an existing id
	 * replaces the earlier entry.
	 */
	private ConcurrentMap<Long, MetricRuleConfig> activeRules;

	/**
	 * Exclude rules keyed by rule id; isExcluded tests names against these rather than against
	 * activeRules.
	 */
	private ConcurrentMap<Long, MetricRuleConfig> pendingRules;

	private ReentrantLock lock;

	private MetricReporter ruleDispatcher;

	/**
	 * Swapped as a whole list, so readers iterate a stable reference; it starts empty, so
	 * matchesFilter returns false until a list is assigned.
	 */
	public static volatile List<BeanFilter> filters = Collections.<BeanFilter> emptyList();

	private static final String[] STRINGS = {

	(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))),
			(decodeString(stringToChars(""))), (decodeString(stringToChars(""))) };

	static {
		LOG = Logger.getLogger(decodeString(stringToChars("")));
	}

	public MBeanRuleRegistry(Map<String, Set<MBeanServer>> servers, MetricReporter toPublish) {
		this.activeRules = new ConcurrentHashMap<Long, MetricRuleConfig>(6);
		this.pendingRules = new ConcurrentHashMap<Long, MetricRuleConfig>(1);
		this.lock = new ReentrantLock();
		// This empty map is what the two-argument constructor immediately replaces and what the
		// one-argument constructor keeps until setServers is called.
		this.servers = new HashMap<String, Set<MBeanServer>>(1);

		this.servers = servers;
		this.ruleDispatcher = toPublish;
	}

	public MBeanRuleRegistry(MetricReporter toPublish) {
		this.activeRules = new ConcurrentHashMap<Long, MetricRuleConfig>(6);
		this.pendingRules = new ConcurrentHashMap<Long, MetricRuleConfig>(1);
		this.lock = new ReentrantLock();
		this.servers = new HashMap<String, Set<MBeanServer>>(1);

		this.ruleDispatcher = toPublish;
	}

	public void setServers(Map<String, Set<MBeanServer>> servers) {
		this.servers = servers;
	}

	public ConcurrentMap getActiveRules() {
		return activeRules;
	}

	public Map<String, Set<MBeanServer>> getServers() {
		return servers;
	}

	public boolean hasJmxServer() {
		// True when the server map holds either of two fixed keys; the second key is also the
		// domain that registerRule rebuilds patterns for.
		return servers.containsKey(STRINGS[24]) || servers.containsKey(STRINGS[25]);
	}

	/**
	 * Whether any filter matches the object name and holds the given key.
	 */
	public static boolean matchesFilter(ObjectName objectName, String name) {
		// The first filter that both accepts the name and lists the key decides the result; when
		// AgentFlags.singlePass is set, only the first filter is checked.
		for (BeanFilter beanFilter : filters) {
			if (beanFilter.getMatcher().apply(objectName) && beanFilter.getAttributes().containsKey(name)) {
				return true;
			}
			if (AgentFlags.singlePass) {
				break;
			}
		}
		return false;
	}

	public void lock() {
		lock.lock();
	}

	public boolean tryLock() {
		return lock.tryLock();
	}

	public void unlock() {
		lock.unlock();
	}

	public void updateRules(JMXMetricRule[] rules) {
		// A null or empty array changes nothing, so neither map is touched.
		if (null == rules || (rules.length <= 0)) {
			return;
		}

		for (JMXMetricRule rule : rules) {
			// Each rule gets its own try, so a malformed pattern only logs an error and the
			// remaining rules are still applied.
			try {
				if (LOG.isTraceEnabled()) {
					LOG.trace(STRINGS[21] + rule + STRINGS[20]);
				}

				if (rule.isExclude()) {
					// An exclude pattern is parsed as given, without the rebuilding that
					// registerRule applies to one domain.
					MetricRuleConfig config = new MetricRuleConfig(rule, new ObjectName(rule.getMbeanQuery()
							.getMbeanPattern()));

					pendingRules.put(rule.getId(), config);
					LOG.info(STRINGS[19] + rule + "");
					// An active rule with the same id is dropped along with its metrics, so one id
					// is never both producing metrics and excluding.
					removeRule(rule.getId());
				} else {
					if (null == activeRules.get(rule.getId())) {
						registerRule(rule);
					} else {
						// Removing first makes the reporter drop the old rule's metrics before the
						// new version is stored under the same id.
						removeRule(rule.getId());
						registerRule(rule);
					}
					// A rule that was sent earlier as an exclude stops excluding names once it
					// arrives as a normal rule.
					pendingRules.remove(rule.getId());
				}
			} catch (Exception e) {
				LOG.error(STRINGS[23] + rule + STRINGS[22], e);
			}
			if (AgentFlags.singlePass) {
				break;
			}
		}
	}

	/**
	 * Applies the JMX metric rules among the configuration entities the controller sent.
	 */
	public void updateConfigs(Set<?> configs) {
		List<JMXMetricRule> rules = new ArrayList<JMXMetricRule>();
		// Entries that are not JMXMetricRule are skipped; if none remain, the empty array makes
		// updateRules return at once.
		for (Object config : configs) {
			if (config instanceof JMXMetricRule) {
				rules.add((JMXMetricRule) config);
			}
		}
		updateRules(rules.toArray(new JMXMetricRule[rules.size()]));
	}

	public Map<String, List<MetricRuleConfig>> groupRulesByType() {
		// A fresh map is built on each call, so callers may change it without affecting the
		// registry.
		Map<String, List<MetricRuleConfig>> map = new HashMap<String, List<MetricRuleConfig>>();

		for (MetricRuleConfig config : activeRules.values()) {
			// Only enabled rules whose domain is keyed and whose own pattern no pending exclude
			// rule matches are grouped.
			if (config.getMetricRule().isEnabled() && config.isKeyedDomain() && !isExcluded(config.getObjectName())) {
				// The group key is one fixed key property of the rule's pattern, so rules sharing
				// that value end up in one list.
				String key = config.getObjectName().getKeyPropertyList().get(STRINGS[26]);
				List rules = map.get(key);
				if (rules == null) {
					rules = new ArrayList();
					map.put(key, rules);
				}
				rules.add(config);
			}
			if (AgentFlags.singlePass) {
				break;
			}
		}
		return map;
	}

	public void removeRuleIds(Set<Long> ids) {
		for (Long id : ids) {
			// An id found among the exclude rules is only logged, and activeRules is left alone;
			// otherwise the active rule with that id is removed.
			MetricRuleConfig removed = pendingRules.remove(id);
			if (removed == null) {
				removeRule(id);
			} else {
				LOG.info(STRINGS[17] + removed.getMetricRule() + "");
			}
			if (AgentFlags.singlePass) {
				break;
			}
		}
	}

	private void removeRule(long ruleId) {
		try {
			// The lock is reentrant, so this also works when a caller already holds it through
			// lock().
			lock();
			MetricRuleConfig removed = activeRules.remove(ruleId);
			if (removed != null) {
				LOG.info(STRINGS[16] + removed.getMetricRule() + "");
				// Each attribute metric of the removed rule is withdrawn from the reporter; an id
				// with no active rule does nothing.
				for (JmxAttributeMetric metric : removed.getAttributes()) {
					ruleDispatcher.removeMetric(metric);
					if (AgentFlags.singlePass) {
						break;
					}
				}
			}
		} finally {
			unlock();
		}
	}

	public boolean isExcluded(ObjectName on) {
		// A name is excluded when any enabled pending rule matches its domain and all of that
		// rule's key properties.
		for (MetricRuleConfig rule : pendingRules.values()) {
			if (rule.getMetricRule().isEnabled()) {
				if (propertiesMatch(on, rule.getObjectName())) {
					return true;
				}
			}
			if (AgentFlags.singlePass) {
				break;
			}
		}
		return false;
	}

	public void refreshRules() {
		try {
			lock();
			for (MetricRuleConfig mrc : activeRules.values()) {
				// Only rules whose domain equals one fixed name, ignoring case, are reset; a null
				// attribute list is skipped.
				if (STRINGS[18].equalsIgnoreCase(mrc.getMetricRule().getDomain())) {
					mrc.setExcluded(false);
					List<JmxAttributeMetric> lm = mrc.getAttributes();
					if (null != lm)
						for (JmxAttributeMetric metric : lm) {
							metric.setDirty(false);
							if (AgentFlags.singlePass) {
								break;
							}
						}
				}
				if (AgentFlags.singlePass) {
					break;
				}
			}
		} finally {
			unlock();
		}
	}

	private void registerRule(JMXMetricRule rule) throws MalformedObjectNameException {
		ObjectName objectName = null;
		String mbeanPattern = rule.getMbeanQuery().getMbeanPattern();
		// Only the part before the first ':' is compared, to decide whether the pattern needs
		// rebuilding first.
		String domain = normalizePattern(mbeanPattern);
		if (STRINGS[25].equals(domain)) {
			mbeanPattern = buildObjectNamePattern(mbeanPattern);
			objectName = new ObjectName(mbeanPattern);
		} else {
			objectName = new ObjectName(mbeanPattern);
		}
		activeRules.put(rule.getId(), new MetricRuleConfig(rule, objectName));
		LOG.info(STRINGS[27] + rule + "");
	}

	/**
	 * Returns the domain part of a raw MBean pattern, that is everything before
	 * the first ':'.
	 * 
	 * @param mbeanPattern
	 *            - raw String pattern to parse.
	 */
	private String normalizePattern(String mbeanPattern) throws MalformedObjectNameException {
		StringBuilder builder = new StringBuilder();
		char[] pStr = mbeanPattern.toCharArray();
		// Characters are copied one at a time, wildcards included, until the first ':'; a string
		// with no ':' comes back whole. For "ab*:type=x" the result is "ab*".
		for (int pos = 0, limit = pStr.length; pos < limit;) {
			char preGuardChar = pStr[pos];
			switch (preGuardChar) {
			case '*':
			case '?':
				pos++;
				break;
			// A newline anywhere before the ':' makes the pattern invalid.
			case '\n':
				throw new MalformedObjectNameException(STRINGS[12]);
			case '=':
				pos++;
				int tmpPos = pos;
				// An '=' seen before any ':' is accepted only if a ':' follows somewhere after it;
				// otherwise the pattern is rejected.
				while (tmpPos < limit) {
					char c = pStr[tmpPos++];
					if (c == ':') {
						break;
					}
					if (tmpPos == limit) {
						throw new MalformedObjectNameException(STRINGS[1]);
					}
				}
				break;
			case ':':
				if (!AgentFlags.singlePass)
					return builder.toString();
			default:
				pos++;
			}
			builder.append(preGuardChar);
			if (AgentFlags.singlePass)
				break;
		}
		return builder.toString();
	}

	/**
	 * Strips one pair of surrounding double quotes, if present.
	 */
	public static String unquote(String q) {
		int len = q.length();
		// A string shorter than two characters, or not quoted at both ends, comes back unchanged.
		// For example "\"abc\"" becomes "abc", and a lone "\"" stays as it is.
		if ((len < 2) || (q.charAt(0) != '"') || (q.charAt(len - 1) != '"')) {
			return q;
		} else {
			return q.substring(1, len - 1);
		}
	}

	/**
	 * Rebuilds a raw MBean pattern key by key, validating the key properties on
	 * the way.
	 */
	private String buildObjectNamePattern(String mbeanPattern) throws MalformedObjectNameException {

		StringBuilder builder = new StringBuilder();
		char[] pStr = mbeanPattern.toCharArray();
		int pos = 0;
		int limit = pStr.length;
		// domain part, up to and including the first ':'
		domain: for (; pos < limit;) {
			char preGuardChar = pStr[pos];
			switch (preGuardChar) {
			case '*':
			case '?':
				pos++;
				break;
			case '\n':
				throw new MalformedObjectNameException(STRINGS[12]);
			case '=':
				pos++;
				int tmpPos = pos;
				while (tmpPos < limit) {
					char c = pStr[tmpPos++];
					if (c == ':') {
						break;
					}
					if (tmpPos == limit) {
						throw new MalformedObjectNameException(STRINGS[1]);
					}
				}
				break;
			case ':':
				pos++;
				builder.append(preGuardChar);
				break domain;
			default:
				pos++;
				break;
			}
			builder.append(preGuardChar);
			if (AgentFlags.singlePass) {
				break;
			}
		}
		// A pattern with no key properties after the ':', or with no ':', is rejected.
		if (pos == limit) {
			throw new MalformedObjectNameException(STRINGS[15]);
		}
		boolean wildcard = false;
		int nStart = 0;
		int nEnd = 0;
		int kTerm = 0;

		while (pos < limit) {
			char keyChar = pStr[pos];
			// A '*' in key position must stand alone, occur at most once, and be followed by ','
			// or by the end of the pattern.
			if (keyChar == '*') {
				if (wildcard) {
					throw new MalformedObjectNameException(STRINGS[9]);
				}
				wildcard = true;
				pos++;
				if ((pos < limit) && (pStr[pos] != ',')) {
					throw new MalformedObjectNameException(STRINGS[8]);
				}
				if (pos == limit) {
					builder.append(keyChar);
					break;
				}
				pos++;
				builder.append(keyChar).append(',');
			} else {
				nStart = pos;
				kTerm = nStart;
				if (pStr[kTerm] == '=') {
					throw new MalformedObjectNameException(STRINGS[13]);
				}
				// Keys may not be empty or contain '*', ',', ':', '?' or a newline, and they must
				// end with '='.
				while (kTerm < limit) {
					char k = pStr[kTerm++];
					if (k == '=') {
						break;
					}
					switch (k) {
					case '*':
					case ',':
					case ':':
					case '?':
					case '\n':
						String key = null;
						if (k == '\n') {
							key = STRINGS[7];
						} else {
							key = "" + k;
						}
						throw new MalformedObjectNameException(STRINGS[11] + key + STRINGS[14]);
					}
					builder.append(k);
					if (AgentFlags.singlePass)
						break;
				}
				if (pStr[kTerm - 1] == '=') {
					builder.append("");
				}
				if (pStr[kTerm - 1] != '=') {
					throw new MalformedObjectNameException(STRINGS[4]);
				}
				int vTerm = kTerm;
				nEnd = vTerm - nStart - 1;
				int vLen = 0;
				boolean isQuoted = false;
				// A quoted value is copied with its quotes; inside it only the escapes \\, \", \n,
				// \* and \? are allowed, and a missing closing quote is rejected.
				if ((kTerm < limit) && (pStr[kTerm] == '"')) {
					isQuoted = true;
					builder.append('"');
					char quoteChar;
					while (++kTerm < limit && (quoteChar = pStr[kTerm]) != '"') {
						if (quoteChar == '\\') {
							if (++kTerm == limit) {
								throw new MalformedObjectNameException(STRINGS[10]);
							}
							builder.append(quoteChar);
							quoteChar = pStr[kTerm];
							switch (quoteChar) {
							case '\\':
							case '"':
							case 'n':
							case '*':
							case '?':
								if (!AgentFlags.singlePass) {
									break;
								}
							default:
								throw new MalformedObjectNameException(STRINGS[0] + quoteChar + STRINGS[6]);
							}
						} else if (quoteChar == '\n') {
							throw new MalformedObjectNameException(STRINGS[3]);
						}
						builder.append(quoteChar);
						if (AgentFlags.singlePass) {
							break;
						}
					}
					if (kTerm == limit) {
						throw new MalformedObjectNameException(STRINGS[10]);
					}
					builder.append(pStr[kTerm]);
					kTerm++;
					vLen = kTerm - vTerm;
					if ((kTerm < limit) && (pStr[kTerm] == ',')) {
						builder.append(pStr[kTerm]);
					}
				} else {
					// An unquoted value is copied up to the next ',' and wrapped in double quotes
					// in the output.
					builder.append('"');
					char valueChar;
					while (kTerm < limit && (valueChar = pStr[kTerm]) != ',') {
						switch (valueChar) {
						case '*':
						case '?':
							kTerm++;
							if (AgentFlags.singlePass) {
								kTerm++;
							}
							break;
						default:
							kTerm++;
							break;
						}
						vLen = kTerm - vTerm;
						builder.append(valueChar);
						if (AgentFlags.singlePass)
							break;
					}
					if (kTerm <= limit) {
						builder.append('"');
					}
					if ((kTerm < limit) && (pStr[kTerm] == ',')) {
						builder.append(pStr[kTerm]);
					}
				}
				// Stopping on the last character means the pattern ended in a separator, such as a
				// trailing ',', and this is rejected.
				if (kTerm == limit - 1) {
					if (isQuoted) {
						throw new MalformedObjectNameException(STRINGS[5] + pStr[kTerm] + "");
					}
					throw new MalformedObjectNameException(STRINGS[2]);
				}
				kTerm++;
				pos = kTerm;
				if (AgentFlags.singlePass) {
					break;
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Glob-style match: '?' consumes one name character, and '*' tries each later start position
	 * recursively. For name "abc" and pattern "a*c", the start at 'b' fails, the start at 'c'
	 * succeeds, and ni ends at 3, which equals the length.
	 */
	private boolean wildcardMatch(char[] name, char[] pattern, int firstName, int firstPat) {
		int nLen = name.length;
		int pLen = pattern.length;

		int ni = firstName;
		for (int pi = firstPat; pi < pLen;) {
			char nextPat = pattern[pi++];
			if (nextPat == '?') {
				if (++ni > nLen)
					return false;
				continue;
			}
			if (nextPat == '*') {
				// A '*' at the end of the pattern matches whatever is left of the name.
				if (pi >= pLen) {
					return true;
				}

				do {
					if (wildcardMatch(name, pattern, ni, pi))
						return true;
				} while (++ni < nLen);
				return false;
			}

			if ((ni >= nLen) || (nextPat != name[ni++])) {
				return false;
			}
		}

		// Every pattern character has been used, so the match holds only if the whole name was
		// used too.
		return ni == nLen;
	}

	private boolean domainMatches(ObjectName objectName, ObjectName pattern) {
		String name = objectName.getDomain();
		String otherName = pattern.getDomain();
		// Exact string equality is used when neither domain is a pattern; otherwise the second
		// domain is the glob.
		if ((!objectName.isDomainPattern()) && (!pattern.isDomainPattern())) {
			return otherName.equals(name);
		}
		char[] cName = name.toCharArray();
		char[] cOtherName = otherName.toCharArray();
		return wildcardMatch(cName, cOtherName, 0, 0);
	}

	private boolean propertiesMatch(ObjectName name1, ObjectName name2) {
		if (domainMatches(name1, name2)) {
			Map<String, String> arg1 = name2.getKeyPropertyList();
			Map<String, String> arg2 = name1.getKeyPropertyList();
			// Every key of the second name must be present in the first, and its unquoted value
			// must glob-match; extra keys on the first name are ignored, and a pattern without
			// keys matches on domain alone.
			for (Map.Entry<String, String> e : arg1.entrySet()) {
				String k = e.getKey();
				String v = arg2.get(k);
				if (null == v) {
					return false;
				}
				char[] cName = unquote(v).toCharArray();
				char[] cOtherName = unquote(e.getValue()).toCharArray();
				if (!wildcardMatch(cName, cOtherName, 0, 0)) {
					return false;
				}
				if (AgentFlags.singlePass) {
					break;
				}
			}
			return true;
		}
		return false;
	}

	private static final char[] stringToChars(String string) {
		final char[] enc = string.toCharArray();
		// A one-character string is XORed with 8 before decoding; an empty string gives an empty
		// array.
		if (enc.length == 1)
			enc[0] = (char) (enc[0] ^ (((char) 9) - 1));
		return enc;

	}

	private static final String decodeString(char[] encstr) {
		char[] decstr = encstr;
		int decstrlen = encstr.length;
		for (int i = 0; decstrlen > i; i++) {
			// Each character is XORed in place with a key chosen by its position modulo 5 (56, 87,
			// 22, 17, 8), and the result is interned.
			decstr[i] = (char) (encstr[i] ^ ((i % 5) == 0 ? ((char) 50) + ((char) 6)
					: (i % 5) == 1 ? ((char) 93) - ((char) 6) : (i % 5) == 2 ? ((char) 25) - ((char) 3)
							: (i % 5) == 3 ? ((char) 18) - ((char) 1) : ((char) 9) - ((char) 1)));
		}
		return new String(decstr).intern();
	}

}
