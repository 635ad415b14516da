/*
 * Filters classes for instrumentation by turning down any class whose name equals one of two fixed
 * names, and otherwise applying the AbstractBciFilter rule built from the constructor string. The
 * static initializer builds the two names once by XOR-ing each character with a key picked by its
 * position. Every instance compares equal to every other, so hash-based collections hold at most
 * one of these filters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractBciFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookArgs;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookValue;

class ExcludedNameFilter extends AbstractBciFilter {
    final PojoMatchRegistrar owner;
    private static final String[] strings;

    /**
     * The string goes to the base filter unchanged, and the owner is stored in the field.
     */
    public ExcludedNameFilter(PojoMatchRegistrar filterOwner, String string) {
        super(string);
        this.owner = filterOwner;
    }

    // Rejects the two excluded names, otherwise defers to the base filter.
    @Override
    public boolean matches(ClassInstrumentationEvent classInstrumentationEvent, HookValue hookValue, HookArgs hookArgs) {
        // A null class name from the event would throw here, because equals is called on that
        // name.
        String string = classInstrumentationEvent.getName();
        if (!string.equals(strings[1]) && !string.equals(strings[0])) {
            return super.matches(classInstrumentationEvent, hookValue, hookArgs);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hash and equality ignore both owner and the filter string, so any two instances are
        // interchangeable as keys in sets and maps.
        return ExcludedNameFilter.class.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ExcludedNameFilter;
    }

    // Decodes the obfuscated name constants with a repeating five-value XOR key.
    static {
        String[] arrstring = new String[2];
        char[] first = "".toCharArray();
        for (int i = 0; i < first.length; ++i) {
            int key;
            // The key cycles by index modulo 5. At index 7, 7 % 5 = 2, so that character is XOR-ed
            // with 44.
            switch (i % 5) {
                case 0: {
                    key = 32;
                    break;
                }
                case 1: {
                    key = 3;
                    break;
                }
                case 2: {
                    key = 44;
                    break;
                }
                case 3: {
                    key = 80;
                    break;
                }
                default: {
                    key = 81;
                }
            }
            first[i] = (char)(first[i] ^ key);
        }
        // Interning makes the result share the pooled instance of any equal string.
        arrstring[0] = new String(first).intern();
        char[] second = "".toCharArray();
        for (int i = 0; i < second.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 32;
                    break;
                }
                case 1: {
                    key = 3;
                    break;
                }
                case 2: {
                    key = 44;
                    break;
                }
                case 3: {
                    key = 80;
                    break;
                }
                default: {
                    key = 81;
                }
            }
            second[i] = (char)(second[i] ^ key);
        }
        arrstring[1] = new String(second).intern();
        // The array is published only after both entries are filled, so matches never sees a
        // partly built array.
        strings = arrstring;
    }

}
