/*
 * Names a transaction from the request URI, cut down to a number of segments. A path gives null
 * when it is empty or matches a static exclusion list. It also gives null when the kernel is not
 * case-sensitive and the path matches an error redirect rule, which reports an error start as
 * well. If the metadata has both a segment scheme and a count, the path is cut to its first or
 * last N segments before TransactionNameResolver refines it; otherwise the resolver gets the full
 * path. The exclusion lists are static and filled once, so every instance shares them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorRedirectRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UriSegmentNaming extends NamingStrategy
{

	private static final String[] STRINGS = new String[] { xorToString(xorToChars("")),
			xorToString(xorToChars("")), 
			xorToString(xorToChars(""))
	};
	private static final Logger LOG = Logger.getLogger(xorToString(xorToChars("")));
	public static final String SCHEME_PARAM = xorToString(xorToChars(""));
	public static final String COUNT_PARAM = xorToString(xorToChars(""));
	private final AgentKernel settings;
	private final TransactionNameResolver segmentHelper;
	/**
	 * Empty placeholders keep the fields non-null until the static block replaces them; the names
	 * and prefixes arrays start as this same empty array.
	 */
	private static String excludedPatterns[] = new String[0];
	private static String excludedNames[] = excludedPatterns;
	private static String excludedPrefixes[] = excludedPatterns;
	private static ExcludedRule excludedRules[] = new ExcludedRule[0];

	
	public UriSegmentNaming(AgentContext context, AgentKernel settings)
	{
		// A null context leaves errorConfig null, which makes matchesErrorRule return false for
		// every path.
		this.errorConfig = context == null ? null : context.getErrorConfigurator();
		this.settings = settings;
		this.segmentHelper = new TransactionNameResolver(context);
	}

	public UriSegmentNaming()
	{
		// This goes through the one-argument constructor, so the kernel comes from
		// AgentKernel.getInstance().
		this(TransactionMonitorService4.getAgentContext());
	}

	public UriSegmentNaming(AgentContext context)
	{
		this(context, AgentKernel.getInstance());
	}

	@Override
	public String resolveName(TransactionContext3 context, Map<String, String> metadata)
	{
		HttpRequestData request = (HttpRequestData) context;
		// The full request URI is the starting path; a context that is not HTTP makes the cast
		// throw.
		return applyScheme(request, request.getRequestUri(), metadata);
	}

	private String applyScheme(HttpRequestData request, String path, Map<String, String> metadata)
	{
		if (com.fenvetra.ee.util.string.StringUtils.isEmpty(path))
			return null;
		if (isExcluded(path))
			return null;
		// Error redirect pages are checked only when the kernel reports case-insensitive matching;
		// with case sensitivity on, they are skipped.
		boolean requireScheme = !settings.isCaseSensitive();
		if (requireScheme && matchesErrorRule(path))
			return null;
		// With no metadata, or no scheme or count below, the resolver gets the full path with its
		// flag true and no status holder.
		if (metadata == null || metadata.isEmpty())
			return segmentHelper.resolveName(request, path, true, metadata, null);
		String scheme = metadata.get(SCHEME_PARAM);
		if (com.fenvetra.ee.util.string.StringUtils.isEmpty(scheme))
			return segmentHelper.resolveName(request, path, true, metadata, null);
		String count = metadata.get(COUNT_PARAM);
		if (com.fenvetra.ee.util.string.StringUtils.isEmpty(count))
			return segmentHelper.resolveName(request, path, true, metadata, null);
		try
		{
			// A count that is not a number throws NumberFormatException, which the catch logs
			// before returning the path unchanged.
			int countParam = Integer.parseInt(count);
			// A count of zero means no cutting: the path is returned without calling the resolver.
			if (countParam == 0)
				return path;
			com.fenvetra.ee.util.javaspecific.BooleanHolder status = new com.fenvetra.ee.util.javaspecific.BooleanHolder(false);
			String segments = null;
			// A scheme name matching neither constant leaves segments null, and that null is
			// passed to the resolver.
			if (scheme.equals(URISegmentSchemeNames.nameOf(URISegmentScheme.FIRST_N_SEGMENTS)))
				segments = com.fenvetra.ee.util.string.StringUtils.firstSegments(path, countParam);
			else if (scheme.equals(URISegmentSchemeNames.nameOf(URISegmentScheme.LAST_N_SEGMENTS)))
				segments = com.fenvetra.ee.util.string.StringUtils.lastSegments(path, countParam);
			// status starts false. If the resolver returns null and has set status, the request
			// gets no name; otherwise the cut segments become the name.
			String newName = segmentHelper.resolveName(request, segments, false, metadata, status);
			if (newName != null)
				return newName;
			if (status.isSet())
				return null;
			else
				return segments;
		}
		catch (Exception exc)
		{
			LOG.warn(STRINGS[0] + path + STRINGS[1] + metadata, exc);
		}
		// Reached only after an exception, so any failure names the transaction by the full, uncut
		// path.
		return path;
	}

	/**
	 * Returns true for the first non-null rule that matches the path and yields a non-null
	 * ErrorInfo, which is passed to handleTransactionStart as a side effect. Calling this twice
	 * for one path therefore reports the error twice.
	 */
	public boolean matchesErrorRule(String path)
	{
		int stateB = AgentFlags.stateB;
		if (errorConfig == null)
			return false;
		ErrorRedirectRule errorRedirs[] = errorConfig.getRedirectPages();
		// A null or empty array of redirect pages means nothing can match.
		if (errorRedirs == null || errorRedirs.length <= 0)
			return false;
		ErrorRedirectRule errorRedirs2[] = errorRedirs;
		for (ErrorRedirectRule errorRedirect : errorRedirs2)
		{
			if (errorRedirect != null && errorRedirect.matches(path))
			{
				ErrorInfo errorInfo = com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory
						.createErrorInfo(errorRedirect, path);
				if (errorInfo != null)
				{
					errorConfig.handleTransactionStart(errorInfo);
					return true;
				}
			}
			if (stateB != 0)
				break;
		}
		return false;
	}

	/**
	 * Checks three static lists in order: whole-pattern names, prefixes, then substring rules, and
	 * any hit excludes the path. Case sensitivity for the first two comes from the kernel setting.
	 */
	public boolean isExcluded(String path)
	{
		int stateB = AgentFlags.stateB;
		int i = 0;
		for (int j = excludedNames.length; i < j; i++)
		{
			if (com.fenvetra.ee.util.string.StringMatcher.matchesPattern(path, excludedNames[i], settings.isCaseSensitive()))
				return true;
			if (stateB != 0)
				break;
		}

		i = 0;
		for (int j = excludedPrefixes.length; i < j; i++)
		{
			if (com.fenvetra.ee.util.string.StringMatcher.matchesPrefix(path, excludedPrefixes[i], settings.isCaseSensitive()))
				return true;
			if (stateB != 0)
				break;
		}

		ExcludedRule set[] = excludedRules;
		for (ExcludedRule rule : set)
		{
			// A rule hits only when the path is at least minLength long and contains the
			// substring. With minLength 43, a 40-character path never matches, even if it contains
			// the substring.
			if (path.length() >= rule.minLength && path.indexOf(rule.substring) >= 0)
				return true;
			if (stateB != 0)
				break;
		}

		if (AgentFlags.isSafeAreaEnabled)
		{
			stateB++;
			AgentFlags.stateB = stateB;
		}
		return false;
	}

	/**
	 * Final and set once in the constructor; null when the context was null.
	 */
	private final ErrorConfigurator errorConfig;

	static
	{
		// The raw HashSets drop duplicate entries before being copied to arrays. Their order
		// follows the set's iteration order, which changes only which entry matches first, not the
		// result.
		Set names = new HashSet();
		names.add(xorToString(xorToChars("")));
		names.add(xorToString(xorToChars("")));
		names.add(xorToString(xorToChars("")));
		names.add(xorToString(xorToChars("")));
		names.add(xorToString(xorToChars("")));
		names.add(xorToString(xorToChars("")));
		names.add(xorToString(xorToChars("")));
		excludedNames = (String[]) com.fenvetra.ee.util.collections.CollectionUtils.toArray(names, new String[names.size()]);
		Set prefixes = new HashSet();
		prefixes.add(xorToString(xorToChars("")));
		prefixes.add(xorToString(xorToChars("")));
		excludedPrefixes = (String[]) com.fenvetra.ee.util.collections.CollectionUtils.toArray(prefixes, new String[prefixes.size()]);
		Set rules = new HashSet();
		// STRINGS is already set here, because static field initializers above run in textual
		// order before this block. The single rule applies only to paths of 43 or more characters.
		rules.add(new ExcludedRule(43, STRINGS[2]));
		excludedRules = (ExcludedRule[]) com.fenvetra.ee.util.collections.CollectionUtils.toArray(rules, new ExcludedRule[rules.size()]);
	}

	// Second stage of the string decoding: XOR with a five-character key.
	private static String xorToString(char x[]) {
		int p = 0;
		for (int n = x.length; n > p; ++p)
			x[p] ^= p % 5 == 0 ? '?' : p % 5 == 1 ? '5' : p % 5 == 2 ? '6' : p % 5 == 3 ? '\027' : ')';
		// The decoded string is interned, so equal constants share one instance.
		return new String(x).intern();
	}

	// First stage of the string decoding.
	private static char[] xorToChars(String border) {
		char k[] = border.toCharArray();
		// A one-character input is XORed here and then again at position zero in xorToString;
		// longer inputs pass through unchanged.
		if (k.length == 1)
			k[0] ^= ')';
		return k;
	}

}
