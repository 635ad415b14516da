package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

public class ThresholdComparison {
    private ThresholdCompareResult.Result result;
    private String message;
    private BTCurrentMinuteThresholds thresholds;
    private static final BTCurrentMinuteThresholds DEFAULT_THRESHOLDS;
    private static final String toStringSeparator;
    private static final String thresholdDisplay;
    private static final String thresholdMessage;
    public static final ThresholdComparison DEFAULT;

    public ThresholdComparison(ThresholdCompareResult.Result result, String message, BTCurrentMinuteThresholds thresholds) {
        this.result = result;
        this.message = message;
        this.thresholds = thresholds;
    }

    public String toString() {
        return this.result + toStringSeparator + this.message;
    }

    public ThresholdCompareResult.Result getResult() {
        return this.result;
    }

    public void setResult(ThresholdCompareResult.Result result) {
        this.result = result;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BTCurrentMinuteThresholds getThresholds() {
        return this.thresholds;
    }

    /** @return true when the transaction was slow or very slow */
    public boolean getSlowState() {
        return this.result == ThresholdCompareResult.Result.SLOW || this.result == ThresholdCompareResult.Result.EXTREMELY_SLOW;
    }

    public static RequestUserExperience toUserExperience(ThresholdCompareResult.Result result) {
        RequestUserExperience userExperience = null;
        if (result != null) {
            switch (result) {
                case NO_REPORT: {
                }
                case STALL: {
                    userExperience = RequestUserExperience.STALL;
                    break;
                }
                case EXTREMELY_SLOW: {
                    userExperience = RequestUserExperience.VERY_SLOW;
                    break;
                }
                case SLOW: {
                    userExperience = RequestUserExperience.SLOW;
                    break;
                }
                case BELOW_THRESHOLD: {
                    userExperience = RequestUserExperience.NORMAL;
                }
            }
        }
        return userExperience;
    }

    static {
        // XOR-decode the string constants
        char[] cArray = "".toCharArray();
        int n = cArray.length;
        char[] cArray2 = cArray;
        for (int i = 0; i < n; ++i) {
            char c = cArray2[i];
            cArray2[i] = (char)(c ^ "ht\u000e\u000b$".charAt(i % 5));
        }
        toStringSeparator = new String(cArray2).intern();
        char[] cArray3 = "".toCharArray();
        n = cArray3.length;
        char[] cArray4 = cArray3;
        for (int i = 0; i < n; ++i) {
            char c = cArray4[i];
            cArray4[i] = (char)(c ^ "ht\u000e\u000b$".charAt(i % 5));
        }
        thresholdDisplay = new String(cArray4).intern();
        char[] cArray5 = "".toCharArray();
        n = cArray5.length;
        char[] cArray6 = cArray5;
        for (int i = 0; i < n; ++i) {
            char c = cArray6[i];
            cArray6[i] = (char)(c ^ "ht\u000e\u000b$".charAt(i % 5));
        }
        thresholdMessage = new String(cArray6).intern();
        DEFAULT_THRESHOLDS = new BTCurrentMinuteThresholds();
        DEFAULT_THRESHOLDS.setSlowThreshold(0);
        DEFAULT_THRESHOLDS.setSlowMessage(thresholdMessage);
        DEFAULT_THRESHOLDS.setSlowThresholdForDisplay(thresholdDisplay);
        DEFAULT_THRESHOLDS.setVerySlowThreshold(0);
        DEFAULT_THRESHOLDS.setVerySlowMessage(thresholdMessage);
        DEFAULT_THRESHOLDS.setVerySlowThresholdForDisplay(thresholdDisplay);
        DEFAULT = new ThresholdComparison(ThresholdCompareResult.Result.BELOW_THRESHOLD, thresholdMessage, DEFAULT_THRESHOLDS);
    }
}
