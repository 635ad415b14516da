/*
 * Represents a service endpoint as a final name, type and enabled flag, plus a mutable counter
 * value held in a LongCounter. The constructor rejects a null name or type, precomputes the hash
 * from the three final fields, and increments the shared AgentFlags.counter when
 * AgentFlags.enabled is set. Equality and hashing cover only name, type and enabled, so the
 * counter value and its set flag can change without affecting map or set membership. The texts for
 * the exception and for toString come from the MESSAGES table, which decode builds once at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.NumberUtil;
import com.fenvetra.ee.util.javaspecific.ClockSource;
import com.fenvetra.ee.util.spi.LongCounter;

public class ServiceEndpoint {

    private final String name;
    private final ServiceEndpointType type;
    private final boolean enabled;
    /**
     * Cached once because name, type and enabled are final and cannot change after construction.
     */
    private final int cachedHash; // computed in constructor
    private final LongCounter intCounter;

    private static final String[] MESSAGES = {
           decode(""),
           decode(""),
           decode(""),
           decode(""),
           decode("")
        };


    public ServiceEndpoint(String name, ServiceEndpointType type) {
        this(name, type, false);
    }

    public ServiceEndpoint(String name, ServiceEndpointType type, boolean enabled) {
        // The shared counter is read before the null check and written back, one higher, only when
        // AgentFlags.enabled is true, so a rejected argument leaves it unchanged.
        int counter = AgentFlags.counter;
        if (name == null || type == null) {
            throw new IllegalArgumentException(MESSAGES[0]);
        }
        this.intCounter = new ClockSource();
        this.name = name;
        this.type = type;
        this.enabled = enabled;
        // Uses the usual 17/31 mixing, where each step is 31 times the running value plus the next
        // field's hash; for enabled=true the last step adds Boolean's hash 1231 (false gives
        // 1237), and these are the same fields that equals compares.
        int hash = 17;
        hash = 31 * hash + name.hashCode();
        hash = 31 * hash + type.hashCode();
        hash = 31 * hash + new Boolean(enabled).hashCode();
        this.cachedHash = hash;
        if (AgentFlags.enabled) {
            counter++;
            AgentFlags.counter = counter;
        }
    }

    /**
     *
     * @return the name of this service endpoint.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name followed by the type.
     */
    public String getKey() {
        // Relies on string concatenation, so the type's toString text follows the name directly
        // with no separator.
        return name + type + "";
    }

    /**
     *
     * @return a name suitable for display to an end-user.
     */
    public String getDisplayName() {
        return EnumUtil.asString(type, type);
    }

    /**
     * Get the type of this service endpoint. Guaranteed to be non-<code>null</code>.
     * @see ServiceEndpointType
     * @return the type of this service endpoint.
     */
    public ServiceEndpointType getType() {
        return type;
    }

    /**
     *
     * @return <code>true</code> if this service endpoint is enabled, else <code>false</code>.
     */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    /**
     * Return true if the other service endpoint has the same name, type and enabled flag.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ServiceEndpoint)) {
            return false;
        }
        final ServiceEndpoint other = (ServiceEndpoint) obj;
        // Compares the same three fields that the cached hash uses and ignores the counter value,
        // so endpoints that differ only in their counter are equal.
        return type.equals(other.getType())
                && name.equals(other.getName())
                && (enabled == other.isEnabled());
    }

    public Long getCounterValue(){
        return intCounter.get();
    }

    /**
     * Becomes true on the first non-null setCounterValue and is never reset; it plays no part in
     * equals or hashCode.
     */
    private boolean hasValue = false;
    public boolean isValueSet() {
        return hasValue;
    }

    public void setCounterValue(Long value){
        // A null value is ignored, which leaves both the counter and hasValue as they were.
        if (value!=null) {
            this.intCounter.set(NumberUtil.toLong(value).longValue());
            this.hasValue = true;
        }
    }

    @Override
    public int hashCode() {
        return cachedHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Interleaves MESSAGES entries 4, 1, 2 and 3 with the name, the type's display form and
        // the enabled flag, so reordering the table changes this output.
        sb.append(MESSAGES[4]).append(name);
        sb.append(MESSAGES[1]).append(EnumUtil.asString(type, type));
        sb.append(MESSAGES[2]).append(enabled);
        sb.append(MESSAGES[3]);

        return sb.toString();
    }

    // decodes an obfuscated string constant
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with period 5 over the character index, so indexes 0 and 5 share the
            // case-0 key; this class uses its own set of keys.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
