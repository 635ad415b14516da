/*
 * Builds, at class load, a fixed set of BackendDiscoveryConfig defaults. Each identity array lists
 * one BackendIdentityOption per constant of an exit call constants enum, and each config pairs an
 * exit point type's name with one of those arrays. Many names are aliases: they point at the very
 * same array, or at a separate config built from the same type and array, while the CUSTOM configs
 * get an empty identity. Static fields initialise in textual order, so the arrays must stay
 * declared above the configs that use them.
 */
package com.fenvetra.ee.controller;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;

/**
 * The discovery rules the agent applies until the controller sends its own: one per exit point kind, each naming
 * the properties of that kind as its identity.
 */
public final class BackendDiscoveryDefaults {

    /**
     * Options follow each enum's declared constant order, so reordering a constants enum reorders
     * the identity it yields.
     */
    public static final BackendIdentityOption[] JDBC_IDENTITY = identity(JDBCExitCallConstants.values());
    public static final BackendIdentityOption[] HTTP_IDENTITY = identity(HTTPExitCallConstants.values());
    public static final BackendIdentityOption[] JMS_IDENTITY = identity(JMSExitCallConstants.values());
    public static final BackendIdentityOption[] RMI_IDENTITY = identity(RMIExitCallConstants.values());
    public static final BackendIdentityOption[] WEB_SERVICE_IDENTITY = identity(WebServiceExitCallConstants.values());
    /**
     * These are the same array object as JMS_IDENTITY, not copies, so an element set through one
     * is seen through all five names.
     */
    public static final BackendIdentityOption[] JMS_FULL_IDENTITY = JMS_IDENTITY;
    public static final BackendIdentityOption[] JMS_DESTINATION_IDENTITY = JMS_IDENTITY;
    public static final BackendIdentityOption[] JMS_CONNECTION_IDENTITY = JMS_IDENTITY;
    public static final BackendIdentityOption[] JMS_ALL_IDENTITY = JMS_IDENTITY;
    /**
     * Likewise the very same arrays as WEB_SERVICE_IDENTITY and HTTP_IDENTITY.
     */
    public static final BackendIdentityOption[] WEB_SERVICE_DEFAULT_IDENTITY = WEB_SERVICE_IDENTITY;
    public static final BackendIdentityOption[] HTTP_DEFAULT_IDENTITY = HTTP_IDENTITY;
    /**
     * A shared zero-length array, i.e. an identity with no properties, used by the aliases below
     * and by every CUSTOM config.
     */
    public static final BackendIdentityOption[] FIELD_IDENTITY = new BackendIdentityOption[0];
    public static final BackendIdentityOption[] OTHER_IDENTITY = FIELD_IDENTITY;
    public static final BackendIdentityOption[] TRANSPORT_IDENTITY = FIELD_IDENTITY;
    public static final BackendIdentityOption[] NORMALIZED_KEYS_IDENTITY = FIELD_IDENTITY;
    public static final BackendIdentityOption[] NORMALIZED_VALUES_IDENTITY = FIELD_IDENTITY;

    /**
     * Each config receives the exit point type by its enum name, so TransactionExitPointType.JDBC
     * becomes "JDBC".
     */
    public static final BackendDiscoveryConfig JDBC_CONFIG = config(TransactionExitPointType.JDBC, JDBC_IDENTITY);
    public static final BackendDiscoveryConfig HTTP_CONFIG = config(TransactionExitPointType.HTTP, HTTP_IDENTITY);
    /**
     * A distinct config object from HTTP_CONFIG, though built from the same type and identity
     * array; the same holds for the WEB_SERVICE and JMS variants below.
     */
    public static final BackendDiscoveryConfig HTTP_DEFAULT_CONFIG = config(TransactionExitPointType.HTTP, HTTP_IDENTITY);
    public static final BackendDiscoveryConfig RMI_CONFIG = config(TransactionExitPointType.RMI, RMI_IDENTITY);
    public static final BackendDiscoveryConfig WEB_SERVICE_CONFIG = config(TransactionExitPointType.WEB_SERVICE, WEB_SERVICE_IDENTITY);
    public static final BackendDiscoveryConfig WEB_SERVICE_DEFAULT_CONFIG = config(TransactionExitPointType.WEB_SERVICE, WEB_SERVICE_IDENTITY);
    public static final BackendDiscoveryConfig JMS_CONFIG = config(TransactionExitPointType.JMS, JMS_IDENTITY);
    public static final BackendDiscoveryConfig JMS_FULL_CONFIG = config(TransactionExitPointType.JMS, JMS_IDENTITY);
    public static final BackendDiscoveryConfig JMS_DESTINATION_CONFIG = config(TransactionExitPointType.JMS, JMS_IDENTITY);
    public static final BackendDiscoveryConfig JMS_CONNECTION_CONFIG = config(TransactionExitPointType.JMS, JMS_IDENTITY);
    public static final BackendDiscoveryConfig JMS_ALL_CONFIG = config(TransactionExitPointType.JMS, JMS_IDENTITY);
    /**
     * All CUSTOM with no identity options; these differ only as separate objects under separate
     * names.
     */
    public static final BackendDiscoveryConfig PASSTHROUGH_CONFIG = config(TransactionExitPointType.CUSTOM, FIELD_IDENTITY);
    public static final BackendDiscoveryConfig IGNORED_CONFIG = config(TransactionExitPointType.CUSTOM, FIELD_IDENTITY);
    public static final BackendDiscoveryConfig GENERIC_CONFIG = config(TransactionExitPointType.CUSTOM, FIELD_IDENTITY);
    public static final BackendDiscoveryConfig FIELD_CONFIG = config(TransactionExitPointType.CUSTOM, FIELD_IDENTITY);
    public static final BackendDiscoveryConfig OTHER_CONFIG = config(TransactionExitPointType.CUSTOM, FIELD_IDENTITY);
    public static final BackendDiscoveryConfig TRANSPORT_CONFIG = config(TransactionExitPointType.CUSTOM, FIELD_IDENTITY);
    public static final BackendDiscoveryConfig NORMALIZED_KEYS_CONFIG = config(TransactionExitPointType.CUSTOM, FIELD_IDENTITY);
    public static final BackendDiscoveryConfig NORMALIZED_VALUES_CONFIG = config(TransactionExitPointType.CUSTOM, FIELD_IDENTITY);

    /**
     * No instances; everything here is a static constant.
     */
    private BackendDiscoveryDefaults() {
    }

    /**
     * Works for any enum and uses name(), not toString(), so an overridden toString cannot change
     * an option. E.g. an enum with constants A and B yields options for "A" then "B", and an enum
     * with no constants yields an empty array.
     */
    static BackendIdentityOption[] identity(Enum<?>[] properties) {
        BackendIdentityOption[] options = new BackendIdentityOption[properties.length];
        for (int i = 0; i < properties.length; i++) {
            options[i] = new BackendIdentityOption(properties[i].name());
        }
        return options;
    }

    /**
     * Every config gets its type in the enum's name() form.
     */
    private static BackendDiscoveryConfig config(TransactionExitPointType type, BackendIdentityOption[] identity) {
        return new BackendDiscoveryConfig(type.name(), identity);
    }
}
