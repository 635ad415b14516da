/*
 * Opens and closes a filter request on the current thread's EUM context around an intercepted
 * servlet-style call. On entry it does nothing unless EUM config is active, takes request and
 * response from the subclass's prepareArguments, and drops either one that fails its type check.
 * It begins a filter request only if none is open yet, recording the pair when both remain. The
 * Boolean it returns comes back to the end hook as onBeginRetVal, so only the call that opened the
 * filter request closes it. A per-thread depth counter, changed only while debug logging is on,
 * indents debug lines to show nesting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestContextAttacher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractEumInterceptor extends AbstractInterceptor
{
	/**
	 * Subclasses return an array whose entries 0 and 1 are the request and response, or null when
	 * there are none; throwing ReflectionException2 makes onMethodBeginTracked return null without
	 * starting a filter request.
	 */
	protected abstract Object[] prepareArguments(Object args[]) throws ReflectionException2;

	private static final Logger logger;
	/**
	 * Per-thread nesting depth used only to indent debug output; it is not final because
	 * ensureDepthInitialized creates it on first use.
	 */
	private static ThreadLocal<Integer> depth;
	
	static final boolean assertionsDisabled = !com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.AbstractEumInterceptor.class.desiredAssertionStatus();

	public Object onMethodBeginTracked(Object invokedObject, String methodName, String methodDesc, Object params[], int inter_trackerDefIndex_)
	{
		if (!EumConfigService.getInstance().isActive())
		{
			return null;
		}
		if (logger.isDebugEnabled())
		{
			ensureDepthInitialized();
			// Matched by the decrement at the end of onMethodEndTracked, which is also guarded by
			// debug being enabled.
			depth.set(Integer.valueOf(((Integer)depth.get()).intValue() + 1));
		}
		final EUMContext eumContext = com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4.getInstance().getEumContext();
		// With a filter request already open and debug off, the rest of the method would only
		// return null, so it returns early; with debug on it continues so the nested call is
		// logged.
		if (eumContext.isFilterRequest() && !logger.isDebugEnabled())
		{
			return null;
		}
		Object request = null;
		Object response = null;
		try
		{
			Object args[] = prepareArguments(params);
			// When assertions are enabled, a non-null array must hold at least two entries because
			// indices 0 and 1 are read below.
			if (!assertionsDisabled && args != null && args.length < 2)
			{
				throw new AssertionError();
			}
			if (args != null)
			{
				request = args[0];
				response = args[1];
				// A request that fails the check is logged and set to null, which skips
				// recordRequest, but the filter request is still begun.
				if (!RequestInfoReader.getInstance().isTargetType(request))
				{
					logger.warn(encodedStrings[7] + request.getClass().getName());
					request = null;
				}
				if (!RequestContextAttacher.getInstance().isInstanceOf(response))
				{
					logger.warn(encodedStrings[7] + response.getClass().getName());
					response = null;
				}
			}
		}
		catch (ReflectionException2 e)
		{
			if (!e.isSilent())
			{
				logger.error(encodedStrings[8], e);
			}
			// Returning null here means onMethodEndTracked will not end a filter request for this
			// call.
			return null;
		}
		if (logger.isDebugEnabled())
		{
			logger.debug(currentIndent() + encodedStrings[5] + formatMessage(methodName, methodDesc, request));
		}
		if (!eumContext.isFilterRequest())
		{
			// The true result marks this call as the one that opened the filter request, which
			// onMethodEndTracked checks to close it.
			eumContext.beginFilterRequest(EUMConstants.ContextInitType.SERVLET);
			if(request != null && response != null)
				eumContext.recordRequest(request, response);
			return Boolean.valueOf(true);
		} 
		else 
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(currentIndent() + encodedStrings[6]);
			}
			return null;
		}
	}

	public void onMethodEndTracked(Object onBeginRetVal, Object invokedInstance, String methodName, String methodDesc, Object methodArgs[], Throwable exceptionThrown, Object event, int inter_trackerDefIndex_)
	{
		if (!EumConfigService.getInstance().isActive())
		{
			return;
		}
		if (logger.isDebugEnabled())
		{
			Object request = null;
			try
			{
				Object args[] = prepareArguments(methodArgs);
				if (args != null)
				{
					request = args[0];
				}
			}
			catch (ReflectionException2 reflectionException2) { }
			logger.debug(currentIndent() + encodedStrings[0] + formatMessage(methodName, methodDesc, request));
		}
		endContext:
		{
			// Only a call whose begin hook returned non-null ends the filter request; nested calls
			// got null and skip this.
			if(onBeginRetVal != null)
			{
				TransactionMonitorService4.getInstance().getEumContext().endFilterRequest();
				// When the flag is off, the break skips the debug line below, which otherwise also
				// logs for calls that did not end a filter request.
				if(!AgentFlags.endTrackingFlag) break endContext;
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug(currentIndent() + encodedStrings[1]);
			}
		}
		
		if (logger.isDebugEnabled())
		{
			ensureDepthInitialized();
			depth.set(Integer.valueOf(((Integer) depth.get()).intValue() - 1));
		}
	}

	public boolean shouldCallOnMethodEnd()
	{
		return true;
	}

	public boolean shouldPassParamsToOnMethodBegin()
	{
		return true;
	}

	private String formatMessage(String className, String methodName, Object servletRequest)
	{
		// Callers pass the method name and descriptor, which are joined directly, followed by the
		// request's source from RequestInfoReader or a placeholder constant when the request is
		// null.
		return className + "" + methodName + encodedStrings[4] + encodedStrings[2] + (servletRequest != null ? RequestInfoReader.getInstance().getSource(servletRequest) : encodedStrings[3]);
	}

	private static String currentIndent()
	{
		ensureDepthInitialized();
		return StringUtils.indent(((Integer) depth.get()).intValue());
	}

	private static void ensureDepthInitialized()
	{
		// Both the ThreadLocal and the per-thread starting value of 0 are created lazily, so
		// depth.get() is never null after this returns.
		if (depth == null)
		{
			depth = new ThreadLocal<Integer>();
		}
		if (depth.get() == null)
		{
			depth.set(Integer.valueOf(0));
		}
	}
	// string constants are stored XOR-masked and unmasked at class load
	private static char[] toXorChars(final String string){
		final char[] ret = string.toCharArray();
		if(ret.length == 1){
			// A one-character string gets an extra XOR with 41 here before xorDecode applies the
			// key for index 0.
			ret[0] ^= 41;
		}
		return ret;
	}
	/**
	 * XORs each char with a key that cycles by index mod 5; for example, index 7 has 7 % 5 == 2
	 * and is XORed with 34. The result is interned.
	 */
	private static String xorDecode(final char[] chars){
		for(int i=0,max=chars.length;i<max;i++){
			chars[i] ^= (
				(i % 5 == 0)?68:
				(i % 5 == 1)?107:
				(i % 5 == 2)?34:
				(i % 5 == 3)?51:
				41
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
		xorDecode(toXorChars(""))//8
	};
	static
	{
		logger = Logger.getLogger(xorDecode(toXorChars("")));
	}
}
