/*
 * Builds and reads a request whose XML body carries metric data as named elements, each with an
 * attribute map. Outgoing data goes in through storeEntries, storeMetricIdentifiers or storeNames,
 * which call addElement once per item, while single values such as the timestamp go through
 * setAttribute. Incoming data arrives either as an XML string handled by fromXml or as a servlet
 * request streamed through a SAX parser. The getters read back the same element names and
 * attribute keys from the labels table, so writers and readers must use matching indices.
 */
package com.fenvetra.ee.rest.controller.request;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import org.xml.sax.SAXException;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RestElement;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.util.FileCleaner;
import com.fenvetra.ee.util.LoggerAdapter;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MetricsXmlRequest extends BaseRequest
	implements MetricProvider, TimestampSetter
{
	public static String marker = xorDecode(toCharsForDecode(""));

	/**
	 * Element names and attribute keys shared by the writers and readers below: index 6 is the
	 * element each metric is stored under, 30 the element for names only, 9 the name key, 8 the
	 * value key and 22 the timestamp attribute.
	 */
	private static final String[] labels;
	/**
	 * Filled once at class load, with each entry passed through toCharsForDecode and then
	 * xorDecode, which interns the result.
	 */
	static
	{
		labels = new String[32];
		labels[0] = xorDecode(toCharsForDecode(""));
		labels[1] = xorDecode(toCharsForDecode(""));
		labels[2] = xorDecode(toCharsForDecode(""));
		labels[3] = xorDecode(toCharsForDecode(""));
		labels[4] = xorDecode(toCharsForDecode(""));
		labels[5] = xorDecode(toCharsForDecode(""));
		labels[6] = xorDecode(toCharsForDecode(""));
		labels[7] = xorDecode(toCharsForDecode(""));
		labels[8] = xorDecode(toCharsForDecode(""));
		labels[9] = xorDecode(toCharsForDecode(""));
		labels[10] = xorDecode(toCharsForDecode(""));
		labels[11] = xorDecode(toCharsForDecode(""));
		labels[12] = xorDecode(toCharsForDecode(""));
		labels[13] = xorDecode(toCharsForDecode(""));
		labels[14] = xorDecode(toCharsForDecode(""));
		labels[15] = xorDecode(toCharsForDecode(""));
		labels[16] = xorDecode(toCharsForDecode(""));
		labels[17] = xorDecode(toCharsForDecode(""));
		labels[18] = xorDecode(toCharsForDecode(""));
		labels[19] = xorDecode(toCharsForDecode(""));
		labels[20] = xorDecode(toCharsForDecode(""));
		labels[21] = xorDecode(toCharsForDecode(""));
		labels[22] = xorDecode(toCharsForDecode(""));
		labels[23] = xorDecode(toCharsForDecode(""));
		labels[24] = xorDecode(toCharsForDecode(""));
		labels[25] = xorDecode(toCharsForDecode(""));
		labels[26] = xorDecode(toCharsForDecode(""));
		labels[27] = xorDecode(toCharsForDecode(""));
		labels[28] = xorDecode(toCharsForDecode(""));
		labels[29] = xorDecode(toCharsForDecode(""));
		labels[30] = xorDecode(toCharsForDecode(""));
		labels[31] = xorDecode(toCharsForDecode(""));
	}

	public MetricsXmlRequest(AgentLogger logger)
	{
		super(logger);
	}

	public MetricsXmlRequest(AgentLogger logger, String hostName, int port, String url)
	{
		super(hostName, port, url, logger);
		// Appends marker after whatever body the base constructor has already set.
		this.body += "" + marker;
	}

	public MetricsXmlRequest(String val, AgentLogger logger)
			throws ControllerException
	{
		super(logger);
		try
		{
			// fromXml fills this request from the parsed document. Each kind of parse failure is
			// logged together with the full input text and wrapped in ControllerException, so
			// callers only ever see that one type.
			fromXml(XmlUtil.parse(val));
		}
		catch (SAXException e)
		{
			logger.error(labels[20] + val + "\n", e);
			throw new ControllerException(e);
		}
		catch (IOException e)
		{
			logger.error(labels[21] + val + "\n", e);
			throw new ControllerException(e);
		}
		catch (ParserConfigurationException e)
		{
			logger.error(labels[19] + val + "\n", e);
			throw new ControllerException(e);
		}
		// The name and value keys are set only after a successful parse.
		setNameValueKeys(labels[9], labels[8]);
	}

	public MetricsXmlRequest(HttpServletRequest request, AgentLogger logger)
			throws RestException
	{
		super(request, logger);
	}

	/**
	 * Stored as text; getTimestamp parses it back to a long.
	 */
	public void setTimestamp(String val)
	{
		setAttribute(labels[22], val);
	}

	@Override
	protected void parseRequest(HttpServletRequest r)
			throws RestException
	{
		// Multipart uploads are refused before the input stream is touched.
		if (ServletFileUpload.isMultipartContent(r))
		throw new RestException(labels[0]);
		InputStream is = null;
		String ip;
		try
		{
			// The remote address is captured first so that the parse failures below can be logged
			// with it.
			ip = r.getRemoteAddr();
			// With debug logging on, the whole body is read so it can be logged. The parser then
			// gets an in-memory copy, because readFully has already consumed the servlet stream.
			if (logger.isDebugEnabled())
			{
				is = r.getInputStream();
				byte[] body = FileCleaner.readFully(is);
				logger.debug(labels[3] + r.getRequestURI() + labels[1] + new String(body));

				is = new ByteArrayInputStream(body);
			}
			else
			{
				is = r.getInputStream();
			}
		}
		catch (IOException e1)
		{
			logger.warn(labels[5], e1);
			throw new RestException(e1);
		}

		SAXParser parser = null;
		try
		{
			parser = XmlUtil.newSaxParser();
			// parse returns nothing, so its results reach this request only through the handler,
			// which is given this.
			parser.parse(is, new XmlElementHandler(this));
		}
		catch (SAXException e)
		{
			logger.warn(labels[4] + ip, e);
			throw new RestException(e);
		}
		catch (IOException e)
		{
			logger.warn(labels[2] + ip, e);
			throw new RestException(e);
		}
		catch (Exception e)
		{
			logger.warn(labels[2] + ip, e);
			throw new RestException(e);
		}
		finally
		{
			// The null check covers the case where newSaxParser itself threw before a parser
			// existed.
			if (parser != null)
			parser.reset();
		}
	}

	/**
	 * Returns 0 when no timestamp attribute is present; text that is not a number makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public long getTimestamp()
	{
		if (getAttribute(labels[22]) == null)
			return 0L;

		return Long.parseLong(getAttribute(labels[22]));
	}

	public void addMetrics(List<RawMetricIdentifier> ids, AgentType agentType)
	{
		// The agent type is stored by its enum name before one element is appended per identifier.
		setAttribute(labels[7], agentType.name());
		storeMetricIdentifiers(ids);
	}

	/**
	 * Rebuilds identifiers from every labels[6] element. The time rollup, cluster rollup and hole
	 * attributes must hold exact enum constant names, since valueOf throws on null or unknown
	 * text.
	 */
	public List<RawMetricIdentifier> getMetricIdentifiers()
	{
		List listToReturn = new ArrayList();
		for (RestElement e : getElements())
			if (e.getName().equals(labels[6]))
			{
				Map m = e.getAttributes();
				RawMetricIdentifier id = new RawMetricIdentifier();
				id.setName((String)m.get(labels[9]));
				id.setTimeRollupType(MetricTimeRollupType.valueOf((String)m.get(labels[25])));
				// A name ending in labels[29] is forced to AVERAGE time rollup, whatever type was
				// stored.
				if (id.getName().endsWith(labels[29])) {
					id.setTimeRollupType(MetricTimeRollupType.AVERAGE);
				}
				id.setClusterRollupType(MetricClusterRollupType.valueOf((String)m.get(labels[24])));
				id.setHoleType(MetricHoleHandlingType.valueOf((String)m.get(labels[26])));
				// The alert config id is optional and stays unset when the attribute is absent.
				String alertConfigId = (String)m.get(labels[27]);
				if (alertConfigId != null) {
					id.setLiteAlertConfigId(alertConfigId);
				}
				listToReturn.add(id);
			}

		return listToReturn;
	}

	/**
	 * Writes one labels[6] element per identifier, using the same keys that getMetricIdentifiers
	 * reads.
	 */
	public void storeMetricIdentifiers(List<RawMetricIdentifier> metrics)
	{

		Iterator iterator = metrics.iterator();
		RawMetricIdentifier ident;
		while (iterator.hasNext())
		{
			ident = (RawMetricIdentifier)iterator.next();

			Map m2 = new HashMap();
			m2.put(labels[9], ident.getName());
			m2.put(labels[25], ident.getTimeRollupType().toString());
			m2.put(labels[24], ident.getClusterRollupType().toString());

			// A null hole type is replaced with REGULAR_COUNTER on the caller's own object, so the
			// passed list is changed as a side effect.
			if (ident.getHoleType() == null) {
				ident.setHoleType(MetricHoleHandlingType.REGULAR_COUNTER);
			}

			m2.put(labels[26], ident.getHoleType().toString());
			if (ident.getLiteAlertConfigId() != null) {
				m2.put(labels[27], ident.getLiteAlertConfigId());
			}

			addElement(labels[6], m2);
		}
	}

	/**
	 * Each map entry becomes one labels[6] element holding only a name and a value, with no rollup
	 * attributes, so such elements cannot be read back through getMetricIdentifiers.
	 */
	public void storeEntries(Map<String, String> metricNameValueMap)
	{
		for (Map.Entry e : metricNameValueMap.entrySet())
		{
			Map m2 = new HashMap(2);
			m2.put(labels[9], e.getKey());
			m2.put(labels[8], e.getValue());
			addElement(labels[6], m2);
		}
	}

	@Override
	public String toString()
	{
		return getElements().toString();
	}

	public Map<String, String> getHeaders()
	{
		return getElementMap(labels[6], RESTArgumentType.STRING);
	}

	public int getCount()
	{
		// 0 is passed to parseInt as the fallback.
		return StringUtils.parseInt(getAttribute(labels[23]), 0);
	}

	public String getName()
	{
		return getAttribute(labels[31]);
	}

	public boolean isActive()
	{
		// A missing attribute counts as inactive, and any text other than "true" (in any case)
		// also gives false.
		String v = getAttribute(labels[28]);
		return (v != null) && (Boolean.parseBoolean(v));
	}

	public void setRawValue(String rawValue) {
		this.rawValue = rawValue;
	}

	/**
	 * Round-trip check: stores three entries and a timestamp, renders pretty-printed XML, prints
	 * it, parses that XML through the string constructor and prints the headers read back.
	 */
	public static void main(String[] args) throws Exception
	{
		MetricsXmlRequest request = new MetricsXmlRequest(new LoggerAdapter(Logger.getAnonymousLogger()));
		Map m = new HashMap();
		m.put(labels[15], labels[14]);
		m.put(labels[13], labels[17]);
		m.put(labels[10], labels[12]);
		request.storeEntries(m);

		request.setTimestamp(labels[18]);
		request.setPrettyPrint(true);

		String xmlString = request.toXml();

		System.out.println(labels[16] + request + " " + xmlString);

		MetricsXmlRequest parsedRequest = new MetricsXmlRequest(xmlString, new LoggerAdapter(Logger.getAnonymousLogger()));

		System.out.println(labels[11] + parsedRequest.getHeaders());
	}

	/**
	 * Adds one name-only labels[30] element per name; getMetricNames returns them as the key set
	 * of getElementMap.
	 */
	public void storeNames(Set<String> names)
	{
		for (Iterator iterator = names.iterator(); iterator.hasNext(); )
		{
			String name = (String)iterator.next();
			Map m2 = new HashMap(2);
			m2.put(labels[9], name);
			addElement(labels[30], m2);
		}
	}

	public Set<String> getMetricNames()
	{
		return getElementMap(labels[30], RESTArgumentType.STRING).keySet();
	}

	public MetricBatch execute()
	{
		return super.getMetricBatch();
	}
	
	/**
	 * XORs each character with a mask chosen by its index modulo 5, cycling through five fixed
	 * masks. For example, index 7 gives 7 % 5 = 2 and mask 0x68. The array is changed in place.
	 */
	private static String xorDecode(char[] chars)
	{
		int xorMask;

		// deobfuscate
		for (int i = 0, len = chars.length; i < len; i++)
		{
			switch (i % 5)
			{
			case 0:
				xorMask = 0x08;
				break;
			case 1:
				xorMask = 0x75;
				break;
			case 2:
				xorMask = 0x68;
				break;
			case 3:
				xorMask = 0x13;
				break;
			default:
				xorMask = 0x0C;
				break;
			}

			// perform a XOR decoding per char
			chars[i] = (char) (chars[i] ^ xorMask);
		}

		return new String(chars).intern();
	}
	
	/**
	 * Copies the string into a fresh array, so xorDecode's in-place changes never reach the source
	 * String. Empty inputs and inputs of two or more characters pass through unchanged.
	 */
	private static char[] toCharsForDecode(String val) 
	{
		char[] chars = val.toCharArray();
		// strings shorter than two chars get an extra XOR with 0x0C on the first char
		if(chars.length == 1) {
			// Together with xorDecode's index-0 mask of 0x08, a single character ends up XORed
			// with 0x0C ^ 0x08 = 0x04.
			chars[0] = (char) (chars[0] ^ 0x0C);
		}
		return chars;
	}
}
