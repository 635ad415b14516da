/*
 * Holds a method's owner, name and argument array, and defines equality on them for use as a key:
 * two invocations are equal when owner, name and argument count match and arguments at each index
 * agree in nullness and runtime class, not in value. hashCode mixes only owner, name and argument
 * count, so equal invocations hash alike. toString joins those same three parts with text pieces
 * built by a small character-XOR routine at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.HashCodeUtil;

/**
 * Name, owner and arguments of a method invocation.
 */

public class MethodInvocation
{

	private String name;
	private String owner;
	private Object[] arguments;
	private static final String[] decodedStrings = { decode(""), decode(""), decode("") };
	
	
	public MethodInvocation(String methodName, String methodOwner, Object [] args)
	{
		name = methodName;
		owner = methodOwner;
		// The array reference is kept as given, not copied, so later writes to it change equality.
		arguments = args;
	}
	
	public String getOwner()
	{
		return owner;
	}
	
	public Object[] getArguments()
	{
		return arguments;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object obj)
	{
        int direct = AgentFlags.direct;

        if(obj instanceof MethodInvocation)
		{
			MethodInvocation mi = (MethodInvocation)obj;			
			if (!owner.equals(mi.getOwner()))
                return false;
			if (!name.equals(mi.getName()))
                return false;
			if (arguments.length != mi.getArguments().length)
                return false;

            int index = 0;

            while (index < arguments.length)
			{
				if ((arguments[index]==null) && (mi.getArguments()[index]!=null))
                    return false;
				if ((arguments[index]!=null) && (mi.getArguments()[index]==null))
                    return false;
                // A nonzero AgentFlags.direct forces the class check and also ends the loop after
                // the first index.
                int n = direct!=0 ? 1 : 0;
                if ((n!=0) || (arguments[index]!=null) || (mi.getArguments()[index]!=null))
				{
					if (!arguments[index].getClass().equals(mi.getArguments()[index].getClass()))
                        return false;
				}
				index++;
                if(direct!=0)
                    break;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() 
	{
		return HashCodeUtil.hash(new Object[] { owner, name, Integer.valueOf(arguments.length) });
	}
	
	@Override
	public String toString()
	{
		return decodedStrings[2] + owner + decodedStrings[1] + name + decodedStrings[0] + arguments.length + "";
	}
	
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// Each character is XORed with one of five keys picked by its index modulo 5, and the
		// result is interned.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 29;
					break;
				case 1:
					key = 11;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 97;
					break;
				default:
					key = 94;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
