/*
 * Wraps an arbitrary object as a MetadataProvider that supplies only naming data. That data is a
 * fixed prefix, a secondary name made by appending suffix to the prefix, and a service name taken
 * from the wrapped object's runtime class. The category, detail and subtype accessors always throw
 * UnsupportedOperationException, so callers may use only the naming methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

public class WrappedObjectLabel implements MetadataProvider
{
    /**
     * Set only by the constructor. If it is null, getServiceName throws NullPointerException.
     */
    private Object target;
    
	private static final String prefix = xorDecode("".toCharArray());
	
	public static final String suffix = xorDecode("".toCharArray());

	public WrappedObjectLabel(Object method)
    {
        this.target = method;
    }

    public String getPrefix()
    {
    	return prefix;
    }
    
    public String getSecondaryName()
    {
    	// Goes through getPrefix, so a subclass that overrides getPrefix also changes the
    	// secondary name.
    	return getPrefix() + suffix;
    }

    public String getServiceName()
    {
        // Uses the simple class name only, so classes with the same name in different packages
        // give the same service name.
        return target.getClass().getSimpleName();
    }

    public String getCategory()
    {
        throw new UnsupportedOperationException();
    }

    public String getDetail()
    {
        throw new UnsupportedOperationException();
    }

    public String getSubtype()
    {
        throw new UnsupportedOperationException();
    }

		// Decodes a string constant with a repeating five-value XOR key
		private static String xorDecode(char[] array)
		{
				char chars[] = array;
				int k = 0;

				for (int i = 0, length = chars.length; i < length; i++)
				{

				// The key is chosen by i % 5. For example, index 4 gives key 55 and index 5 goes
				// back to key 19.
				switch(i%5) {
					case 0:
							k = 19;
						break;
					case 1:
							k = 16;
						break;
					case 2:
							k = 53;
						break;
					case 3:
							k = 42;
						break;
					default:
							k = 55;
				}

				chars[i] = (char)(chars[i] ^ k);

				}

				// The array is changed in place and the result interned.
				return new String(chars).intern();
			}
	

}
