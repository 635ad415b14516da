/*
 * Splits a correlation header on a fixed separator into nine fields and keeps the raw text for
 * getPrefix. A header that splits into any other count leaves parsed unchanged and keeps any
 * fields from an earlier parse. reset clears only the raw text, the prefix cache and the parsed
 * flag; the fields keep their values until the next successful parse.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;

public class EumCorrelationHeader {
    private boolean parsed;
    protected String accountId;
    protected String applicationId;
    private String tierId;
    private String tierName;
    private String nodeId;
    private String nodeName;
    private String contextKey;
    private String sessionKey;
    private String extra;
    private String rawHeader;
    private String cachedPrefix;
    private static final String encodedStrings;

    public EumCorrelationHeader() {
        parsed = false;
    }

    public void reset() {
        rawHeader = null;
        cachedPrefix = null;
        parsed = false;
    }

    public void parse(final String header) {
        rawHeader = header;
        // parsed is not cleared here, so a true result from an earlier parse survives an empty or
        // failed header unless reset was called first.
        if (StringUtils.isEmpty(rawHeader))
            return;
        final String headerParts[];
        // Exactly nine parts are required; eight or ten leave every field as it was.
        if ((headerParts = StringSplitter.split(rawHeader, EumCorrelationHeader.encodedStrings)).length == 9) {
            accountId = headerParts[0];
            applicationId = headerParts[1];
            tierId = headerParts[2];
            tierName = headerParts[3];
            nodeId = headerParts[4];
            nodeName = headerParts[5];
            contextKey = headerParts[6];
            sessionKey = headerParts[7];
            extra = headerParts[8];
            parsed = true;
        }
    }

    public boolean isParsed() {
        return parsed;
    }

    public String getPrefix() {
        if (cachedPrefix == null) {
            // Needs a successful parse first. For example, accountId "12" and applicationId "345"
            // keep the first 6 chars of the raw header. The result is cached until reset.
            cachedPrefix = rawHeader.substring(0, accountId.length() + applicationId.length() + 1);
        }
        return cachedPrefix;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getTierId() {
        return tierId;
    }

    public String getTierName() {
        return tierName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getContextKey() {
        return contextKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getExtra() {
        return extra;
    }
	// unmasks the XOR-masked separator constant
	static
	{
		final char[] chars = "".toCharArray();
		for(int i=0,max=chars.length;i<max;i++){
			// Each char is XORed with a key chosen by index mod 5.
			chars[i] ^= (
				(i % 5 == 0)?30:
				(i % 5 == 1)?89:
				(i % 5 == 2)?114:
				(i % 5 == 3)?90:
				64
				);
		};encodedStrings = new String(chars).intern();
	}
}
