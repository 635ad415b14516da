/*
 * Maps each Struts action naming scheme type to the AgentConfig object that implements it, filling
 * the map once when the class loads. getScheme converts a scheme name to its enum type and returns
 * the registered object, so all callers share the same object per type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionNamingSchemeType;

import java.util.HashMap;
import java.util.Map;

public class StrutsNamingSchemes {
    /**
     * Initial capacity 6 matches the six entries registered below; the map is package-visible and
     * mutable.
     */
    static Map<StrutsActionNamingSchemeType, AgentConfig> namingSchemes = new HashMap<StrutsActionNamingSchemeType, AgentConfig>(6);

    /**
     * Calling this again replaces each entry with a new object.
     */
    public static void registerSchemes() {
        namingSchemes.put(StrutsActionNamingSchemeType.ACTION_CLASS_NAME, new StrutsActionClassNameScheme());
        namingSchemes.put(StrutsActionNamingSchemeType.ACTION_SIMPLE_CLASS_NAME, new ExitCallNameResolver());
        namingSchemes.put(StrutsActionNamingSchemeType.ACTION_SIMPLE_CLASS_AND_METHOD_NAME, new StrutsSimpleClassAndMethodScheme());
        namingSchemes.put(StrutsActionNamingSchemeType.ACTION_CLASS_NAME_AND_METHOD_NAME, new StrutsClassNameAndMethodScheme());
        namingSchemes.put(StrutsActionNamingSchemeType.ACTION_NAME, new PojoTransactionNamer());
        namingSchemes.put(StrutsActionNamingSchemeType.ACTION_NAME_AND_METHOD_NAME, new StrutsActionNameAndMethodScheme());
    }

    public static AgentConfig getScheme(String schemeName) {
        // Returns null when the map has no entry for the converted type.
        return namingSchemes.get(StrutsActionNamingSchemeType.getEnumValue(schemeName));
    }

    static {
        StrutsNamingSchemes.registerSchemes();
    }
}
