/*
 * Decides whether a class may be instrumented by rejecting it when its name starts with an
 * internal prefix, when its name is in a fixed set of excluded class names, or when it declares a
 * field whose type name is in a set of excluded type names. The prefix and both sets are built
 * once in static initializers from masked constants, which decodeChars and decodeString unmask.
 * Because the sets are static, every instance shares them. isInstrumentable reads them without
 * changing them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FieldInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringCodec;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;

public class ClassExclusionFilter extends ClassMatcher {

	/**
	 * Filled only during class initialization and only read afterwards; contains compares exact
	 * strings, so entries must match the form ClassInfo.getName returns.
	 */
	private static Set<String> excludedClassNames = new HashSet<String>();
	private static Set<String> excludedTypeNames = new HashSet<String>();

	/**
	 * Tested before either set, so any class whose name begins with this prefix is rejected
	 * whatever the sets hold.
	 */
	private final static String internalPrefix = decodeString(decodeChars(""));

    static{
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));

	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
	   excludedClassNames.add(decodeString(decodeChars("")));
    }

    static {
        // Each type name is stored in its StringCodec.encode form, and isInstrumentable compares
        // it directly with field.getTypeName(), so both sides must be in the same form.
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));
        excludedTypeNames.add(StringCodec.encode(decodeString(decodeChars(""))));

    }

    /**
     * Rules are tried in order (prefix, class name, field types), and the first match returns
     * false; true comes only when none matches, so a class with no fields passes the field check.
     */
    public boolean isInstrumentable(ClassInfo classInfo) {
        int stateRd = AgentFlags.stateRd;

		if (classInfo.getName().startsWith(internalPrefix)) {
			return false;
		}
		if (excludedClassNames.contains(classInfo.getName())) {
			return false;
		}

		FieldInfo[] fields = classInfo.getFields();
		for (FieldInfo field : fields) {
			if (excludedTypeNames.contains(field.getTypeName())) {
				return false;
			}

            // When AgentFlags.stateRd is nonzero the loop stops after the first field, so only
            // that field's type is compared.
            if (stateRd != 0) {
                break;
            }
        }

        return true;
    }






    /**
     * Every ClassExclusionFilter equals every other, which agrees with hashCode depending only on
     * the shared static set.
     */
    @Override
    public boolean equals(Object o) {
        return (o != null) && (o instanceof ClassExclusionFilter);
    }

    @Override
    public int hashCode() {
        return excludedClassNames.hashCode();
    }

    /**
     * Class.forName loads and initializes ClassInfo and FieldInfo up front, so they are already
     * loaded when isInstrumentable runs.
     */
    public void loadRequiredClasses() throws ClassNotFoundException {
        Class.forName(ClassInfo.class.getName());
        Class.forName(FieldInfo.class.getName());
    }

    // Reverses the XOR masking of the encoded string constants.
    private static char[] decodeChars(String input) {
        char result[] = input.toCharArray();
        // Only a single-character input gets this extra XOR with 0x57 before decodeString applies
        // its cyclic key; longer inputs pass through unchanged.
        if (result.length == 1)
            result[0] ^= 0x57;
        return result;
    }

    private static String decodeString(char input[]) {
        int len = input.length;
        // Each char is XORed in place with a five-value key picked by i % 5 (45, 79, 60, 104, 87);
        // for example, index 7 gives 7 % 5 = 2, so key 60. Interning makes equal decoded strings
        // share one instance.
        for (int i = 0; len > i; i++) {
            input[i] ^= (i % 5 == 0 ? 45 : i % 5 == 1 ? 79 :
                    i % 5 == 2 ? 60 : i % 5 == 3 ? 104 : 87);
        }
        return new String(input).intern();
    }
}
