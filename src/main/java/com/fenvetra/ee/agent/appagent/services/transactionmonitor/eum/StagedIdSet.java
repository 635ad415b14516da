package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class StagedIdSet
{
	private static Logger logger = 
	   Logger.getLogger(decode(toChars("")));
	
	private ConcurrentKeyedMap<Long, String> activeIds = new ConcurrentKeyedMap<Long, String>();
	private ConcurrentKeyedMap<Long, String> pendingIds = new ConcurrentKeyedMap<Long, String>();
	private Map<Long, String> stagedIds = null;
	
	private static final String[] lookupStrings =
	{
		 decode(toChars("")),
		 decode(toChars("")), decode(toChars("")),
		 decode(toChars("")),
	};
	
	/**
	 * Adds the ID to the staged set if it is a member; staging must have been begun.
	 */
	public void setMembership(Long id, boolean isMember)
	{
		 if (stagedIds == null)
		 {
			 throw new IllegalStateException(lookupStrings[3]);
		 }
		 boolean wasMember = containsId(id.longValue());
		 if (isMember != wasMember)
		 {
			 logger.info(lookupStrings[1] + id + lookupStrings[0] +
					 wasMember + 
					 lookupStrings[2] + isMember + "");
		 }
		 if (isMember)
		 {
			 stagedIds.put(id, "");
		 }
	}
	
	public boolean containsId(long id)
	{
		return activeIds.containsKey(id);
	}
	
	/**
	 * Swaps in the staged set of IDs for immediate use.
	 */
	public void commitStaged()
	{
		if (stagedIds == null)
		{
			throw new IllegalStateException(lookupStrings[3]);
		}
		activeIds.clear();
		activeIds.putAll(stagedIds);
		stagedIds = null;
	}
	
	public void beginStaging()
	{
		stagedIds = new HashMap<Long, String>();
		
	}
	
	private boolean markPending(long id)
	{
		if (id <= 0)
		{
			return false;
		}
		if (containsId(id))
		{
			return false;
		}
		if (pendingIds.containsKey(id))
		{
		   return true;
		}
		pendingIds.put(id, "");
		return true;
	}
	
	/**
	 * Drops the ID from the pending set and reports it if it is not in the active set.
	 */
	public void removeId(long id)
	{
		if (markPending(id))
		{
			pendingIds.remove(Long.valueOf(id));
			if (!containsId(id))
			{
				TransactionMonitorService4.getInstance().getEumContext().releaseTransaction(id);
			} 
		}
	}
	
	// Unmasks a single-character constant before decoding.
	private static char[] toChars(String text)
	{
		char[] chars = text.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x71;
		}
		return chars;
	}
	
	// Decodes an XOR-masked string constant.
	private static String decode(char[] chars)
	{
		int length = chars.length;
		for (int i = 0; length > i; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 25;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 113;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
