/*
 * Describes one exit call by its type, subtype and identifying properties, plus optional
 * properties, a display name and an overflow backend marker. All constructors chain to the
 * four-argument one, which stores a cleaned copy of the identifying properties and the optional
 * map as given. equals and hashCode use only type, subtype and identifying properties, so
 * instances that differ only in display name, optional properties or overflow backend are equal.
 * Both map getters hand out new HashMaps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugSerializable;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ExitCallInfo implements AgentDebugSerializable {
    private TransactionExitPointType exitPointType;
    private String exitPointSubtype;
    private String displayName;
    private String overflowBackend = null;
    /**
     * Cleaned copy built by fixPropertiesMap; null when the constructor received null.
     */
    private final Map<String, String> identifyingProperties;
    private final Map<String, String> optionalProperties;

    /**
     * Decoded once at class load; used by toString and isOverflowBackendRegistered.
     */
    private static final String[] TEXT = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    public ExitCallInfo(TransactionExitPointType exitPointType, Map<String, String> identifyingProperties) {
        this(exitPointType, identifyingProperties, null);
    }

    public ExitCallInfo(TransactionExitPointType exitPointType, Map<String, String> identifyingProperties,
                        Map<String, String> optionalProperties) {
        // The subtype defaults to whatever EnumUtil.nameOrDefault returns for the type.
        this(exitPointType, EnumUtil.nameOrDefault(exitPointType, exitPointType), identifyingProperties, optionalProperties);
    }

    public ExitCallInfo(TransactionExitPointType exitPointType, String exitPointSubtype, Map<String, String> identifyingProperties) {
        this(exitPointType, exitPointSubtype, identifyingProperties, null);
    }

    public ExitCallInfo(TransactionExitPointType exitPointType, String exitPointSubtype,
                        Map<String, String> identifyingProperties, Map<String, String> optionalProperties) {
        this.exitPointType = exitPointType;
        this.exitPointSubtype = exitPointSubtype;
        this.identifyingProperties = fixPropertiesMap(identifyingProperties);
        // Stored by reference, so later changes by the caller show through; getOptionalProperties
        // copies on read.
        this.optionalProperties = optionalProperties;

    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    /**
     * Returns a new map on each call, empty when the field is null, so changes made by callers
     * never reach this instance.
     */
    public Map<String, String> getIdentifyingProperties() {
        Map<String, String> result = new HashMap<>();
        if (identifyingProperties != null) {
            result.putAll(identifyingProperties);
        }
        return result;
    }

    public Map<String, String> getOptionalProperties() {
        Map<String, String> result = new HashMap<>();
        if (optionalProperties != null) {
            result.putAll(optionalProperties);
        }
        return result;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getExitPointSubtype() {
        return exitPointSubtype;
    }

    public void setExitPointSubtype(String exitPointSubtype) {
        this.exitPointSubtype = exitPointSubtype;
    }

    /**
     * The subtype is compared null-safely and the identifying maps through
     * CollectionEquality.mapsEqual; optional properties, display name and overflow backend are not
     * compared.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExitCallInfo that = (ExitCallInfo) o;

        if (exitPointType != that.exitPointType) {
            return false;
        }
        if (exitPointSubtype != null) {
            if (that.exitPointSubtype == null || !exitPointSubtype.equals(that.exitPointSubtype)) {
                return false;
            }
        } else if (that.exitPointSubtype != null) {
            return false;
        }
        if (identifyingProperties != null ?
                !CollectionEquality.mapsEqual(identifyingProperties, that.identifyingProperties) :
                that.identifyingProperties != null) {
            return false;
        }

        return true;
    }

    // Copies the non-empty properties, replacing ';' with '_' in the values
    private Map<String, String> fixPropertiesMap(Map<String, String> props) {
        int flag = AgentFlags.controlFlag;
        if (props == null) {
            // A null map stays null rather than becoming empty; equals and hashCode treat null
            // differently from an empty map.
            return null;
        }
        Map<String, String> result = new HashMap<>();
        for (String key : props.keySet()) {
            String value = props.get(key);
            // For example, a value "x;y" is stored as "x_y", and a value StringUtils.isEmpty
            // judges empty drops its key.
            if (!StringUtils.isEmpty(value)) {
                value = value.replace(';', '_');
                result.put(key, value);
            }
            if (flag != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Starts at 17 and folds in each non-null field with factor 37, over the same fields equals
     * compares; with only the type set the result is 629 plus the type's hash.
     */
    public int hashCode() {
        int result = 17;
        if (exitPointType != null) {
            result = 37 * result + EnumUtil.hashCodeOf(exitPointType);
        }
        if (exitPointSubtype != null) {
            result = 37 * result + exitPointSubtype.hashCode();
        }
        if (identifyingProperties != null) {
            result = 37 * result + CollectionUtils.mapHashCode(identifyingProperties);
        }
        return result;
    }

    /**
     * Includes the display name, even though equals ignores it.
     */
    public String toString() {
        return TEXT[3] + exitPointType + TEXT[1] + exitPointSubtype + TEXT[0] + CollectionUtils.mapToString(identifyingProperties) + TEXT[2]
                + displayName + "";
    }

    public void setOverflowBackend(String overflowBackend) {
        this.overflowBackend = overflowBackend;
    }

    /**
     * Any non-null value counts as overflow; isOverflowBackendRegistered also excludes the single
     * value held in TEXT[4].
     */
    public boolean isOverflowBackend() {
        return overflowBackend != null;
    }

    public String getOverflowBackend() {
        return overflowBackend;
    }

    public boolean isOverflowBackendRegistered() {
        return overflowBackend != null && !overflowBackend.equals(TEXT[4]);
    }

    /**
     * Same in-place XOR scheme as the other classes, with its own five keys cycling by index mod
     * 5, then interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
