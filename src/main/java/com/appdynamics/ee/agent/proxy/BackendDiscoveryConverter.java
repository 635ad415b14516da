/*
 * Converts controller backend-discovery configurations into a protobuf BackendConfig, which
 * ProxyAgentBase finally assembles. buildBackendConfig routes each config by exit-point type, and
 * by subtype for CUSTOM, to a per-type rule method. That method always attaches a naming rule and
 * attaches a match rule only when discovery conditions exist. Rules are gathered in
 * comparator-ordered sets keyed by type, then flattened into lists and passed on. Match appliers
 * map each condition's identity name to one field through the string table, and naming appliers
 * turn enabled identity options into expression trees via buildNamingExpression and
 * applyMergeOption. When AgentFlags.stateJ is set, each loop ends after at most one pass and the
 * switches run on into later setters.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.BackendCfg.BackendRule;
import appdynamics.pb.Common;
import appdynamics.pb.Common.StringMatchCondition;
import appdynamics.pb.Instrumentation;
import appdynamics.pb.Instrumentation.EntityCollector;
import appdynamics.pb.Instrumentation.ExpressionNode;
import appdynamics.pb.Instrumentation.Operator;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Holds only static members. Per-call state lives in local builders and maps, and the only shared
 * fields are the string table, listSeparator and LOG, all assigned once in the static initializer
 * before any method can run.
 */
public class BackendDiscoveryConverter {
	/**
	 * Assigned last in the static initializer, and its category name is decoded like the table
	 * entries. Used for the warning on unhandled exit-point types and for the errors on unknown
	 * identity names and unparsable regex groups.
	 */
	protected static final Logger LOG;

    /**
     * With the flag unset, each enabled config adds one rule under one key. configs must be
     * non-null; an empty collection yields an empty map. Example: two enabled DB configs and one
     * enabled HTTP config give a DB key holding two rules in comparator order and an HTTP key
     * holding one rule. Types with no configs are absent from the map rather than mapped to empty
     * lists.
     */
    public static BackendCfg.BackendConfig buildBackendConfig(Collection<BackendDiscoveryConfig> configs) {
        // Keyed by exit-point type name, or by the subtype string for the two handled CUSTOM
        // cases. TreeSet keeps each group ordered by RuleComparator and does not add an entry the
        // comparator ranks equal to one already present, so such duplicates are dropped silently.
        Map<String, TreeSet<BackendRuleEntry>> tempRules = new HashMap<>();
        // Read once, so every branch of this call sees the same value even if the flag changes
        // while the loop runs.
        boolean stateJ = AgentFlags.stateJ;

        // Each config is examined independently; the order of configs matters only where the
        // comparator ranks entries equal, because the first one added is kept.
        for (BackendDiscoveryConfig config : configs) {
            // Disabled configs are skipped unless the flag is set, in which case they are
            // converted like enabled ones.
            if (!config.isDiscoveryEnabled() && !stateJ) {
                continue;
            }
            // The type is compared as a string against enum names with the constant first, so a
            // null or unknown type matches no branch without throwing and reaches the warning
            // below.
            if (TransactionExitPointType.CACHE.name().equals(config.getExitPointType()) ) {
                getOrCreateRuleSet(TransactionExitPointType.CACHE.name(), tempRules).add(cacheRule(config));
                // With the flag unset, continue ends handling of this config once its rule is
                // added, so only unmatched types reach the warning. With it set, the later checks
                // and the warning still run for this config.
                if (!stateJ)
                    continue;
            }
            if (TransactionExitPointType.DB.name().equals(config.getExitPointType())) {
                getOrCreateRuleSet(TransactionExitPointType.DB.name(), tempRules).add(dbRule(config));
                if (!stateJ)
                    continue;
            }
            if (TransactionExitPointType.HTTP.name().equals(config.getExitPointType()) ) {
                getOrCreateRuleSet(TransactionExitPointType.HTTP.name(), tempRules).add(httpRule(config));
                if (!stateJ)
                    continue;
            }
            if (TransactionExitPointType.WEB_SERVICE.name().equals(config.getExitPointType()) ) {
                getOrCreateRuleSet(TransactionExitPointType.WEB_SERVICE.name(), tempRules).add(webServiceRule(config));
                if (!stateJ)
                    continue;
            }
            if (TransactionExitPointType.RABBITMQ.name().equals(config.getExitPointType()) ) {
                getOrCreateRuleSet(TransactionExitPointType.RABBITMQ.name(), tempRules).add(rabbitmqRule(config));
                if (!stateJ)
                    continue;
            }
            // CUSTOM configs are routed by subtype. Only the subtypes held in string table entries
            // 31 and 30 are handled, and those same strings become the map keys in place of the
            // enum name. A CUSTOM config with any other subtype, or a null one, reaches the
            // warning.
            if (TransactionExitPointType.CUSTOM.name().equals(config.getExitPointType()) &&
                    encodedStrings[31].equals(config.getExitPointSubType())) {
                getOrCreateRuleSet(encodedStrings[31], tempRules).add(moduleRule(config));
                if(!stateJ) continue;
            }
            if (TransactionExitPointType.CUSTOM.name().equals(config.getExitPointType()) &&
                    encodedStrings[30].equals(config.getExitPointSubType())) {
                getOrCreateRuleSet(encodedStrings[30], tempRules).add(mongodbRule(config));
                if(!stateJ) continue;
            }
            // Logs string table entry 29 followed by the raw exit-point type; the config
            // contributes no rule and processing continues with the next config.
            LOG.warn(encodedStrings[29] + config.getExitPointType());
            // With the flag set, this line is reached for every config, so processing always ends
            // after the first one, whichever branch it took.
            if(stateJ) break;
        }

        // Converts each ordered set into a list so that the rule order fixed by RuleComparator
        // survives the hand-off. The map is presized to the number of groups.
        Map<String, List<BackendRule>> buildRules = new HashMap<>(tempRules.size());
        for (Map.Entry<String, TreeSet<BackendRuleEntry>> entry : tempRules.entrySet()) {
            List<BackendRule> rules = new ArrayList<>(entry.getValue().size());
            // Iterating a TreeSet yields entries in comparator order, which is the order the rules
            // are stored in the list.
            for (BackendRuleEntry bre : entry.getValue()) {
                rules.add(bre.getRule());
                // With the flag set, only the first rule of the first group is copied, and the
                // group loop stops right after.
                if(stateJ) break;
            }
            buildRules.put(entry.getKey(), rules);
            if(stateJ) break;
        }
        // Hands the grouped rule lists to the singleton, which builds and returns the final
        // BackendConfig message.
        return ProxyAgentBase.getInstance().buildBackendConfig(buildRules);
    }

    /**
     * Creates the set for a key on first use, so buildBackendConfig never stores an empty set.
     * Every set uses the shared RuleComparator instance, which both orders and de-duplicates
     * entries within a group.
     */
    private static TreeSet<BackendRuleEntry> getOrCreateRuleSet(String type, Map<String,TreeSet<BackendRuleEntry>> tempRules) {
        TreeSet<BackendRuleEntry> ruleSet = tempRules.get(type);
        if (ruleSet == null) {
            ruleSet = new TreeSet<>(RuleComparator.getInstance());
            tempRules.put(type, ruleSet);
        }

        return ruleSet;
    }

    /**
     * Builds one cache rule and pairs it with the config id. The common fields come from
     * newRuleBuilder, the cache match rule is attached only when conditions exist, and a cache
     * naming rule is always attached, even when no identity option is enabled, in which case it is
     * an empty sub-message.
     */
    private static BackendRuleEntry cacheRule(BackendDiscoveryConfig config) {
        BackendCfg.BackendRule.Builder ruleBuilder;
        BackendCfg.BackendMatchRule.Cache.Builder cacheMatchBuilder;
        BackendCfg.BackendNamingRule.Cache.Builder cacheNamingBuilder;ruleBuilder = newRuleBuilder(config);
        // A null or empty conditions array leaves the rule with no match rule at all, not an empty
        // one. The naming rule below is attached in either case.
        if (config.getDiscoveryConditions() != null && config.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder ruleMatchBuilder = BackendCfg.BackendMatchRule.newBuilder();
            cacheMatchBuilder = BackendCfg.BackendMatchRule.Cache.newBuilder();
            applyCacheMatchConditions(config.getDiscoveryConditions(), cacheMatchBuilder);
            // Protobuf setters that take a builder store its built state at the moment of the
            // call. The conditions must therefore be applied before this line; later changes to
            // cacheMatchBuilder would not reach the rule.
            ruleMatchBuilder.setCacheMatchRule(cacheMatchBuilder);
            ruleBuilder.setMatchRule(ruleMatchBuilder);
        }
        BackendCfg.BackendNamingRule.Builder ruleNamingBuilder = BackendCfg.BackendNamingRule.newBuilder();
        cacheNamingBuilder = BackendCfg.BackendNamingRule.Cache.newBuilder();
        // The identity options must not be null, because the for-each loop in
        // applyCacheNamingOptions throws NullPointerException on a null array.
        applyCacheNamingOptions(config.getIdentityOptions(), cacheNamingBuilder);
        ruleNamingBuilder.setCacheNamingRule(cacheNamingBuilder);

        ruleBuilder.setNamingRule(ruleNamingBuilder);

        // Pairs the built, immutable rule message with the config id; this entry is what the
        // ordered set stores and compares.
        return new BackendRuleEntry(config.getId(), ruleBuilder.build());
    }

    /**
     * Same shape as cacheRule, but it builds DB match and naming sub-messages through
     * applyDbMatchConditions and applyDbNamingOptions. The match rule is attached only when
     * conditions are present.
     */
    private static BackendRuleEntry dbRule(BackendDiscoveryConfig config) {
        BackendCfg.BackendRule.Builder ruleBuilder;
        BackendCfg.BackendMatchRule.DB.Builder cacheMatchBuilder;
        BackendCfg.BackendNamingRule.DB.Builder cacheNamingBuilder;
        ruleBuilder = newRuleBuilder(config);
        if (config.getDiscoveryConditions() != null && config.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder ruleMatchBuilder = BackendCfg.BackendMatchRule.newBuilder();
            cacheMatchBuilder = BackendCfg.BackendMatchRule.DB.newBuilder();
            applyDbMatchConditions(config.getDiscoveryConditions(), cacheMatchBuilder);
            ruleMatchBuilder.setDbMatchRule(cacheMatchBuilder);
            ruleBuilder.setMatchRule(ruleMatchBuilder);
        }
        BackendCfg.BackendNamingRule.Builder ruleNamingBuilder = BackendCfg.BackendNamingRule.newBuilder();
        cacheNamingBuilder = BackendCfg.BackendNamingRule.DB.newBuilder();
        applyDbNamingOptions(config.getIdentityOptions(), cacheNamingBuilder);
        ruleNamingBuilder.setDbNamingRule(cacheNamingBuilder);

        ruleBuilder.setNamingRule(ruleNamingBuilder);

        return new BackendRuleEntry(config.getId(), ruleBuilder.build());
    }

    /**
     * Same shape as cacheRule for the HTTP sub-messages. Conditions go through
     * applyHttpMatchConditions and identity options through applyHttpNamingOptions.
     */
    private static BackendRuleEntry httpRule(BackendDiscoveryConfig config) {
        BackendCfg.BackendRule.Builder ruleBuilder;
        BackendCfg.BackendMatchRule.HTTP.Builder cacheMatchBuilder;
        BackendCfg.BackendNamingRule.HTTP.Builder cacheNamingBuilder;
        ruleBuilder = newRuleBuilder(config);
        if (config.getDiscoveryConditions() != null && config.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder ruleMatchBuilder = BackendCfg.BackendMatchRule.newBuilder();
            cacheMatchBuilder = BackendCfg.BackendMatchRule.HTTP.newBuilder();
            applyHttpMatchConditions(config.getDiscoveryConditions(), cacheMatchBuilder);
            ruleMatchBuilder.setHttpMatchRule(cacheMatchBuilder);
            ruleBuilder.setMatchRule(ruleMatchBuilder);
        }
        BackendCfg.BackendNamingRule.Builder ruleNamingBuilder = BackendCfg.BackendNamingRule.newBuilder();
        cacheNamingBuilder = BackendCfg.BackendNamingRule.HTTP.newBuilder();
        applyHttpNamingOptions(config.getIdentityOptions(), cacheNamingBuilder);
        ruleNamingBuilder.setHttpNamingRule(cacheNamingBuilder);

        ruleBuilder.setNamingRule(ruleNamingBuilder);

        return new BackendRuleEntry(config.getId(), ruleBuilder.build());
    }

    /**
     * Same shape as cacheRule for the Rabbitmq sub-messages, which are set through the setRabbitMQ
     * setters of the parent match and naming builders.
     */
    private static BackendRuleEntry rabbitmqRule(BackendDiscoveryConfig config) {
        BackendCfg.BackendRule.Builder ruleBuilder;
        BackendCfg.BackendMatchRule.Rabbitmq.Builder cacheMatchBuilder;
        BackendCfg.BackendNamingRule.Rabbitmq.Builder cacheNamingBuilder;
        ruleBuilder = newRuleBuilder(config);
        if (config.getDiscoveryConditions() != null && config.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder ruleMatchBuilder = BackendCfg.BackendMatchRule.newBuilder();
            cacheMatchBuilder = BackendCfg.BackendMatchRule.Rabbitmq.newBuilder();
            applyRabbitmqMatchConditions(config.getDiscoveryConditions(), cacheMatchBuilder);
            ruleMatchBuilder.setRabbitMQMatchRule(cacheMatchBuilder);
            ruleBuilder.setMatchRule(ruleMatchBuilder);
        }
        BackendCfg.BackendNamingRule.Builder ruleNamingBuilder = BackendCfg.BackendNamingRule.newBuilder();
        cacheNamingBuilder = BackendCfg.BackendNamingRule.Rabbitmq.newBuilder();
        applyRabbitmqNamingOptions(config.getIdentityOptions(), cacheNamingBuilder);
        ruleNamingBuilder.setRabbitMQNamingRule(cacheNamingBuilder);

        ruleBuilder.setNamingRule(ruleNamingBuilder);

        return new BackendRuleEntry(config.getId(), ruleBuilder.build());
    }

    /**
     * Built for CUSTOM configs whose subtype equals string table entry 31. It follows the same
     * match-then-naming order as the other rule methods, using the Module sub-messages.
     */
    private static BackendRuleEntry moduleRule(BackendDiscoveryConfig config) {
        BackendCfg.BackendRule.Builder ruleBuilder;
        BackendCfg.BackendMatchRule.Module.Builder cacheMatchBuilder;
        BackendCfg.BackendNamingRule.Module.Builder cacheNamingBuilder;
        ruleBuilder = newRuleBuilder(config);
        if(config.getDiscoveryConditions() != null && config.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder ruleMatchBuilder = BackendCfg.BackendMatchRule.newBuilder();
            cacheMatchBuilder = BackendCfg.BackendMatchRule.Module.newBuilder();
            applyModuleMatchConditions(config.getDiscoveryConditions(), cacheMatchBuilder);
            ruleMatchBuilder.setModuleMatchRule(cacheMatchBuilder);
            ruleBuilder.setMatchRule(ruleMatchBuilder);
        }
        BackendCfg.BackendNamingRule.Builder ruleNamingBuilder = BackendCfg.BackendNamingRule.newBuilder();
        cacheNamingBuilder = BackendCfg.BackendNamingRule.Module.newBuilder();
        applyModuleNamingOptions(config.getIdentityOptions(),cacheNamingBuilder);
        ruleNamingBuilder.setModuleNamingRule(cacheNamingBuilder);

        ruleBuilder.setNamingRule(ruleNamingBuilder);

        return new BackendRuleEntry(config.getId(), ruleBuilder.build());
    }

    /**
     * Built for CUSTOM configs whose subtype equals string table entry 30, using the Mongodb match
     * and naming sub-messages.
     */
    private static BackendRuleEntry mongodbRule(BackendDiscoveryConfig config) {
        BackendCfg.BackendRule.Builder ruleBuilder;
        BackendCfg.BackendMatchRule.Mongodb.Builder cacheMatchBuilder;
        BackendCfg.BackendNamingRule.Mongodb.Builder cacheNamingBuilder;
        ruleBuilder = newRuleBuilder(config);
        if(config.getDiscoveryConditions() != null && config.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder ruleMatchBuilder = BackendCfg.BackendMatchRule.newBuilder();
            cacheMatchBuilder = BackendCfg.BackendMatchRule.Mongodb.newBuilder();
            applyMongodbMatchConditions(config.getDiscoveryConditions(), cacheMatchBuilder);
            ruleMatchBuilder.setMongodbMatchRule(cacheMatchBuilder);
            ruleBuilder.setMatchRule(ruleMatchBuilder);
        }
        BackendCfg.BackendNamingRule.Builder ruleNamingBuilder = BackendCfg.BackendNamingRule.newBuilder();
        cacheNamingBuilder = BackendCfg.BackendNamingRule.Mongodb.newBuilder();
        applyMongodbNamingOptions(config.getIdentityOptions(),cacheNamingBuilder);
        ruleNamingBuilder.setMongodbNamingRule(cacheNamingBuilder);

        ruleBuilder.setNamingRule(ruleNamingBuilder);

        return new BackendRuleEntry(config.getId(), ruleBuilder.build());
    }

    /**
     * Same shape as cacheRule for the WebService sub-messages. A rule with no conditions carries
     * only the common fields and the naming rule.
     */
    private static BackendRuleEntry webServiceRule(BackendDiscoveryConfig config) {
        BackendCfg.BackendRule.Builder ruleBuilder;
        BackendCfg.BackendMatchRule.WebService.Builder cacheMatchBuilder;
        BackendCfg.BackendNamingRule.WebService.Builder cacheNamingBuilder;
        ruleBuilder = newRuleBuilder(config);
        if(config.getDiscoveryConditions() != null && config.getDiscoveryConditions().length > 0) {
            BackendCfg.BackendMatchRule.Builder ruleMatchBuilder = BackendCfg.BackendMatchRule.newBuilder();
            cacheMatchBuilder = BackendCfg.BackendMatchRule.WebService.newBuilder();
            applyWebServiceMatchConditions(config.getDiscoveryConditions(), cacheMatchBuilder);
            ruleMatchBuilder.setWebServiceMatchRule(cacheMatchBuilder);
            ruleBuilder.setMatchRule(ruleMatchBuilder);
        }
        BackendCfg.BackendNamingRule.Builder ruleNamingBuilder = BackendCfg.BackendNamingRule.newBuilder();
        cacheNamingBuilder = BackendCfg.BackendNamingRule.WebService.newBuilder();
        applyWebServiceNamingOptions(config.getIdentityOptions(), cacheNamingBuilder);
        ruleNamingBuilder.setWebServiceNamingRule(cacheNamingBuilder);

        ruleBuilder.setNamingRule(ruleNamingBuilder);

        return new BackendRuleEntry(config.getId(), ruleBuilder.build());
    }

    /**
     * Maps each condition to one of five web-service match fields by identity name, checked
     * against string table entries 37, 10, 38, 39 and 12 in that order. A later condition with the
     * same identity name replaces the earlier field value. Example with the flag unset: a
     * condition named as entry 38 gets index 2, and only setOperation runs.
     */
    private static void applyWebServiceMatchConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.WebService.Builder webServiceMatchBuilder) {
        Common.StringMatchCondition stringMatchCondition;
        boolean stateJ = AgentFlags.stateJ;
        for (BackendDiscoveryCondition backendDiscoveryCondition : conditions) {
            // The match is converted for every condition, including ones whose name later proves
            // unknown and is only logged.
            stringMatchCondition = toMatchCondition(backendDiscoveryCondition.getMatch());
            String identityName = backendDiscoveryCondition.getIdentityName();
            // -1 marks an unrecognised name and leads to the default branch. A null identity name
            // throws NullPointerException at the first equals below.
            int identityIndex = -1;
            if (identityName.equals(encodedStrings[37])) {
                identityIndex = 0;
            } else if (identityName.equals(encodedStrings[10])) {
                identityIndex = 1;
            } else if (identityName.equals(encodedStrings[38])) {
                identityIndex = 2;
            } else if (identityName.equals(encodedStrings[39])) {
                identityIndex = 3;
            } else if (identityName.equals(encodedStrings[12])) {
                identityIndex = 4;
            }
            // while the agent flag is set, the cases fall through
            switch (identityIndex) {
                // With the flag unset, each case sets one field. Entry 10 is also the URL key in
                // the HTTP and DB appliers, and entry 12 is also the vendor key in the cache and
                // DB appliers.
                case 0:
                    webServiceMatchBuilder.setServiceName(stringMatchCondition);
                    if (!stateJ)
                        break;
                case 1:
                    webServiceMatchBuilder.setUrl(stringMatchCondition);
                    if(!stateJ) break;
                case 2:
                    webServiceMatchBuilder.setOperation(stringMatchCondition);
                    if(!stateJ) break;
                case 3:
                    webServiceMatchBuilder.setSoapAction(stringMatchCondition);
                    if(!stateJ) break;
                case 4:
                    webServiceMatchBuilder.setVendor(stringMatchCondition);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[36] + backendDiscoveryCondition.getIdentityName());
            }
            // With the flag set, only the first condition is applied, after running every setter
            // from its case onward.
            if(stateJ) break;
        }
    }

    /**
     * Four HTTP match fields are chosen by identity name: entry 1 for host, 3 for port, 35 for
     * query string and 10 for URL. Entries 1 and 3 are also the host and port keys in the
     * Rabbitmq, Mongodb and DB appliers.
     */
    private static void applyHttpMatchConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.HTTP.Builder httpMatchBuilder) {
        Common.StringMatchCondition stringMatchCondition;
        boolean stateJ = AgentFlags.stateJ;
        for (BackendDiscoveryCondition backendDiscoveryCondition : conditions) {
            stringMatchCondition = toMatchCondition(backendDiscoveryCondition.getMatch());
            String identityName = backendDiscoveryCondition.getIdentityName();
            int identityIndex = -1;
            if (identityName.equals(encodedStrings[1])) {
                identityIndex = 0;
            } else if (identityName.equals(encodedStrings[3])) {
                identityIndex = 1;
            } else if (identityName.equals(encodedStrings[35])) {
                identityIndex = 2;
            } else if (identityName.equals(encodedStrings[10])) {
                identityIndex = 3;
            }
            switch (identityIndex) {
                case 0:
                    httpMatchBuilder.setHost(stringMatchCondition);
                    if (!stateJ)
                        break;
                case 1:
                    httpMatchBuilder.setPort(stringMatchCondition);
                    if(!stateJ) break;
                case 2:
                    httpMatchBuilder.setQueryString(stringMatchCondition);
                    if(!stateJ) break;
                case 3:
                    httpMatchBuilder.setUrl(stringMatchCondition);
                    if(!stateJ) break;
                // An unknown name is logged with string table entry 34 as prefix, the same prefix
                // applyHttpNamingOptions uses. The condition is dropped, and the rule is still
                // built.
                default:
                    LOG.error(encodedStrings[34] + backendDiscoveryCondition.getIdentityName());
            }
            if(stateJ) break;
        }
    }

    /**
     * Entries 1, 3, 4 and 0 select host, port, routing key and exchange. Errors use prefix entry
     * 2, shared with applyRabbitmqNamingOptions, and unknown conditions are skipped.
     */
    private static void applyRabbitmqMatchConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.Rabbitmq.Builder rabbitmqBuilder) {
        Common.StringMatchCondition stringMatchCondition;
        boolean stateJ = AgentFlags.stateJ;
        for (BackendDiscoveryCondition backendDiscoveryCondition : conditions) {
            stringMatchCondition = toMatchCondition(backendDiscoveryCondition.getMatch());
            String identityName = backendDiscoveryCondition.getIdentityName();
            int identityIndex = -1;
            if (identityName.equals(encodedStrings[1])) {
                identityIndex = 0;
            } else if (identityName.equals(encodedStrings[3])) {
                identityIndex = 1;
            } else if (identityName.equals(encodedStrings[4])) {
                identityIndex = 2;
            } else if (identityName.equals(encodedStrings[0])) {
                identityIndex = 3;
            }
            switch (identityIndex) {
                case 0:
                    rabbitmqBuilder.setHost(stringMatchCondition);
                    if (!stateJ)
                        break;
                case 1:
                    rabbitmqBuilder.setPort(stringMatchCondition);
                    if(!stateJ) break;
                case 2:
                    rabbitmqBuilder.setRoutingKey(stringMatchCondition);
                    if(!stateJ) break;
                case 3:
                    rabbitmqBuilder.setExchange(stringMatchCondition);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[2] + backendDiscoveryCondition.getIdentityName());
            }
            if(stateJ) break;
        }
    }

    /**
     * Only two identity names are recognised: entry 8 for name and entry 9 for version. Entry 9 is
     * also the version key in applyDbMatchConditions. Any other name is logged with prefix entry 7
     * and ignored.
     */
    private static void applyModuleMatchConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.Module.Builder moduleMatchBuilder) {
        Common.StringMatchCondition stringMatchCondition;
        boolean stateJ = AgentFlags.stateJ;
        for (BackendDiscoveryCondition backendDiscoveryCondition : conditions) {
            stringMatchCondition = toMatchCondition(backendDiscoveryCondition.getMatch());
            String identityName = backendDiscoveryCondition.getIdentityName();
            int identityIndex = -1;
            if (identityName.equals(encodedStrings[8])) {
                identityIndex = 0;
            } else if (identityName.equals(encodedStrings[9])) {
                identityIndex = 1;
            }
            switch (identityIndex) {
                case 0:
                    moduleMatchBuilder.setName(stringMatchCondition);
                    if (!stateJ)
                        break;
                case 1:
                    moduleMatchBuilder.setVersion(stringMatchCondition);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[7] + backendDiscoveryCondition.getIdentityName());
            }
            if(stateJ) break;
        }
    }

    /**
     * Entries 1, 3 and 6 select host, port and database, the same keys applyDbMatchConditions uses
     * for those fields. Other names are logged with prefix entry 5.
     */
    private static void applyMongodbMatchConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.Mongodb.Builder mongodbBuilder) {
        Common.StringMatchCondition stringMatchCondition;
        boolean stateJ = AgentFlags.stateJ;
        for (BackendDiscoveryCondition backendDiscoveryCondition : conditions) {
            stringMatchCondition = toMatchCondition(backendDiscoveryCondition.getMatch());
            String identityName = backendDiscoveryCondition.getIdentityName();
            int identityIndex = -1;
            if (identityName.equals(encodedStrings[1])) {
                identityIndex = 0;
            } else if (identityName.equals(encodedStrings[3])) {
                identityIndex = 1;
            } else if (identityName.equals(encodedStrings[6])) {
                identityIndex = 2;
            }
            switch (identityIndex) {
                case 0:
                    mongodbBuilder.setHost(stringMatchCondition);
                    if (!stateJ)
                        break;
                case 1:
                    mongodbBuilder.setPort(stringMatchCondition);
                    if(!stateJ) break;
                case 2:
                    mongodbBuilder.setDatabase(stringMatchCondition);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[5] + backendDiscoveryCondition.getIdentityName());
            }
            if(stateJ) break;
        }
    }

    /**
     * Entries 12 and 33 select vendor and server pool; of the appliers shown, only the cache ones
     * use entry 33. Other names are logged with prefix entry 32.
     */
    private static void applyCacheMatchConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.Cache.Builder cacheMatchBuilder) {
        Common.StringMatchCondition stringMatchCondition;
        boolean stateJ = AgentFlags.stateJ;
        for (BackendDiscoveryCondition backendDiscoveryCondition : conditions) {
            stringMatchCondition = toMatchCondition(backendDiscoveryCondition.getMatch());
            String identityName = backendDiscoveryCondition.getIdentityName();
            int identityIndex = -1;
            if (identityName.equals(encodedStrings[12])) {
                identityIndex = 0;
            } else if (identityName.equals(encodedStrings[33])) {
                identityIndex = 1;
            }
            switch (identityIndex) {
                case 0:
                    cacheMatchBuilder.setVendor(stringMatchCondition);
                    if (!stateJ)
                        break;
                case 1:
                    cacheMatchBuilder.setServerPool(stringMatchCondition);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[32] + backendDiscoveryCondition.getIdentityName());
            }
            if(stateJ) break;
        }
    }

    /**
     * Six keys, checked in the order 1, 3, 10, 6, 12, 9, map to host, port, URL, database, vendor
     * and version. Example: a condition named as entry 6 gets index 3 and sets database. Unknown
     * names are logged with prefix entry 11.
     */
    private static void applyDbMatchConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.DB.Builder dbMatchBuilder) {
        Common.StringMatchCondition stringMatchCondition;
        boolean stateJ = AgentFlags.stateJ;
        for (BackendDiscoveryCondition backendDiscoveryCondition : conditions) {
            stringMatchCondition = toMatchCondition(backendDiscoveryCondition.getMatch());
            String identityName = backendDiscoveryCondition.getIdentityName();
            int identityIndex = -1;
            if (identityName.equals(encodedStrings[1])) {
                identityIndex = 0;
            } else if (identityName.equals(encodedStrings[3])) {
                identityIndex = 1;
            } else if (identityName.equals(encodedStrings[10])) {
                identityIndex = 2;
            } else if (identityName.equals(encodedStrings[6])) {
                identityIndex = 3;
            } else if (identityName.equals(encodedStrings[12])) {
                identityIndex = 4;
            } else if (identityName.equals(encodedStrings[9])) {
                identityIndex = 5;
            }
            switch (identityIndex) {
                case 0:
                    dbMatchBuilder.setHost(stringMatchCondition);
                    if (!stateJ)
                        break;
                case 1:
                    dbMatchBuilder.setPort(stringMatchCondition);
                    if(!stateJ) break;
                case 2:
                    dbMatchBuilder.setUrl(stringMatchCondition);
                    if(!stateJ) break;
                case 3:
                    dbMatchBuilder.setDatabase(stringMatchCondition);
                    if(!stateJ) break;
                case 4:
                    dbMatchBuilder.setVendor(stringMatchCondition);
                    if(!stateJ) break;
                case 5:
                    dbMatchBuilder.setVersion(stringMatchCondition);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[11] + backendDiscoveryCondition.getIdentityName());
            }
            if(stateJ) break;
        }
    }

    /**
     * Uses the same keys as applyHttpMatchConditions, but sets expression trees from
     * buildNamingExpression instead of string conditions. Disabled options are skipped unless the
     * flag is set, so a config whose options are all disabled gets an empty HTTP naming rule.
     */
    private static void applyHttpNamingOptions(BackendIdentityOption[] identityOptions, BackendCfg.BackendNamingRule.HTTP.Builder httpNamingBuilder) {
        boolean stateJ = AgentFlags.stateJ;
        for (BackendIdentityOption identityOption : identityOptions) {
            if(identityOption.isEnabled() || stateJ) {
            // The upper-cased option name becomes the identifying property the expression reads,
            // while the switch below compares the original name. The tree is built before the name
            // is checked, even for names that are then logged as unknown.
            Instrumentation.ExpressionNode instrumentationExpressionNode =
                    buildNamingExpression(identityOption, identityOption.getName().toUpperCase());
            String name = identityOption.getName();
            int nameIndex = -1;
            if (name.equals(encodedStrings[1])) {
                nameIndex = 0;
            } else if (name.equals(encodedStrings[3])) {
                nameIndex = 1;
            } else if (name.equals(encodedStrings[35])) {
                nameIndex = 2;
            } else if (name.equals(encodedStrings[10])) {
                nameIndex = 3;
            }
            switch (nameIndex) {
                case 0:
                    httpNamingBuilder.setHost(instrumentationExpressionNode);
                    if (!stateJ)
                        break;
                case 1:
                    httpNamingBuilder.setPort(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 2:
                    httpNamingBuilder.setQueryString(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 3:
                    httpNamingBuilder.setUrl(instrumentationExpressionNode);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[34] + identityOption.getName());
            }
            }
            if(stateJ) break;
        }
    }

    /**
     * Same keys and error prefix as applyRabbitmqMatchConditions. Each enabled option's expression
     * goes to host, port, routing key or exchange, and a repeated name overwrites the earlier
     * expression.
     */
    private static void applyRabbitmqNamingOptions(BackendIdentityOption[] identityOptions, BackendCfg.BackendNamingRule.Rabbitmq.Builder rabbitmqNamingBuilder) {
        boolean stateJ = AgentFlags.stateJ;
        for (BackendIdentityOption identityOption : identityOptions) {
            if(identityOption.isEnabled() || stateJ) {
            Instrumentation.ExpressionNode instrumentationExpressionNode =
                    buildNamingExpression(identityOption, identityOption.getName().toUpperCase());
            String name = identityOption.getName();
            int nameIndex = -1;
            if (name.equals(encodedStrings[1])) {
                nameIndex = 0;
            } else if (name.equals(encodedStrings[3])) {
                nameIndex = 1;
            } else if (name.equals(encodedStrings[4])) {
                nameIndex = 2;
            } else if (name.equals(encodedStrings[0])) {
                nameIndex = 3;
            }
            switch (nameIndex) {
                case 0:
                    rabbitmqNamingBuilder.setHost(instrumentationExpressionNode);
                    if (!stateJ)
                        break;
                case 1:
                    rabbitmqNamingBuilder.setPort(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 2:
                    rabbitmqNamingBuilder.setRoutingKey(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 3:
                    rabbitmqNamingBuilder.setExchange(instrumentationExpressionNode);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[2] + identityOption.getName());
            }
            }
            if(stateJ) break;
        }
    }

    /**
     * Only names equal to entries 8 and 9 set the module name or version expression. Enabled
     * options with other names are built, then logged with prefix entry 7 and discarded.
     */
    private static void applyModuleNamingOptions(BackendIdentityOption[] identityOptions, BackendCfg.BackendNamingRule.Module.Builder moduleNamingBuilder) {
        boolean stateJ = AgentFlags.stateJ;
        for (BackendIdentityOption identityOption : identityOptions) {
            if(identityOption.isEnabled() || stateJ) {
            Instrumentation.ExpressionNode instrumentationExpressionNode =
                    buildNamingExpression(identityOption, identityOption.getName().toUpperCase());
            String name = identityOption.getName();
            int nameIndex = -1;
            if (name.equals(encodedStrings[8])) {
                nameIndex = 0;
            } else if (name.equals(encodedStrings[9])) {
                nameIndex = 1;
            }
            switch (nameIndex) {
                case 0:
                    moduleNamingBuilder.setName(instrumentationExpressionNode);
                    if (!stateJ)
                        break;
                case 1:
                    moduleNamingBuilder.setVersion(instrumentationExpressionNode);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[7] + identityOption.getName());
            }
            }
            if(stateJ) break;
        }
    }

    /**
     * Sets host, port or database expressions for entries 1, 3 and 6. An option whose getName
     * returns null throws NullPointerException at toUpperCase before any check.
     */
    private static void applyMongodbNamingOptions(BackendIdentityOption[] identityOptions, BackendCfg.BackendNamingRule.Mongodb.Builder mongodbNamingBuilder) {
        boolean stateJ = AgentFlags.stateJ;
        for (BackendIdentityOption identityOption : identityOptions) {
            if(identityOption.isEnabled() || stateJ) {
            Instrumentation.ExpressionNode instrumentationExpressionNode =
                    buildNamingExpression(identityOption, identityOption.getName().toUpperCase());
            String name = identityOption.getName();
            int nameIndex = -1;
            if (name.equals(encodedStrings[1])) {
                nameIndex = 0;
            } else if (name.equals(encodedStrings[3])) {
                nameIndex = 1;
            } else if (name.equals(encodedStrings[6])) {
                nameIndex = 2;
            }
            switch (nameIndex) {
                case 0:
                    mongodbNamingBuilder.setHost(instrumentationExpressionNode);
                    if (!stateJ)
                        break;
                case 1:
                    mongodbNamingBuilder.setPort(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 2:
                    mongodbNamingBuilder.setDatabase(instrumentationExpressionNode);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[5] + identityOption.getName());
            }
            }
            if(stateJ) break;
        }
    }

    /**
     * Mirrors applyWebServiceMatchConditions key for key, including the fall-through order under
     * the flag, and logs unknown names with prefix entry 36.
     */
    private static void applyWebServiceNamingOptions(BackendIdentityOption[] identityOptions, BackendCfg.BackendNamingRule.WebService.Builder webServiceNamingBuilder) {
        boolean stateJ = AgentFlags.stateJ;
        for (BackendIdentityOption identityOption : identityOptions) {
            if(identityOption.isEnabled() || stateJ) {
            Instrumentation.ExpressionNode instrumentationExpressionNode =
                    buildNamingExpression(identityOption, identityOption.getName().toUpperCase());
            String name = identityOption.getName();
            int nameIndex = -1;
            if (name.equals(encodedStrings[37])) {
                nameIndex = 0;
            } else if (name.equals(encodedStrings[10])) {
                nameIndex = 1;
            } else if (name.equals(encodedStrings[38])) {
                nameIndex = 2;
            } else if (name.equals(encodedStrings[39])) {
                nameIndex = 3;
            } else if (name.equals(encodedStrings[12])) {
                nameIndex = 4;
            }
            switch (nameIndex) {
                case 0:
                    webServiceNamingBuilder.setServiceName(instrumentationExpressionNode);
                    if (!stateJ)
                        break;
                case 1:
                    webServiceNamingBuilder.setUrl(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 2:
                    webServiceNamingBuilder.setOperation(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 3:
                    webServiceNamingBuilder.setSoapAction(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 4:
                    webServiceNamingBuilder.setVendor(instrumentationExpressionNode);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[36] + identityOption.getName());
            }
            }
            if(stateJ) break;
        }
    }

    /**
     * Sets vendor or server pool expressions for entries 12 and 33. With every option disabled,
     * the cache naming rule stays empty but is still attached by cacheRule.
     */
    private static void applyCacheNamingOptions(BackendIdentityOption[] identityOptions, BackendCfg.BackendNamingRule.Cache.Builder cacheNamingBuilder) {
        boolean stateJ = AgentFlags.stateJ;
        for (BackendIdentityOption identityOption : identityOptions) {
            if(identityOption.isEnabled() || stateJ) {
            Instrumentation.ExpressionNode instrumentationExpressionNode =
                    buildNamingExpression(identityOption, identityOption.getName().toUpperCase());
            String name = identityOption.getName();
            int nameIndex = -1;
            if (name.equals(encodedStrings[12])) {
                nameIndex = 0;
            } else if (name.equals(encodedStrings[33])) {
                nameIndex = 1;
            }
            switch (nameIndex) {
                case 0:
                    cacheNamingBuilder.setVendor(instrumentationExpressionNode);
                    if (!stateJ)
                        break;
                case 1:
                    cacheNamingBuilder.setServerPool(instrumentationExpressionNode);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[32] + identityOption.getName());
            }
            }
            if(stateJ) break;
        }
    }

    /**
     * Covers the same six keys in the same order as applyDbMatchConditions, so a name that selects
     * a DB match field selects the matching DB naming field.
     */
    private static void applyDbNamingOptions(BackendIdentityOption[] identityOptions, BackendCfg.BackendNamingRule.DB.Builder dbNamingBuilder) {
        boolean stateJ = AgentFlags.stateJ;
        for (BackendIdentityOption identityOption : identityOptions) {
            if(identityOption.isEnabled() || stateJ) {
            Instrumentation.ExpressionNode instrumentationExpressionNode =
                    buildNamingExpression(identityOption, identityOption.getName().toUpperCase());
            String name = identityOption.getName();
            int nameIndex = -1;
            if (name.equals(encodedStrings[1])) {
                nameIndex = 0;
            } else if (name.equals(encodedStrings[3])) {
                nameIndex = 1;
            } else if (name.equals(encodedStrings[10])) {
                nameIndex = 2;
            } else if (name.equals(encodedStrings[6])) {
                nameIndex = 3;
            } else if (name.equals(encodedStrings[12])) {
                nameIndex = 4;
            } else if (name.equals(encodedStrings[9])) {
                nameIndex = 5;
            }
            switch (nameIndex) {
                case 0:
                    dbNamingBuilder.setHost(instrumentationExpressionNode);
                    if (!stateJ)
                        break;
                case 1:
                    dbNamingBuilder.setPort(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 2:
                    dbNamingBuilder.setUrl(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 3:
                    dbNamingBuilder.setDatabase(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 4:
                    dbNamingBuilder.setVendor(instrumentationExpressionNode);
                    if(!stateJ) break;
                case 5:
                    dbNamingBuilder.setVersion(instrumentationExpressionNode);
                    if(!stateJ) break;
                default:
                    LOG.error(encodedStrings[11] + identityOption.getName());
            }
            }
            if(stateJ) break;
        }
    }

    /**
     * This is the single point where controller StringMatch values become protobuf conditions, so
     * every match applier shares StringMatchConverter's handling.
     */
    private static StringMatchCondition toMatchCondition(StringMatch match) {
        return StringMatchConverter.toProtoCondition(match);
    }

    /**
     * Returns an unbuilt ENTITY node whose collector is IDENTIFYING_PROPERTY with the given
     * property name. Callers either build it directly or nest it as the input or base of split,
     * regex-capture or caller operators. Each call makes a fresh builder.
     */
    private static ExpressionNode.Builder identifyingPropertyNode(String entityName) {
        Instrumentation.EntityCollector.Builder entityBuilder = Instrumentation.EntityCollector.newBuilder();
        entityBuilder.setType(EntityCollector.Type.IDENTIFYING_PROPERTY).setPropertyName(entityName);
        return Instrumentation.ExpressionNode.newBuilder().setType(ExpressionNode.Type.ENTITY).setEntityValue(entityBuilder);
    }

    /**
     * Starts a Segments message of the given type. Callers then fill either the selected-segment
     * list for SELECTED or the count for FIRST and LAST.
     */
    private static Instrumentation.Segments.Builder segmentsBuilder(Instrumentation.Segments.Type type) {
        return Instrumentation.Segments.newBuilder().setType(type);
    }

    /**
     * Scans the naming options for one of four option names, string table entries 17, 22, 15 and
     * 26, each with a value accepted by StringUtils.matches against entry 24. These pick a plain
     * property, a split, a regex capture or a caller chain, and the naming actions supply the
     * operator parameters. Entry 17 returns at once; the others assign eb, so a later matching
     * option replaces an earlier one.
     */
    private static Instrumentation.ExpressionNode buildNamingExpression(BackendIdentityOption identityOption, String optionName) {
        // This is the result when no option selects an operator: an ExpressionNode with no fields
        // set.
        Instrumentation.ExpressionNode.Builder eb = Instrumentation.ExpressionNode.newBuilder();

        boolean stateJ = AgentFlags.stateJ;

        for (NameValuePair option : identityOption.getNamingOptions()) {
            // The plain-property option returns immediately, so options after it are never
            // examined and no merge wrapper is added.
            if(option.getName().equals(encodedStrings[17]) && StringUtils.matches(option.getValue(), encodedStrings[24])) {
                return identifyingPropertyNode(optionName).build();
            }
            if(option.getName().equals(encodedStrings[22]) &&
                    StringUtils.matches(option.getValue(), encodedStrings[24])) {
                // The split reads the identifying property; setInput stores the built input, so
                // heb is not touched afterwards.
                Instrumentation.ExpressionNode.Builder heb = identifyingPropertyNode(optionName);

                Instrumentation.Operator.Split.Builder sb = Instrumentation.Operator.Split.newBuilder()
                        .setInput(heb);

                // Every naming action is scanned. An action named as entry 23 sets the delimiter,
                // and a later one overrides it.
                for (NameValuePair action : identityOption.getNamingActions()) {
                    if (action.getName().equals(encodedStrings[23])) {
                        sb.setDelimiter(action.getValue());
                        if(stateJ) break;
                    }

                    // Selected segments are applied only when some naming action named as entry 13
                    // has the value in entry 20. The list comes from this action's value, parsed
                    // by StringUtils.parseIntList. The inner loop rescans every action, so several
                    // matching selectors set the same segments again with no change.
                    if (action.getName().equals(encodedStrings[28])) {
                        for (NameValuePair selectionOption : identityOption.getNamingActions()) {
                            if (selectionOption.getName().equals(encodedStrings[13]) &&
                                    selectionOption.getValue().equals(encodedStrings[20])) {
                                List<Integer> selectedSegements = StringUtils.parseIntList(action.getValue(), "");
                                Instrumentation.Segments.Builder sgb = segmentsBuilder(Instrumentation.Segments.Type.SELECTED);
                                sgb.addAllSelectedSegments(selectedSegements);
                                sb.setSegments(sgb);
                            }
                            if(stateJ) break;
                        }
                        if(stateJ) break;
                    }

                    // A count action pairs with a selector action named as entry 13 whose value is
                    // entry 18 for FIRST or entry 16 for LAST. Because setSegments replaces, the
                    // last matching selector wins. Example: a value parsing to 2 with an entry-16
                    // selector gives LAST with two segments.
                    if (action.getName().equals(encodedStrings[25])) {
                        // The count is parsed once, before the selector scan, and shared by
                        // whichever selector type matches.
                        int segmentCount = StringUtils.parseInt(action.getValue(), 0);
                        for (NameValuePair selectionOption : identityOption.getNamingActions()) {
                            if (selectionOption.getName().equals(encodedStrings[13])
                                    && selectionOption.getValue().equals(encodedStrings[18])) {
                                Instrumentation.Segments.Builder sgb = segmentsBuilder(Instrumentation.Segments.Type.FIRST);
                                sgb.setNumSegments(segmentCount);
                                sb.setSegments(sgb);
                                if(stateJ) break;
                            }
                            if (selectionOption.getName().equals(encodedStrings[13])
                                    && selectionOption.getValue().equals(encodedStrings[16])) {
                                Instrumentation.Segments.Builder sgb = segmentsBuilder(Instrumentation.Segments.Type.LAST);
                                sgb.setNumSegments(segmentCount);
                                sb.setSegments(sgb);
                            }
                            if(stateJ) break;
                        }
                    }
                    if(stateJ) break;
                }

                // If no action set a delimiter, the split still gets one, set explicitly to the
                // empty string, so hasDelimiter is true on every split built here.
                if(!sb.hasDelimiter()) {
                    sb.setDelimiter("");
                }

                // applyMergeOption wraps the split node in a MERGE node. eb now holds this merge,
                // replacing any earlier option's tree.
                eb = applyMergeOption(identityOption,
                        Instrumentation.ExpressionNode.newBuilder().setType(ExpressionNode.Type.SPLIT)
                                .setSplitOp(sb));
                if(stateJ) break;
            }

            // Regex-capture option: the property value is the input, the regex comes from an
            // action named as entry 27, and the capture groups come from actions named as entry
            // 21.
            if (option.getName().equals(encodedStrings[15]) &&
                    StringUtils.matches(option.getValue(), encodedStrings[24])) {
                Instrumentation.ExpressionNode.Builder heb = identifyingPropertyNode(optionName);

                Instrumentation.Operator.RegexCapture.Builder rcb = Instrumentation.Operator.RegexCapture.
                        newBuilder().setInput(heb);

                // The actions are scanned in order, so a later regex action overrides an earlier
                // one, while group lists from several group actions are all appended.
                for (NameValuePair action : identityOption.getNamingActions()) {
                    if (action.getName().equals(encodedStrings[27])) {
                        rcb.setRegex(action.getValue());
                        if(stateJ) break;
                    }

                    if (action.getName().equals(encodedStrings[21])) {
                        List<Integer> selectedSegments = null;
                        try {
                            selectedSegments = StringUtils.parseIntList(action.getValue(), "");

                            // An empty parsed list adds nothing and leaves the groups unset.
                            if (selectedSegments.size() > 0) {
                                rcb.addAllRegexGroups(selectedSegments);
                            }
                            if(stateJ) break;
                        } catch (NumberFormatException e) {
                            // If parsing throws NumberFormatException, selectedSegments is still
                            // null, so the log shows null. No groups are added from that action,
                            // and the capture is built with whatever was set so far.
                            LOG.error(encodedStrings[19] + selectedSegments, e);
                        }
                    }
                    if(stateJ) break;
                }

                // The capture node gets the same MERGE wrapper as the split result, so both
                // operator kinds end in a MERGE at the root.
                eb = applyMergeOption(identityOption,
                        Instrumentation.ExpressionNode.newBuilder()
                                .setType(ExpressionNode.Type.REGEXCAPTURE).setRegexCaptureOp(rcb));
                if(stateJ) break;
            }

            // Caller-chain option: for each action named as entry 14, its value is split on
            // listSeparator and each piece becomes a method call on the previous node. Example:
            // pieces a then b give CALLER b, whose base is CALLER a, whose base is the property
            // node. This result is not passed through applyMergeOption.
            if (option.getName().equals(encodedStrings[26]) &&
                    StringUtils.matches(option.getValue(), encodedStrings[24])) {
                for (NameValuePair action : identityOption.getNamingActions()) {
                    if (action.getName().equals(encodedStrings[14])) {
                        String attributeChain = action.getValue();
                        // eb is reset to the property node for each matching action, so only the
                        // chain of the last such action remains.
                        eb = identifyingPropertyNode(optionName);
                        for (String methodName : StringSplitter.split(attributeChain,listSeparator)) {
                            Instrumentation.Operator.Caller.Builder cb = Instrumentation.Operator.Caller.newBuilder()
                                    .setBase(eb)
                                    .setMethod(methodName);
                            // Each step wraps the previous node as its base, so the chain grows
                            // outward from the property, with the last method at the root.
                            eb = Instrumentation.ExpressionNode.newBuilder().setType(ExpressionNode.Type.CALLER).setCallerOp(cb);
                            if(stateJ) break;
                        }
                        if(stateJ) break;
                    }
                    if(stateJ) break;
                }
                if(stateJ) break;
            }
            if(stateJ) break;
        }

        // Builds whichever tree eb holds last, or the empty default when no option matched.
        return eb.build();
    }

    /**
     * Wraps eb in a MERGE node. The delimiter comes from the first naming action named as entry 40
     * whose value is non-empty, or else the empty string.
     */
    private static ExpressionNode.Builder applyMergeOption(BackendIdentityOption identityOption, ExpressionNode.Builder eb) {
        boolean stateJ = AgentFlags.stateJ;

        for (NameValuePair action : identityOption.getNamingActions()){
            if (action.getName().equals(encodedStrings[40])) {
                String delimiter = action.getValue();
                // Null and empty values are both skipped, so the search goes on to later entry-40
                // actions. Example: values "" then "/" skip the first and return a merge with "/"
                // as delimiter.
                if (delimiter != null && delimiter.length() > 0) {
                    return mergeExpression(delimiter, eb);
                }
            }
            if(stateJ) break;
        }

        // Reached when no usable delimiter was found; the node is still wrapped in MERGE, only
        // with an empty delimiter.
        return mergeExpression("", eb);
    }

    /**
     * Places eb as the merge input and returns a new MERGE-typed node builder. Since setInputArray
     * stores the built input, callers must use the returned builder as the result.
     */
    private static Instrumentation.ExpressionNode.Builder mergeExpression(String delimiter, ExpressionNode.Builder eb) {
        Operator.Merge.Builder mb = Instrumentation.Operator.Merge.newBuilder().setDelimiter(delimiter)
                .setInputArray(eb);
        eb = Instrumentation.ExpressionNode.newBuilder().setType(ExpressionNode.Type.MERGE).setMergeOp(mb);
        return eb;
    }

    /**
     * Fills the three fields every rule type shares: correlation flag, name and priority. Protobuf
     * string setters throw NullPointerException on null, so a config with a null name fails here.
     */
    private static BackendRule.Builder newRuleBuilder(BackendDiscoveryConfig config) {
        BackendRule.Builder ruleBuilder;
        ruleBuilder = BackendRule.newBuilder();
        // Copied as is from the config, independently of the discovery flag checked in
        // buildBackendConfig.
        ruleBuilder.setCorrelationEnabled(config.isCorrelationEnabled());
        ruleBuilder.setName(config.getName());
        ruleBuilder.setPriority(config.getPriority());
        return ruleBuilder;
    }

	/**
	 * Written only in the static initializer. Its indices are used throughout as identity names,
	 * option and action keys, map keys and log prefixes, so changing an entry changes every place
	 * that index appears. The 41 slots cover the highest index used, 40.
	 */
	private static final String[] encodedStrings = new String[41];
	private static final String blankValueB = "";
	/**
	 * The delimiter StringSplitter uses to break the caller chain in buildNamingExpression. It is
	 * final and assigned in the static initializer.
	 */
	private static final String listSeparator;
	private static final String blankValueD = "";
	private static final String blankValueE = "";
	
	// decodes the string table and sets up the logger
	static {
		// Each value passes through decodeChars and then decodeString, so every table slot and
		// listSeparator is assigned before any static method can run.
		listSeparator = decodeString(decodeChars(""));
		// A local alias for the table; the writes below go into the same array the methods read.
		String[] encoded = encodedStrings;
		encoded[0] = decodeString(decodeChars(""));
		encoded[1] = decodeString(decodeChars(""));
		encoded[2] = decodeString(decodeChars(""));
		encoded[3] = decodeString(decodeChars(""));
		encoded[4] = decodeString(decodeChars(""));
		encoded[5] = decodeString(decodeChars(""));
		encoded[6] = decodeString(decodeChars(""));
		encoded[7] = decodeString(decodeChars(""));
		encoded[8] = decodeString(decodeChars(""));
		encoded[9] = decodeString(decodeChars(""));
		encoded[10] = decodeString(decodeChars(""));
		encoded[11] = decodeString(decodeChars(""));
		encoded[12] = decodeString(decodeChars(""));
		encoded[13] = decodeString(decodeChars(""));
		encoded[14] = decodeString(decodeChars(""));
		encoded[15] = decodeString(decodeChars(""));
		encoded[16] = decodeString(decodeChars(""));
		encoded[17] = decodeString(decodeChars(""));
		encoded[18] = decodeString(decodeChars(""));
		encoded[19] = decodeString(decodeChars(""));
		encoded[20] = decodeString(decodeChars(""));
		encoded[21] = decodeString(decodeChars(""));
		encoded[22] = decodeString(decodeChars(""));
		encoded[23] = decodeString(decodeChars(""));
		encoded[24] = decodeString(decodeChars(""));
		encoded[25] = decodeString(decodeChars(""));
		encoded[26] = decodeString(decodeChars(""));
		encoded[27] = decodeString(decodeChars(""));
		encoded[28] = decodeString(decodeChars(""));
		encoded[29] = decodeString(decodeChars(""));
		encoded[30] = decodeString(decodeChars(""));
		encoded[31] = decodeString(decodeChars(""));
		encoded[32] = decodeString(decodeChars(""));
		encoded[33] = decodeString(decodeChars(""));
		encoded[34] = decodeString(decodeChars(""));
		encoded[35] = decodeString(decodeChars(""));
		encoded[36] = decodeString(decodeChars(""));
		encoded[37] = decodeString(decodeChars(""));
		encoded[38] = decodeString(decodeChars(""));
		encoded[39] = decodeString(decodeChars(""));
		encoded[40] = decodeString(decodeChars(""));
		
		// Assigned last, so any log call made during the steps above would find it unset.
		LOG = Logger
	            .getLogger(decodeString(decodeChars("")));
	}
	
	/**
	 * XORs each char in place with a key chosen by its position modulo 5, then interns the result.
	 * The array is modified, so callers pass a fresh array, which decodeChars provides. Example:
	 * the char at index 7 uses 7 % 5 = 2, key 48.
	 */
	private static String decodeString(char[] encrypted) {
		for (int i = 0, length = encrypted.length; i < length; i++) {
			char ch = encrypted[i];
			int key;
			// The key sequence repeats every five chars, so positions 0 and 5 share key 88 and
			// position 4 takes the default key 63.
			switch(i % 5) {
				case 0:
					key = 88;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 63;
					break;
			}
			// XOR is its own inverse, so applying the same key sequence again restores the input.
			encrypted[i] = (char) (ch ^ key);
		}
		// intern returns the canonical instance for equal content. Comparisons elsewhere in the
		// class still use equals, so interning does not affect matching.
		return new String(encrypted).intern();
	}
	
	/**
	 * Copies the string into a new array via toCharArray, so decodeString's in-place writes never
	 * touch the source string. Longer or empty inputs pass through unchanged.
	 */
	private static char[] decodeChars(String encoded) {
		char[] output = encoded.toCharArray();
		// A one-char input is XORed with 63 here and with 88 at index 0 in decodeString, a net key
		// of 63 ^ 88 = 103.
		if (output.length == 1) {
			output[0] ^= 63;
		}
		return output;
	}
}
