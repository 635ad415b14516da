/*
 * MemoryCacheEntry describes one monitored object for memory reporting: its name, label,
 * identifier, attributes, diagnostic type and, optionally, a configuration id or size, memory
 * details and collection kind. The object is held weakly, and its class name is read once at
 * construction, so an entry can still be described after the object has been collected. toString
 * builds a bracketed, labelled summary from these fields.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInfo.COLLECTION_TYPE;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.memory.CollectionMemoryInfo;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MemoryCacheEntry
{
    /**
     * The reference is weak, so an entry never keeps the monitored object alive. Once the garbage
     * collector clears it, getObject returns null.
     */
    private WeakReference<Object> objectRef;
    private String name;
    /**
     * Read from the live object in the constructor. toString can use it after the referent is
     * gone.
     */
    private String className;
    private String label;
    private String identifier;
    private Long id;
    private Map<String, String> attributes;
    private ApplicationDiagnosticDataType diagnosticType;
    /**
     * -1 means no size was supplied. Only the constructor that takes a size and memory info
     * overwrites it.
     */
    private long size = -1;
    private CollectionMemoryInfo memoryInfo;
    private COLLECTION_TYPE collectionType;

    /**
     * cacheObj must not be null: its class is read for className, so a null argument throws
     * NullPointerException.
     */
    private MemoryCacheEntry(Object cacheObj, String name, String label, String identifier, Map<String, String> attributes,
                             ApplicationDiagnosticDataType diagnosticType)
    {
        this.objectRef = new WeakReference<Object>(cacheObj);
        this.name = name;
        this.label = label;
        this.identifier = identifier;
        this.attributes = attributes;
        this.diagnosticType = diagnosticType;
        this.className = ClassNameUtil.getName(cacheObj.getClass());
    }
    

    /**
     * This variant ties the entry to a configuration id. Size stays -1 and collectionType stays
     * null, so isCollection and isMap both return false.
     */
    public MemoryCacheEntry(Object cacheObj, String name, String label, String identifier, Map<String, String> attributes,
    		Long id, ApplicationDiagnosticDataType diagnosticType)
    {
        this(cacheObj, name, label, identifier, attributes, diagnosticType);
        this.id = id;
    }

    public MemoryCacheEntry(Object cacheObj, String name, String label, String identifier, Map<String, String> attributes,
                            ApplicationDiagnosticDataType diagnosticType, long size, CollectionMemoryInfo memoryInfo,
                            COLLECTION_TYPE collectionType)
    {
        this(cacheObj, name, label, identifier, attributes, diagnosticType);
        this.size = size;
        this.memoryInfo = memoryInfo;
        // A null collection kind is stored as UNKNOWN. In that case isCollection and isMap both
        // return false rather than comparing against null.
        this.collectionType = (collectionType != null) ? collectionType : COLLECTION_TYPE.UNKNOWN;
    }


    /**
     * Returns null once the weakly held object has been collected, so callers must check for it.
     */
    public Object getObject()
    {
        return objectRef.get();
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public String getIdentifier()
    {
        return identifier;
    }
    
    public Long getId() {
    	return this.id;
    }

	public ApplicationDiagnosticDataType getDiagnosticType()
    {
        return diagnosticType;
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public long getSize()
    {
        return size;
    }

    public CollectionMemoryInfo getMemoryInfo()
    {
        return memoryInfo;
    }

    /**
     * True only for entries built with COLLECTION_TYPE.COLLECTION. The other constructors leave
     * collectionType null.
     */
    public boolean isCollection() {
        return collectionType == COLLECTION_TYPE.COLLECTION;
    }

    public boolean isMap() {
        return collectionType == COLLECTION_TYPE.MAP;
    }

    public String getClassName()
    {
        return className;
    }

    @Override
    public String toString()
    {
		int counter = RuntimeFlags.counter;
    	final StringBuilder sb = new StringBuilder();
		sb.append(strings[1]);
        final Object obj = getObject();
        // A collected referent has no class to read, so this branch cannot use the live object.
        // The other branch reads the current object's class instead of the stored className.
        if (obj == null) {
			sb.append(strings[7]);
			if (counter != 0) {
				sb.append(strings[6]).append(className);
			}
        } else {
			sb.append(strings[6]).append(ClassNameUtil.getName(obj.getClass()));
        }
        // Each field is appended after its label and closed with a single quote. The attributes
        // map relies on its own toString, which prints null if no map was given.
        sb.append(strings[4]).append(name).append('\'');
        sb.append(strings[2]).append(label).append('\'');
        sb.append(strings[3]).append(diagnosticType).append('\'');
        sb.append(strings[5]).append(identifier).append('\'');
        sb.append(strings[0]).append(attributes);
        sb.append(']');
		String result = sb.toString();
		if (RuntimeFlags.enabled) {
			RuntimeFlags.counter = ++counter;
		}
		return result;
    }

	/**
	 * Filled once by the static initializer below, before any instance's toString can read it.
	 */
	private static final String[] strings = new String[8];
	static {
		strings[0] = decode("".toCharArray());
		strings[1] = decode("".toCharArray());
		strings[2] = decode("".toCharArray());
		strings[3] = decode("".toCharArray());
		strings[4] = decode("".toCharArray());
		strings[5] = decode("".toCharArray());
		strings[6] = decode("".toCharArray());
		strings[7] = decode("".toCharArray());
	}

	// XOR-decodes an obfuscated string constant
	private static String decode(char[] chars) {
		// Each char is XORed with one of five keys, chosen by its position modulo 5. The array is
		// changed in place and the result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 64;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 13;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
