/*
 * Carries the end-user monitoring settings: an on switch, JavaScript template and URLs, account
 * and application key, an automatic flag, and injection, parsing, include and exclude rules. All
 * fields are read-only, so values come only from outside this class. getDefaultValue gives a new
 * instance that is disabled, with every string and array null.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class EUMConfiguration {
    private boolean enabled;
    private String injectedJSTemplate;
    private String eumCloudApplicationKey;
    private String eumBeaconUrl;
    private String eumJSUrl;
    private String externalJSFetchURL;
    private String globalAccountName;
    private boolean automatic;
    /**
     * The rule arrays may be null rather than empty, so a caller checks before looping.
     */
    private EUMInjectionRule[] injectionRules;
    private EUMParserRule[] parsingRules;
    private ServletMatchRule[] includeRules;
    private ServletMatchRule[] excludeRules;
    /**
     * Typed as Object, so a reader must cast it to whatever shape the incoming data has.
     */
    private Object frameworksToEnableAttributeInjection;

    public boolean isEnabled() {
        return enabled;
    }

    public String getInjectedJSTemplate() {
        return injectedJSTemplate;
    }

    public String getEumCloudApplicationKey() {
        return eumCloudApplicationKey;
    }

    public String getEumBeaconUrl() {
        return eumBeaconUrl;
    }

    public String getEumJSUrl() {
        return eumJSUrl;
    }

    public String getExternalJSFetchURL() {
        return externalJSFetchURL;
    }

    public String getGlobalAccountName() {
        return globalAccountName;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public EUMInjectionRule[] getInjectionRules() {
        return injectionRules;
    }

    public EUMParserRule[] getParsingRules() {
        return parsingRules;
    }

    public ServletMatchRule[] getIncludeRules() {
        return includeRules;
    }

    public ServletMatchRule[] getExcludeRules() {
        return excludeRules;
    }

    public Object getFrameworksToEnableAttributeInjection() {
        return frameworksToEnableAttributeInjection;
    }

    /**
     * Builds a fresh instance on each call: enabled and automatic false, all strings, arrays and
     * the Object field null.
     */
    public static EUMConfiguration getDefaultValue() {
        return new EUMConfiguration();
    }
}
