/*
 * Answers the agent API's end user monitoring questions from the current thread's EUMContext:
 * whether to inject the header or footer script now and what text to inject. Both checks first
 * require EUM config active, automatic mode and the agent enabled. The header needs a single
 * active BT, a context that is not paused and an open filter request. The footer needs a single
 * active BT, a paused context that is not flushed and an open filter request, so in practice it
 * follows a header injection that paused the context. filterStart and filterEnd open and close the
 * filter request directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EndUserMonitoringDelegateImpl
	implements IEndUserMonitoringDelegate
{

	private static final Logger logger;

	public EndUserMonitoringDelegateImpl()
	{
	}

	public boolean doInjectHeader()
	{
		if (!EumConfigService.getInstance().isActive() || !EumConfigService.getInstance().isAutomatic() || !TransactionMonitorService4.getInstance().getAgentInfo().isAgentEnabled())
		{
			return false;
		}
		EUMContext eumContext;
		// The context is fetched once, inside the condition, and reused by the branches.
		if (!(eumContext = TransactionMonitorService4.getInstance().getEumContext()).isSingleBtActive() || eumContext.isPaused() || !eumContext.isFilterRequest())
		{
			// When the header is refused because of the context's state, the context is told that
			// the current BT ended.
			eumContext.notifyCurrentBtEnded();
			if (logger.isDebugEnabled())
			{
				// The paused value is negated, so the log shows true when the context is not
				// paused.
				logger.debug(encodedStrings[11] + eumContext.isSingleBtActive() + encodedStrings[10] + !eumContext.isPaused() + encodedStrings[9] + eumContext.isFilterRequest());
			}
			return false;
		} else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(encodedStrings[12]);
			}
			return true;
		}
	}

	public void filterStart()
	{
		// Passes a null init type, unlike AbstractEumInterceptor, which passes SERVLET.
		TransactionMonitorService4.getInstance().getEumContext().beginFilterRequest(null);
	}

	public void filterEnd()
	{
		TransactionMonitorService4.getInstance().getEumContext().endFilterRequest();
	}

	public boolean doInjectFooter()
	{
		if (!EumConfigService.getInstance().isActive() || !EumConfigService.getInstance().isAutomatic() || !TransactionMonitorService4.getInstance().getAgentInfo().isAgentEnabled())
		{
			return false;
		}
		EUMContext eumContext;
		// Requires the context to be paused, the state the header injection leaves it in, and not
		// yet flushed, so only one footer is accepted per context.
		if (!(eumContext = TransactionMonitorService4.getInstance().getEumContext()).isSingleBtActive() || !eumContext.isPaused() || eumContext.isFlushed() || !eumContext.isFilterRequest())
		{
			if (logger.isDebugEnabled())
			{
				// The flushed value is negated, so the log shows true when nothing has been
				// flushed yet.
				logger.debug(encodedStrings[4] + eumContext.isSingleBtActive() + encodedStrings[1] + eumContext.isPaused() + encodedStrings[2] + !eumContext.isFlushed() + encodedStrings[0] + eumContext.isFilterRequest());
			}
			return false;
		} else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(encodedStrings[3]);
			}
			return true;
		}
	}

	public boolean isValidTransaction()
	{
		return TransactionMonitorService4.getInstance().getEumContext().isFilterRequest();
	}

	public String getHeader()
	{
		if (!EumConfigService.getInstance().isActive())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(encodedStrings[7]);
			}
			// An inactive config yields an empty string rather than null.
			return "";
		}
		String ret;
		if (logger.isDebugEnabled())
		{
			// ret is assigned inside the log expression, so the agent ID is fetched once in either
			// branch.
			logger.debug(encodedStrings[8] + (ret = TransactionMonitorService4.getInstance().getEumContext().getAgentId()));
		} else
		{
			ret = TransactionMonitorService4.getInstance().getEumContext().getAgentId();
		}
		return ret;
	}

	public String getFooter()
	{
		if (!EumConfigService.getInstance().isActive())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(encodedStrings[5]);
			}
			return "";
		}
		final StringBuilder js = new StringBuilder();
		final EUMContext context = TransactionMonitorService4.getInstance().getEumContext();
		// The current BT is finished before its metadata is appended; unlike injectFooter, this
		// does not mark the context flushed.
		context.finishCurrentBt();
		context.appendMetadata(js);
		if (logger.isDebugEnabled())
		{
			logger.debug(encodedStrings[6] + js.toString());
		}
		return js.toString();
	}
	
	// string constants are stored XOR-masked and unmasked at class load
	private static char[] toXorChars(final String string){
		final char[] ret = string.toCharArray();
		if(ret.length == 1){
			ret[0] ^= 96;
		}
		return ret;
	}
	private static String xorDecode(final char[] chars){
		for(int i=0,max=chars.length;i<max;i++){
			// Same index mod 5 key cycle as the other files, with keys 5, 124, 29, 86 and 96.
			chars[i] ^= (
				(i % 5 == 0)?5:
				(i % 5 == 1)?124:
				(i % 5 == 2)?29:
				(i % 5 == 3)?86:
				96
				);
		}
		return new String(chars).intern();
	}
	private static final String[] encodedStrings = {
		xorDecode(toXorChars("")),//0
		xorDecode(toXorChars("")),//1
		xorDecode(toXorChars("")),//2
		xorDecode(toXorChars("")),//3
		xorDecode(toXorChars("")),//4
		xorDecode(toXorChars("")),//5
		xorDecode(toXorChars("")),//6
		xorDecode(toXorChars("")),//7
		xorDecode(toXorChars("")),//8
		xorDecode(toXorChars("")),//9
		xorDecode(toXorChars("")),//10
		xorDecode(toXorChars("")),//11
		xorDecode(toXorChars("")),//12
	};

	static
	{
		logger = Logger.getLogger(xorDecode(toXorChars("")));
	}
}
