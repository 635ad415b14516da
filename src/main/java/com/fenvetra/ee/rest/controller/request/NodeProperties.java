/*
 * Pairs a timestamp with an array of node property name-value pairs in a serialized type, and
 * renders both through toString.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SerializedField;
import com.fenvetra.ee.controller.api.dto.SerializedType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtils;

/**
 * This class wraps name value pairs of node properties.
 * 
 */
@SerializedType
public class NodeProperties implements SingularitySerializable
{
	@NotSerialized
	private static final long serialVersionUID = 1L;

	@SerializedField(2)
	private long timestamp;
	@SerializedField(3)
	private NameValuePair[] nameValuePairs;

	public NodeProperties(long timestamp, NameValuePair[] nameValuePairs)
	{
		this.timestamp = timestamp;
		this.nameValuePairs = nameValuePairs;
	}

	public NodeProperties()
	{
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public NameValuePair[] getNameValuePairs()
	{
		return nameValuePairs;
	}

	/**
	 * Because this setter takes varargs, a call with no arguments stores an empty array, while an
	 * explicit null array stores null.
	 */
	public void setNameValuePairs(NameValuePair... nameValuePairs)
	{
		this.nameValuePairs = nameValuePairs;
	}


	@Override
	public String toString()
	{
		// The pairs are formatted by CollectionUtils.arrayToString after the timestamp, and a
		// closing brace ends the text.
		StringBuilder sb = new StringBuilder();

		sb.append("");
		sb.append("").append(this.timestamp);
		sb.append("").append(CollectionUtils.arrayToString(nameValuePairs));
		sb.append('}');

		return sb.toString();
	}

}
