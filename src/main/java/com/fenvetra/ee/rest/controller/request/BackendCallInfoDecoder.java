/*
 * Rebuilds an array of unresolved backend call records from compressed serialized bytes. The
 * lengths and bytes are wrapped in CompressedData, inflated by PayloadDecompressor, then read back
 * through ObjectStreamReader and cast to the array type.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.util.CompressedData;
import com.fenvetra.ee.util.ObjectStreamReader;
import com.fenvetra.ee.util.PayloadDecompressor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;

class BackendCallInfoDecoder {
	private static final String errorMessage = "".intern();
	
	/**
	 * Passes the original length, compressed length and byte array held by exitCallInfo straight
	 * to decode.
	 */
	static UnresolvedBackendCallInfo[] decodeExitCallInfo(ExitCallInfo exitCallInfo)
	{
		return decode(exitCallInfo.getOriginalLength(), exitCallInfo.getCompressedLength(), exitCallInfo.getCompressedResolutionInfo());
		
	}

	/**
	 * Decompression, stream and class-lookup failures all become a RuntimeException carrying
	 * errorMessage, and the reader is closed in the finally block whether or not the read
	 * succeeds.
	 */
	static UnresolvedBackendCallInfo[] decode(int originalLength, int compressedLength, byte[] compressedInfo)
	{
		CompressedData payload = new CompressedData(originalLength, compressedLength, compressedInfo);
		try
		{
			byte[] inflatedResolutionInfo = PayloadDecompressor.decompress(payload);
			ByteArrayInputStream in = new ByteArrayInputStream(inflatedResolutionInfo);
			ObjectStreamReader reader = new ObjectStreamReader(in);
			try
			{
				// If the stream holds anything other than this array type, the cast throws
				// ClassCastException, which none of the catch blocks below handle.
				UnresolvedBackendCallInfo[] uExitCallInfos = (UnresolvedBackendCallInfo[]) reader.readObject();
				return uExitCallInfos;
			}
			finally
			{
				reader.close();
			}
		}
		catch (DataFormatException e)
		{
			throw new RuntimeException(errorMessage);
		}
		catch (IOException e)
		{
			throw new RuntimeException(errorMessage);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(errorMessage);
		}
	}
}
