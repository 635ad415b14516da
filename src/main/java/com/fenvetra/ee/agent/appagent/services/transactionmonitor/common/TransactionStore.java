/*
 * Tracks transaction contexts in a bounded map of up to 2000 entries, keyed by the
 * TransactionContext2 correlation records attached to them. It also renames the current thread's
 * transaction on request. The current context comes from the TransactionMonitorService4 singleton,
 * which both getName and isRegistered read. getName lazily creates a record with a generated id
 * when none is attached. Several interface methods throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTransactionConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionStore implements TransactionRegistry
{
	private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
	private final ConcurrentKeyedMap<TransactionKey, TransactionContext> registry = new BoundedCache(
			2000, strings[2], strings[3]);
	
	@Override
	public String getName()
	{
		TransactionContext2 txRecord = getCurrentTransaction();
		if (txRecord != null)
		{
			return txRecord.getType();
		}
		return null;
	}
	
	/**
	 * This has a side effect: when the context has no correlation record, createRecord attaches
	 * and registers one, so even reading the name registers the transaction.
	 */
	private TransactionContext2 getCurrentTransaction()
	{
		TransactionContext context = TransactionMonitorService4.getInstance().getCurrentContext();
		if (context == null)
		{
			return null;
		}
		TransactionContext2 txRecord = context.getCorrelation();
		if (txRecord == null)
		{
			txRecord = createRecord(context);
		}
		return txRecord;
	}
	/**
	 * Returns false for a null name, for no current context, or for a skipped context, which is
	 * logged as a warning. Otherwise it hands the context's record to storeRecord, where it may be
	 * null, and returns true.
	 */
	@Override
	public boolean isRegistered(String name)
	{
		if (name == null)
		{
			return false;
		}

		TransactionContext context = TransactionMonitorService4.getInstance().getCurrentContext();
		if (context == null)
		{
			return false;
		}

		if (context.isSkipped())
		{
			logger.warn(strings[4]
					+ context.getTransactionName() + "");

			return false;
		}

		storeRecord(context.getCorrelation(), name, context);

		return true;
	}

	@Override
	public TransactionContext findInstance(String txName)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String resolveKey(TransactionContext context, String activeTxNameForBt)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * putIfAbsent keeps the first context stored under a key, so later calls with the same key are
	 * ignored.
	 */
	@Override
	public void store(TransactionKey key, TransactionContext context)
	{
		registry.putIfAbsent(key, context);
	}
	
	@Override
	public TransactionContext lookup(TransactionKey key)
	{
		return registry.get(key);
	}
	/**
	 * Removes the context's correlation record from the registry. It returns true whenever the
	 * context has a record, even if that record was not in the map, and false only when there is
	 * none.
	 */
	@Override
	public boolean contains(TransactionContext ctx)
	{
		TransactionContext2 txRecord = ctx.getCorrelation();

		if (txRecord != null)
		{
			registry.remove(txRecord);

			if (logger.isDebugEnabled())
			{
				logger.debug(strings[0] + ctx);
			}
			return true;
		}

		return false;
	}

	@Override
	public void remove(TransactionContext2 txRecord)
	{
		registry.remove(txRecord);
	}

	@Override
	public void storeLegacy(String invocationPayload, String txName, TransactionContext context)
	{
		throw new UnsupportedOperationException(strings[1]);
	}

	/**
	 * With a null record, a new one named name is created, attached and registered. The method
	 * then returns early when tracking is off, when InterceptionGuard reports the snapshot
	 * invalid, or when AgentFlags.controlFlag is 0. Only otherwise does it go on to the rename
	 * below, which for a fresh record sets the same name again.
	 */
	@Override
	public void storeRecord(TransactionContext2 txRecord, String name, TransactionContext context)
	{
		if (txRecord == null)
		{
			txRecord = new TransactionContext2(context, false, false, name);
			context.setCorrelation(txRecord);
			registry.put(txRecord, context);

			if (!context.isTrackingEnabled())
			{
				return;
			}

			boolean isCallGraphValid = InterceptionGuard.updateSnapshotStatus(context);
			if (!isCallGraphValid)
			{
				return;
			}

			InterceptionGuard.setTransactionInfo(context,txRecord);
			ExitStats stats = null;
			AsyncTransactionConfigManager configManager = TransactionMonitorService4.getAsyncConfigManager();
			if (configManager != null)
			{
				// Each new record adds one to its stats, and the record keeps a reference to those
				// stats.
				stats = configManager.getOrCreateTransaction(context);
				stats.addCount(1);
				txRecord.setExitStats(stats);
			}
			if (AgentFlags.controlFlag == 0)
			{
				return;
			}

		}

		String oldName = txRecord.getDisplayName();
		// The cast requires the demarcator to be a TransactionAgent, or a ClassCastException is
		// thrown. The header receives the old display name and the new name before the record
		// changes.
		TransactionAgent api = (TransactionAgent) TransactionMonitorService4.getTransactionDemarcator();
		api.setHeader(oldName, name);
		// The record is taken out of the map before its name changes and put back afterwards.
		registry.remove(txRecord);
		txRecord.setName(name);
		registry.put(txRecord, context);
	}
	@Override
	public String describe(TransactionContext context)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public TransactionContext2 createRecord(TransactionContext context)
	{
		// Ids come from IdGenerator, so records made here get a generated name rather than a
		// caller-chosen one.
		String name = this.generateName();
		TransactionContext2 txRecord = new TransactionContext2(context, false, false, name);
		context.setCorrelation(txRecord);
		registry.put(txRecord, context);
		if (logger.isDebugEnabled())
		{
			logger.debug(strings[6]
					+ context + strings[5]
					+ name);
		}

		return txRecord;
	}

	
	public void clearAll()
	{
		registry.clear();
	}

	private String generateName()
	{
		return IdGenerator.next();
	}
	private static final String[] strings = 
		{ 
				xorDecode(toXorChars("")),
				xorDecode(toXorChars("")),
				xorDecode(toXorChars("")),
				xorDecode(toXorChars("")),
				xorDecode(toXorChars("")),
				xorDecode(toXorChars("")),
				xorDecode(toXorChars(""))
		};
	/**
	 * XORs each char in place with one of five constants chosen by index mod 5 and returns the
	 * interned result.
	 */
	private static String xorDecode(char charArray[])
	{
		int length = charArray.length;
		for (int i = 0; length > i; ++i)
		{
			charArray[i] = (char) (charArray[i] ^ (i % 5 < 2 ? ((i % 5 == 0) ? 16 : 94) : ((i % 5 == 2) ? 79 : (i % 5 == 3) ? 9 : 73)));
		}

		return (new String(charArray)).intern();
	}

	private static char[] toXorChars(String input)
	{
		char[] chars = input.toCharArray();

		// A one-character input gets an extra XOR with 73 before xorDecode applies its own index-0
		// constant.
		if (chars.length == 1)
			chars[0] ^= 73;

		return chars;
	}


	/**
	 * Does nothing, so entries stay in the registry until clearAll or eviction.
	 */
	@Override
	public void dispose()
	{
		
	}

}
