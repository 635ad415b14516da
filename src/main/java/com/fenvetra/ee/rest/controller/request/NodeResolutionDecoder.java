/*
 * Rebuilds a nested map from compressed serialized bytes. The outer and inner maps are keyed by
 * Long, and the inner values are NodeResolutionInfo arrays. The length and byte fields of
 * MachinesIPPortConfig are wrapped in CompressedData, inflated, and then read back through
 * ObjectStreamReader.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.util.CompressedData;
import com.fenvetra.ee.util.ObjectStreamReader;
import com.fenvetra.ee.util.PayloadDecompressor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.DataFormatException;

public class NodeResolutionDecoder
{
	private static final String errorMessage = "".intern();

	/**
	 * Decompression, stream and class-lookup failures are rethrown as RuntimeException with the
	 * cause attached, and the reader is closed in the finally block either way.
	 */
	public static Map<Long, Map<Long, NodeResolutionInfo[]>> decodeNodeResolution(MachinesIPPortConfig machinesIPPortConfig)
	{
		CompressedData payload = new CompressedData(machinesIPPortConfig.originalLength, machinesIPPortConfig.compressedLength, machinesIPPortConfig.compressedResolutionInfo);
		try
		{
			byte[] inflatedResolutionInfo = PayloadDecompressor.decompress(payload);
			ByteArrayInputStream in = new ByteArrayInputStream(inflatedResolutionInfo);
			ObjectStreamReader reader = new ObjectStreamReader(in);
			try
			{
				// This generic cast is unchecked, so wrong key or value types only surface later
				// when entries are used.
				Map<Long, Map<Long, NodeResolutionInfo[]>> resolutionInfo = (Map<Long, Map<Long, NodeResolutionInfo[]>>) reader.readObject();
				return resolutionInfo;
			}
			finally
			{
				reader.close();
			}
		}
		catch (DataFormatException e)
		{
			throw new RuntimeException(errorMessage, e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(errorMessage, e);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(errorMessage, e);
		}
	}
}
