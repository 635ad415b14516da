/*
 * At the end of a tracked method, while a shared MetricAggregator is active, turns the return
 * value into a string and passes it to the transaction monitor as the correlation header. The
 * return value may be a byte array or a ByteBuffer with a backing array, and the charset is named
 * in stringTable[3]. After setting the header it finishes the aggregator and clears
 * ThriftEntryPoint state. While active it also stamps the current transaction record with this
 * interceptor and a -1 id. ThriftReadFieldBeginInterceptor calls resetState when it sees the
 * correlation field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Reads the Thrift binary protocol correlation payload from the returned value
 * and hands it to the transaction monitor.
 */
public class ThriftBinaryProtocolCorrelationReaderInterceptor extends AbstractInterceptor {
	private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationReaderInterceptor.ordinal();
	/**
	 * Sentinel id written together with a null origin into the transaction record.
	 */
	private static final long noCorrelationId = -1l;

    private static final Logger log = Logger.getLogger(decodeChars(prepareChars("")));
	
	private static final String[] stringTable;

    private static final String interceptorName;

	/**
	 * A single static aggregator shared by all instances and threads; resetState and
	 * processPayload both act on it.
	 */
	private static final MetricAggregator state;
	
	static {
		stringTable =  new String[] {
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars(""))
        };  

        interceptorName =  decodeChars(prepareChars(""));

        state = new MetricAggregator(null);
	}

	/**
	 * @see com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor#onMethodBeginTracked(java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[], int)
	 */
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int matchRuleId) {
		return null;
	}
	
	/**
	 * if the reader state is active, process the returned payload.
	 * @see com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor#onMethodEndTracked(java.lang.Object, java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[], java.lang.Throwable, java.lang.Object, int)
	 */
	@Override
	public void onMethodEndTracked(Object stateObj, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable throwable,
			Object returnValue, int matchRuleId) {
		
		// When inactive, both payload handling and the record update are skipped.
		if (state.isActive()){
			processPayload(returnValue);
			
			// The record is updated even when no payload could be decoded.
			TransactionRecord txRecord = TransactionMonitorService4.getInstance().getCurrentTransactionRecord();
			
			if (null != txRecord){
				txRecord.setState(this);
				txRecord.setTimestampAndOrigin(noCorrelationId, null);
			}
			
		}
		
	}
	
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

    @Override
	public String getName() {
		return interceptorName;
	}

	@Override
	public String getDescription() {
		return stringTable[0];
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	/**
	 * reset interceptor state.
	 */
	public static void resetState() {
		// Resets the shared aggregator. Called from the field-read interceptor so the next return
		// value is read as a payload.
		state.reset();
	}

	/**
	 * try to read return object to string and hand it to the transaction monitor
	 * 
	 * @param returnValue
	 */
	private void processPayload(Object returnValue) {
	
		// A null return gives no header and no warning.
		if (null == returnValue){
			return;
		}
		
		try {
			
			String payload = null;
			
			if (returnValue instanceof ByteBuffer){
				
				ByteBuffer byteBuffer = (ByteBuffer) returnValue;
				payload = decodeBuffer(byteBuffer);
				
			} else if (returnValue instanceof byte[]){
				
				byte[] bytes = (byte[]) returnValue;
				payload = decodeBytes(bytes);
			}
			
			// Any other return type leaves payload null and falls through to the warning.
			if (null != payload){
				TransactionMonitorService4.getInstance().setCorrelationHeader(payload);
				// The aggregator is finished once a header is set, after the ThriftEntryPoint
				// clear below.
				state.finish();
				
				// clear ThriftEntryPoint interceptor state
				ThriftEntryPoint.clearState();
				
				if (!AgentFlags.primaryFlag){
					return;
				}
			}

			// Reached when no payload was decoded, for example a ByteBuffer without an array or an
			// unsupported return type.
			log.warn(stringTable[2]);
			
		} catch (UnsupportedEncodingException e) {
			// Thrown when the charset named in stringTable[3] is not supported.
			log.error(stringTable[1], e);
		}
				
	}
	
	/**
	 * get string from byteBuffer and log.
	 * 
	 * @param byteBuffer ByteBuffer
	 * @return decoded string from byte buffer
	 * @throws UnsupportedEncodingException
	 */
	private String decodeBuffer(final ByteBuffer byteBuffer) throws UnsupportedEncodingException {
		String payload = null;
		
		// Buffers without an accessible array, such as direct ones, are only warned about and give
		// null.
		if (byteBuffer.hasArray()){
			byte[] buffer = byteBuffer.array();
		
			// Only the remaining bytes are decoded; with position 4 and limit 20 that is 16 bytes
			// starting at index 4. The buffer's position is not moved.
			int offset = byteBuffer.position();
			int length = byteBuffer.limit() - byteBuffer.position();
		
			payload = new String(buffer, offset, length, stringTable[3]);
		
			if (log.isDebugEnabled()){
				log.debug(stringTable[7] + length + stringTable[9] + offset + stringTable[8] + stringTable[4] + ThriftBinaryProtocolCorrelationWriter.byteBufferKind + stringTable[6] + payload + "");
            }
		} else {
				log.warn(stringTable[5]);
        }
		
		return payload;
	}
	
	/**
	 * get string from byte array and log.
	 * 
	 * @param bytes byte array
	 * 
	 * @return string from byte array.
	 * @throws UnsupportedEncodingException
	 */
	private String decodeBytes(final byte[] bytes) throws UnsupportedEncodingException {
		// The whole array is decoded with the same charset used for buffers.
		String payload = new String(bytes, stringTable[3]);
	
		if (log.isDebugEnabled()){
			log.debug(stringTable[11] + payload + stringTable[10] + ThriftBinaryProtocolCorrelationWriter.byteArrayKind);
        }

		return payload;
	}

    private static char[] prepareChars(String s) {
        char[] ret = s.toCharArray();
        if (ret.length == 1) {
            ret[0] = (char) (ret[0] ^ 0x55);
        }
        return ret;
    }

    private static String decodeChars(char[] chars) {
        char[] ret = chars;
        for (int n = (chars).length, i = 0; n > i; i++) {
            (ret)[i] = (char) ((ret)[i] ^ (char) (i % 5 == 0 ? 0x4a : i % 5 == 1 ? 0x18 : i % 5 == 2 ? 0x4a : i % 5 == 3 ? 0x3d : 0x55));
        }
        return new String(ret).intern();
    }
}
