/*
 * Checked exception with two strings: the detail, which is also its message, and a separate reason
 * that only getReason returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

public class CorrelationException extends Exception {
	private final String detail;
	private final String reason;

	public CorrelationException(String detail, String reason) {
		super(detail);
		this.detail = detail;
		this.reason = reason;
	}

	public String getDetail() {
		return detail;
	}

	public String getReason() {
		return reason;
	}
}
