/*
 * Attaches end-user-monitoring data to request and response objects for one instance's lifetime.
 * `reportEntryPoint` stores a script and a deferred header value on the request. `report` writes
 * an indexed header with the transaction name and, when `shouldReport` agrees, collects text per
 * identifier in `builders` and then flushes it to the response through the attacher.
 * `headerIndex`, `headerWritten` and `builders` persist across calls until `reset` restores their
 * initial values. `applyMatch` separately forwards request items whose values match a pattern.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestParam;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestContextAttacher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.collections.CollectionFormatter;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class EumReporter {

	/**
	 * Assigned in the static block at the end of the class, after the string table exists.
	 */
	private static final Logger logger;
	
	private final EumConfigService configService;
	private final RequestInfoReader infoReader;
	private final RequestContextAttacher attacher;
	private final AgentContext agentContext;
	
	/**
	 * Package-level access to the shared logger, used by `LazyHeaderValue`.
	 */
	static Logger getLogger() {
		return EumReporter.logger;
	}
	
	public EumReporter(EumConfigService configService, RequestInfoReader infoReader, RequestContextAttacher attacher, AgentContext context) {
		this.configService = configService;
		this.infoReader = infoReader;
		this.attacher = attacher;
		this.agentContext = context;
	}
	
	public void reportEntryPoint(TransactionEntryPointType entryPointType, Object obj, String txName) {
		// Only non-null objects whose entry point type the framework set classifies as a servlet
		// entry point are touched.
		if (obj != null && this.configService.getFrameworkSet().isServletEntryPoint(entryPointType)) {
			// The script property is set only while `headerWritten` is false, which `reset`
			// restores.
			if (!this.headerWritten) {
				this.infoReader.setProperty(obj, (String)encodedStrings[0], this.configService.getInjectedScript());
			}
			// A `LazyHeaderValue` defers building the metadata until the property is turned into a
			// string.
			LazyHeaderValue tempValue = new LazyHeaderValue(txName, this.agentContext);
			this.infoReader.setProperty(obj, (String)encodedStrings[1], tempValue);
		}
	}
	
	/**
	 * Checks run in order: beacon disabled gives false; not opted in gives true; otherwise the
	 * result is true only if the request's framework header contains a configured name as a
	 * substring. For example, header "abc-2" with list ["abc"] gives true. A null or empty header
	 * logs at debug level and gives false.
	 */
	boolean shouldReport(Object obj) {
		int flowCounter = AgentFlags.flowCounter;
		if (!this.configService.isBeaconEnabled()) {
			return false;
		}
		if (!this.configService.isEumOptedIn()) {
			return true;
		}
		String framework = this.infoReader.getHeaderValue(obj, (String)encodedStrings[5]);
		List<String> frameworkList = configService.getFrameworkList();
		if (StringUtils.isNotEmpty(framework)) {
			Iterator<String> iterator = frameworkList.iterator();
			do {
				if (!iterator.hasNext()) break;
				String name = iterator.next();
				if (framework.contains(name)) {
					return true;
				}
			} while (flowCounter == 0);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format((String)encodedStrings[6], CollectionFormatter.format((Object)CollectionUtils.toArray(frameworkList, new String[frameworkList.size()])), framework));
		}
		return false;
	}
	
	public void report(String entryPointName, Object request, Object response, boolean ignoreTheCondition, boolean flag, String identifierKey) {
		// A null request or response makes the whole call a no-op.
		if (request == null || response == null) {
			return;
		}
		if (this.isEnabled() || ignoreTheCondition) {
			this.addHeader(entryPointName, response);
		}
		// This equals `!ignoreTheCondition && shouldReport(request)`, so `ignoreTheCondition`
		// forces the header above but skips the builder path.
		if (!(ignoreTheCondition || !this.shouldReport(request))) {
			this.appendHeader(request, entryPointName, identifierKey);
			this.flushBuilder(response, flag, identifierKey);
		}
	}
	
	boolean isEnabled() {
		return this.configService.isJsEnabled();
	}
	
	void addHeader(String txName, Object response) {
		// The running index makes each call's header name unique: prefix+"0", then prefix+"1", and
		// so on.
		this.attacher.addHeader(response, (String)encodedStrings[4] + this.headerIndex, txName);
		++this.headerIndex;
	}
	
	void appendHeader(Object request, String txName, String txId) {
		// There is one builder per identifier. The first append writes a prefix plus the length of
		// a request header's value, and every call then appends `txName`.
		if (!this.builders.containsKey(txId)) {
			this.builders.put(txId, new StringBuilder());
		}
		StringBuilder sb = this.builders.get(txId);
		if (sb.length() == 0) {
			// The length is written as text: "abcd" gives "4", and a missing header gives "".
			String value = this.formatLength(this.infoReader.getHeaderValue(request, (String)encodedStrings[3]));
			sb.append(encodedStrings[2] + value + "");
		}
		sb.append(txName + "");
	}
	
	void flushBuilder(Object response, boolean flag, String txId) {
		int flowCounter = AgentFlags.flowCounter;
		StringBuilder tempValue = this.builders.get(txId);
		// Drops the last accumulated character. A builder must already exist for `txId`, which
		// `appendHeader` guarantees; otherwise `tempValue` is null and this line throws.
		String value = StringUtils.truncate(tempValue, tempValue.length() - 1);
		HttpRequestParam parameter = new HttpRequestParam(txId, value);
		parameter.setLimit(30);
		parameter.setFlag(flag);
		parameter.setPrefix("");
		this.attacher.attachContext(response, parameter);
		// Raising the shared counter changes the later loops in this class and in
		// `EumMetadataFormatter` to stop after their first pass.
		if (AgentFlags.flowTracking) {
			flowCounter++;
			AgentFlags.flowCounter = flowCounter;
		}
	}
	
	private String formatLength(String str) {
		return str != null ? Integer.toString(str.length()) : "";
	}
	/**
	 * Static, so it is shared by every instance; it makes the missing-value warning appear at warn
	 * level once and at debug level afterwards.
	 */
	private static boolean warned;
	
	public void applyMatch(Object request, Object response, Matcher matcher, boolean apply) {
		int flowCounter = AgentFlags.flowCounter;
		boolean missing = false;
		// The single `Matcher` is reset for each value, so it is not safe to share between
		// concurrent calls.
		for (HttpRequestParam param: this.infoReader.getItems(request)) {
			check: {
				// With the counter at zero, a null item or null value marks the request as missing
				// and skips matching for that item.
				if (param == null || param.getValue() == null) {
					missing = true;
					if (flowCounter == 0) {
						break check;
					}
				}
				// Matching items get an empty prefix and the `apply` flag, and are force-attached
				// to the response.
				if (matcher.reset(param.getValue()).matches()) {
					param.setPrefix("");
					param.setFlag(apply);
					this.attacher.forceAttachContext(response, param);
				}
			}
			if (flowCounter != 0) {
				break;
			}
		}
		if (missing) {
			String warning = (String)encodedStrings[7];
			if (warned) {
				logger.debug(warning);
				if (flowCounter == 0) {
					return;
				}
			}
			logger.warn(warning);
			warned = true;
		}
	}
	
	/**
	 * Clears the per-request state, so header numbering restarts at 0 and builders start empty.
	 */
	public void reset() {
		this.headerIndex = 0;
		this.headerWritten = false;
		this.builders.clear();
	}
	int headerIndex = 0;
	private boolean headerWritten;
	/**
	 * Keyed by identifier; entries live until `reset`.
	 */
	Map<String, StringBuilder> builders = new HashMap<>();

	// Strings shorter than two characters get an extra XOR before decoding.
	private static char[] toChars(String encoded) {
		// Only single-character strings get the extra XOR; longer ones pass through unchanged.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2b;
		}
		return chars;
	}

	// Reverses the XOR encoding of the string table.
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			// Uses the same five-position key cycle as the other decoders, but with this class's
			// own keys.
			switch (index % 5) {
			case 0: key = 125; break;
			case 1: key = 21; break;
			case 2: key = 93; break;
			case 3: key = 31; break;
			default: key = 43; break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Eight entries, indexes 0 to 7.
	 */
	private static final String[] encodedStrings = new String[]{
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
	  	, decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
	  	};
	static {
		logger = Logger.getLogger(decode(toChars("")));
		warned = false;
	}
}
