/*
 * Writes EUM script into a response stream at a split point in a body string: first the prefix
 * bytes, then the header or footer script if the EUM delegate agrees, then the suffix bytes. The
 * constructor splits the body once, and resolveBytes encodes prefix and suffix once, on first
 * injection, by reflectively calling a method declared on the filter object. Every write is a
 * reflective call on the stream taking a byte array and its string. Header injection pauses the
 * context, which doInjectFooter requires, and footer injection marks it flushed so a later footer
 * is refused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

public class HeaderFooterInjector implements EUMMethodInterceptorDelegatorBoot.Injector {

	private boolean resolved;

	private static final String[] encodedStrings;

	String prefix;
	String suffix;
	byte[] prefixBytes;
	byte[] suffixBytes;
	int prefixIndex;
	int suffixIndex;

	@Override
	public void injectHeader(Object stream, byte[] bytes, String charset,
			Object obFilter) {
		// This unlocked check is only a fast path; resolveBytes checks again under its lock.
		if (!resolved) {
			resolveBytes(obFilter);
		}
		try {
			if (prefix != null) {
				injectBytes(stream, prefixBytes, prefix);
			}
			if (AgentDelegate.getEndUserMonitoringDelegate().doInjectHeader()) {
				EUMContext eum = TransactionMonitorService4.getInstance().getEumContext();
				String headerJs = eum.getAgentId();
				// The script is encoded with the platform default charset, not with the filter's
				// encoding method used for prefix and suffix.
				injectBytes(stream, headerJs.getBytes(), headerJs);
				eum.pause();
			}
			if (suffix != null) {
				injectBytes(stream, suffixBytes, suffix);
			}
		} catch (Throwable e) {
			// Any failure, including one thrown by a reflective write, is rethrown as
			// RuntimeException naming the filter's class.
			throw new RuntimeException(encodedStrings[2]
					+ obFilter.getClass(), e);
		}
	}

	/**
	 * The second argument is stored in prefixIndex and the third in suffixIndex. For body "abcdef"
	 * with 2 and 4, the split is at 2 ("ab", "cdef") when the flag is off, and at 4 ("abcd", "ef")
	 * otherwise or when the second argument is -1.
	 */
	public HeaderFooterInjector(String body, int suffixIndex, int insertionIdx) {
		boolean state = AgentFlags.injectorFlag;
		resolved = false;
		this.prefixIndex = suffixIndex;
		this.suffixIndex = insertionIdx;
		if (suffixIndex != -1) {
			prefix = body.substring(0, suffixIndex);
			suffix = body.substring(suffixIndex);
			if(!state){
				return;
			}
			AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
		}
		prefix = body.substring(0, insertionIdx);
		suffix = body.substring(insertionIdx);

	}
	@Override
	public void injectFooter(Object outputStream, byte[] bytes,
			String charset, Object obFilter) {
		boolean state = AgentFlags.injectorFlag;
		if (!resolved) {
			resolveBytes(obFilter);
		}
		try {
			if (prefix != null) {
				injectBytes(outputStream, prefixBytes, prefix);
			}
			if (AgentDelegate.getEndUserMonitoringDelegate().doInjectFooter()) {
				EUMContext eum = TransactionMonitorService4.getInstance().getEumContext();
				StringBuilder js = new StringBuilder();
				eum.finishCurrentBt();
				eum.appendMetadata(js);
				// Also encoded with the platform default charset.
				injectBytes(outputStream, js.toString().getBytes(), js
						.toString());
				// Marking the context flushed makes doInjectFooter refuse any later footer.
				eum.markFlushed();
			}
			if (suffix != null) {
				injectBytes(outputStream, suffixBytes, suffix);
			}
		} catch (Throwable e) {
			throw new RuntimeException(encodedStrings[2]
					+ obFilter.getClass(), e);
		}
		if(AgentFlags.toggleFlag){
			AgentFlags.injectorFlag = !state;
		}
	}
	private void injectBytes(Object outputStream, byte[] bytes, String bodyStr)
			throws ReflectionException2 {
		// Looks up the write method by name with parameter types byte[] and String, then passes
		// the bytes together with their source string.
		ReflectionUtil.invokeMethod(outputStream,
						encodedStrings[3],
						new Class[] { new byte[0].getClass(), String.class },
						new Object[] { bytes, bodyStr });

	}

	// converts prefix and suffix to bytes once, using the filter's own encoding method
	private synchronized void resolveBytes(Object obFilter) {
		// A second check under the lock stops two threads from both encoding.
		if (resolved) {
			return;
		}
		try {
			// getDeclaredMethod sees only methods declared on the filter's own class, not
			// inherited ones; setAccessible lets a private method be called.
			Method m = obFilter.getClass().getDeclaredMethod(
					encodedStrings[1], String.class);
			m.setAccessible(true);
			if (prefix != null) {
				prefixBytes = (byte[]) m.invoke(obFilter, prefix);
			}
			if (suffix != null) {
				suffixBytes = (byte[]) m.invoke(obFilter, suffix);
			}

			// Set only after both encodings succeed, so a failure leaves it false and the next
			// injection tries again.
			resolved = true;
		} catch (Throwable e) {
			throw new RuntimeException(encodedStrings[0]
					+ obFilter.getClass(), e);
		}
	}

	// unmasks the XOR-masked string constants
	static
    {
		final char[] chars0 = "".toCharArray();
		for(int i=0,max=chars0.length;i<max;i++){
			// All four constants use the same index mod 5 key cycle: 14, 83, 67, 66, 68.
			chars0[i] ^= (
				(i % 5 == 0)?14:
				(i % 5 == 1)?83:
				(i % 5 == 2)?67:
				(i % 5 == 3)?66:
				68
				);
		};final char[] chars1 = "".toCharArray();
		for(int i=0,max=chars1.length;i<max;i++){
			chars1[i] ^= (
				(i % 5 == 0)?14:
				(i % 5 == 1)?83:
				(i % 5 == 2)?67:
				(i % 5 == 3)?66:
				68
				);
		};final char[] chars2 = "".toCharArray();
		for(int i=0,max=chars2.length;i<max;i++){
			chars2[i] ^= (
				(i % 5 == 0)?14:
				(i % 5 == 1)?83:
				(i % 5 == 2)?67:
				(i % 5 == 3)?66:
				68
				);
		};final char[] chars3 = "".toCharArray();
		for(int i=0,max=chars3.length;i<max;i++){
			chars3[i] ^= (
				(i % 5 == 0)?14:
				(i % 5 == 1)?83:
				(i % 5 == 2)?67:
				(i % 5 == 3)?66:
				68
				);
		};encodedStrings = new String[] {new String(chars0).intern(),new String(chars1).intern(),new String(chars2).intern(),new String(chars3).intern()};
    }
}
