/*
 * Turns the XML element of a transaction match-point configuration into a
 * TransactionMatchPointConfig that holds an enabled flag, the auto-discovery settings and the set
 * of custom match points. parse is the entry point: it reads the enabled attribute, then calls
 * parseDiscoveryConfig for the naming scheme, exclude rules, discovery resolution and naming
 * properties, and then parseCustomMatchPoints. Each rule element is found by the tag name the
 * MonitorLogger reports and is built by that same object, and naming schemes come from the
 * ConfigSource, so both collaborators must be supplied before parsing. All element names,
 * attribute names and log texts are entries of the decoded string table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Element;
import com.fenvetra.matchrule.KeyProvider;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.DiscoveryResolutionParser;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatchPointConfigParser
  implements KeyProvider
{
  /**
   * Twenty-two entries, filled by the static initializer and looked up by fixed index in every
   * method.
   */
  private static final String[] stringTable;
  private static final Logger logger;
  /**
   * May be null; parse then returns a disabled config without using the other fields.
   */
  private Element configElement;
  /**
   * Supplies the child tag name for rule elements and also turns such an element into an
   * IMatchPointRule.
   */
  private MonitorLogger ruleFactory;
  /**
   * Resolves a naming-scheme type string into the AgentConfig that is handed to the discovery
   * config.
   */
  private ConfigSource namingSchemeFactory;

  public MatchPointConfigParser(Element xmlElement, MonitorLogger ruleFactory, ConfigSource namingSchemeFactory)
  {
    this.configElement = xmlElement;
    this.ruleFactory = ruleFactory;
    this.namingSchemeFactory = namingSchemeFactory;
  }
  public TransactionMatchPointConfig parse() {
    // For a null element, debug entry 10 is logged and the result is disabled, with no discovery
    // config and no custom points.
    if (this.configElement == null) {
      logger.debug(stringTable[10]);
      return new TransactionMatchPointConfig(false, null, null);
    }
    // The guard avoids serializing the whole element to a string when trace logging is off.
    if (logger.isTraceEnabled()) {
      logger.trace(stringTable[9] + ElementUtil.toXmlString(this.configElement));
    }
    // Boolean.parseBoolean yields true only for a case-insensitive "true", so a missing enabled
    // attribute reads as false.
    boolean enabled = Boolean.parseBoolean((String)XmlUtil.getAttributes(this.configElement).get(stringTable[8]));
    // Discovery settings are parsed before custom match points; both read the same configElement.
    MatchPointDiscoveryConfig discoveryConfig = parseDiscoveryConfig(this.configElement);
    return new TransactionMatchPointConfig(enabled, discoveryConfig, 
      parseCustomMatchPoints());
  }

  /**
   * Returns null when the custom child is absent but an empty set when it is present with no
   * entries, so callers see the two cases differently.
   */
  private Set<CustomMatchPointDefinition> parseCustomMatchPoints() {
    Element customMPElement = XmlUtil.getChildElement(this.configElement, stringTable[13]);

    if (customMPElement != null)
    {
      return parseCustomMatchPointSet(customMPElement);
    }
    return null;
  }

  private MatchPointDiscoveryConfig parseDiscoveryConfig(Element configElement) {
    logger.trace(stringTable[20]);
    Element autoDiscoveryElement = XmlUtil.getChildElement(configElement, stringTable[21]);

    // With no auto-discovery child, the result is a disabled discovery config with no naming
    // scheme and no exclude rules that still carries this class's logger.
    if (autoDiscoveryElement == null) {
      logger.debug(stringTable[19]);
      return new AgentMatchPointDiscoveryConfig(false, null, null, logger);
    }
    // The same enabled attribute name (entry 8) is read here, but on the discovery child rather
    // than the root.
    boolean enabled = Boolean.parseBoolean((String)XmlUtil.getAttributes(autoDiscoveryElement).get(stringTable[8]));
    Element namingSchemeEl = XmlUtil.getChildElement(autoDiscoveryElement, stringTable[14]);

    // These are the attributes of the naming-scheme child; its type attribute (entry 18) selects
    // the scheme.
    Map namingSchemeAtts = XmlUtil.getAttributes(namingSchemeEl);
    String namingSchemeType = (String)namingSchemeAtts.get(stringTable[18]);
    logger.trace(stringTable[16] + namingSchemeType);
    // The factory receives the type string exactly as it was read from the attribute map.
    AgentConfig namingScheme = this.namingSchemeFactory.getNamingScheme(namingSchemeType);

    // Unlike custom match points, exclude rules have no per-element catch, so an exception from
    // one rule ends the whole parse.
    MatchPointDiscoveryConfig result = new AgentMatchPointDiscoveryConfig(enabled, namingScheme, 
      parseExcludeRules(autoDiscoveryElement), logger);

    // A separate DiscoveryNamingConfig records the scheme type and, further down, the same naming
    // properties as name-value pairs.
    DiscoveryNamingConfig namingConfig = new DiscoveryNamingConfig();
    namingConfig.setNamingSchemeType(namingSchemeType);
    result.setNamingConfig(namingConfig);

    // DOM getAttribute returns an empty string for an absent attribute, so a resolution is set
    // only when the attribute has text.
    String discoveryResStr = autoDiscoveryElement.getAttribute(stringTable[15]);

    if ((discoveryResStr != null) && (!"".equals(discoveryResStr))) {
      result.setDiscoveryResolution(DiscoveryResolutionParser.parse(discoveryResStr));
    }
    // Properties are read from children of the naming-scheme element named by entry 17. The same
    // map goes to the result, and in converted form to the naming config.
    Map namingSchemeProperties = XmlUtil.getPropertyMap(namingSchemeEl, stringTable[17]);

    result.setNamingSchemeProperties(namingSchemeProperties);
    namingConfig.setProperties(NameValuePair.convertMap(namingSchemeProperties));
    return result;
  }

  private Set<CustomMatchPointDefinition> parseCustomMatchPointSet(Element xmlElement)
  {
    // stateDd is read once; when it is set, the loop stops after the first element.
    boolean stateDd = AgentFlags.stateDd;
    List customMPList = XmlUtil.getChildElements(xmlElement, stringTable[12]);
    Set customMPSet = new HashSet();

    for (Iterator it = customMPList.iterator(); it.hasNext(); ) { Element customMPElement = (Element)it.next();
      // Each element is parsed on its own. Any Throwable, errors included, is logged with entry
      // 11, and that element is skipped while the rest continue.
      try {
        CustomMatchPointDefinition customMP = parseCustomMatchPoint(customMPElement);
        // The HashSet drops an element that is equal to one already added.
        customMPSet.add(customMP);
      } catch (Throwable t) {
        logger.warn(stringTable[11], t);
      }
      if (stateDd) break;
    }
    return customMPSet;
  }

  private CustomMatchPointDefinition parseCustomMatchPoint(Element xmlElement)
  {
    Map atts = XmlUtil.getAttributes(xmlElement);

    // Entry 2 supplies the name attribute and entry 3 the attribute holding the numeric id.
    String name = (String)atts.get(stringTable[2]);
    String capStr = (String)atts.get(stringTable[3]);
    // 0 is passed as the default value to StringUtils.parseLong.
    long id = StringUtils.parseLong(capStr, 0);

    // The rule child is found by the tag name the rule factory reports, and whatever this lookup
    // returns is handed to the same factory.
    Element ruleEl = XmlUtil.getChildElement(xmlElement, this.ruleFactory.getRuleElementName());

    if (logger.isTraceEnabled()) {
      logger.trace(stringTable[1] + ElementUtil.toXmlString(ruleEl));
    }

    IMatchPointRule rule = parseRule(ruleEl);

    if (logger.isTraceEnabled()) {
      logger.trace(stringTable[0] + rule);
    }
    // The id is set after construction because the constructor takes only the name and the rule.
    CustomMatchPointDefinition mp = new CustomMatchPointDefinition(name, rule);
    mp.setId(id);
    return mp;
  }

  private ExcludeRule[] parseExcludeRules(Element autoDiscoveryElement)
  {
    boolean stateDd = AgentFlags.stateDd;
    // Entry 7 names the exclude container and entry 5 each rule element inside it.
    Element excludeElement = XmlUtil.getChildElement(autoDiscoveryElement, stringTable[7]);

    // A missing exclude container yields an empty array, never null, so callers can iterate
    // without a check.
    if (excludeElement == null) {
      return new ExcludeRule[0];
    }
    List ruleElements = XmlUtil.getChildElements(excludeElement, stringTable[5]);
    int i = 0;

    // The array is sized to the element count. For three rule elements with stateDd false, i goes
    // 0, 1, 2 and all three slots fill; with stateDd set, only slot 0 is filled and the remaining
    // slots stay null.
    ExcludeRule[] result = new ExcludeRule[ruleElements.size()];
    for (Iterator it = ruleElements.iterator(); it.hasNext(); ) { Element ruleElement = (Element)it.next();
      Element condEl = XmlUtil.getChildElement(ruleElement, this.ruleFactory.getRuleElementName());

      // Debug level, not trace as in the custom match point path, controls these condition and
      // rule log lines.
      if (logger.isDebugEnabled()) {
        logger.debug(stringTable[4] + ElementUtil.toXmlString(condEl));
      }
      IMatchPointRule rule = parseRule(condEl);

      if (logger.isDebugEnabled()) {
        logger.debug(stringTable[6] + rule);
      }
      // Each exclude rule is built with null as its first argument and the parsed rule as its
      // second.
      result[(i++)] = new ExcludeRule(null, rule);
      if (stateDd) break;
    }
    return result;
  }
  /**
   * This is the single place where rules are built, so exclude rules and custom match points share
   * the factory's parsing.
   */
  private IMatchPointRule parseRule(Element ruleElement) {
    return this.ruleFactory.createRule(ruleElement);
  }

  // XOR-decodes the message table and the logger name
  static
  {
    // Every entry is built the same way and stored at a fixed index; the methods above read
    // entries only by index.
    String[] strings = new String[22];

    char[] chars = "".toCharArray();
    // A one-character entry is first XORed with 0x1D. Then each character is XORed with the key
    // for its position modulo 5: position 0 gets 0x12, position 4 gets 0x1D, and position 5 wraps
    // back to 0x12. A one-character entry therefore carries both 0x1D and 0x12 on its only
    // character.
    if (chars.length == 1) chars[0] ^= 0x1D;
    for (int i = 0; i < chars.length; i++) {
       switch (i % 5) {
	   case 0:
		chars[i] = (char) (chars[i] ^ 0x12);
		break;
	   case 1:
		chars[i] = (char) (chars[i] ^ 0xB);
		break;
	   case 2:
		chars[i] = (char) (chars[i] ^ 0x7F);
		break;
	   case 3:
		chars[i] = (char) (chars[i] ^ 0x2D);
		break;
	   default:
		chars[i] = (char) (chars[i] ^ 0x1D);
	  }
     }
    // intern returns the pooled canonical instance of the decoded text.
    String s = new String(chars).intern();
    // Entry 0 prefixes the parsed custom rule in a trace line, and entry 1 prefixes the rule
    // element's XML.
    strings[0] = s;

    char[] chars1 = "".toCharArray();
    if (chars1.length == 1) chars1[0] ^= 0x1D;
    for (int i1 = 0; i1 < chars1.length; i1++) {
       switch (i1 % 5) {
	   case 0:
		chars1[i1] = (char) (chars1[i1] ^ 0x12);
		break;
	   case 1:
		chars1[i1] = (char) (chars1[i1] ^ 0xB);
		break;
	   case 2:
		chars1[i1] = (char) (chars1[i1] ^ 0x7F);
		break;
	   case 3:
		chars1[i1] = (char) (chars1[i1] ^ 0x2D);
		break;
	   default:
		chars1[i1] = (char) (chars1[i1] ^ 0x1D);
	  }
     }
    String s2 = new String(chars1).intern();
    strings[1] = s2;

    char[] chars2 = "".toCharArray();
    if (chars2.length == 1) chars2[0] ^= 0x1D;
    for (int i2 = 0; i2 < chars2.length; i2++) {
       switch (i2 % 5) {
	   case 0:
		chars2[i2] = (char) (chars2[i2] ^ 0x12);
		break;
	   case 1:
		chars2[i2] = (char) (chars2[i2] ^ 0xB);
		break;
	   case 2:
		chars2[i2] = (char) (chars2[i2] ^ 0x7F);
		break;
	   case 3:
		chars2[i2] = (char) (chars2[i2] ^ 0x2D);
		break;
	   default:
		chars2[i2] = (char) (chars2[i2] ^ 0x1D);
	  }
     }
    String s4 = new String(chars2).intern();
    // Entries 2 and 3 are the attribute names for a custom match point's name and id.
    strings[2] = s4;

    char[] chars3 = "".toCharArray();
    if (chars3.length == 1) chars3[0] ^= 0x1D;
    for (int i3 = 0; i3 < chars3.length; i3++) {
       switch (i3 % 5) {
	   case 0:
		chars3[i3] = (char) (chars3[i3] ^ 0x12);
		break;
	   case 1:
		chars3[i3] = (char) (chars3[i3] ^ 0xB);
		break;
	   case 2:
		chars3[i3] = (char) (chars3[i3] ^ 0x7F);
		break;
	   case 3:
		chars3[i3] = (char) (chars3[i3] ^ 0x2D);
		break;
	   default:
		chars3[i3] = (char) (chars3[i3] ^ 0x1D);
	  }
     }
    String s6 = new String(chars3).intern();
    strings[3] = s6;

    char[] chars4 = "".toCharArray();
    if (chars4.length == 1) chars4[0] ^= 0x1D;
    for (int i4 = 0; i4 < chars4.length; i4++) {
       switch (i4 % 5) {
	   case 0:
		chars4[i4] = (char) (chars4[i4] ^ 0x12);
		break;
	   case 1:
		chars4[i4] = (char) (chars4[i4] ^ 0xB);
		break;
	   case 2:
		chars4[i4] = (char) (chars4[i4] ^ 0x7F);
		break;
	   case 3:
		chars4[i4] = (char) (chars4[i4] ^ 0x2D);
		break;
	   default:
		chars4[i4] = (char) (chars4[i4] ^ 0x1D);
	  }
     }
    String s8 = new String(chars4).intern();
    // Entry 4 prefixes the exclude condition's XML, and entry 6 prefixes the parsed exclude rule.
    strings[4] = s8;

    char[] chars5 = "".toCharArray();
    if (chars5.length == 1) chars5[0] ^= 0x1D;
    for (int i5 = 0; i5 < chars5.length; i5++) {
       switch (i5 % 5) {
	   case 0:
		chars5[i5] = (char) (chars5[i5] ^ 0x12);
		break;
	   case 1:
		chars5[i5] = (char) (chars5[i5] ^ 0xB);
		break;
	   case 2:
		chars5[i5] = (char) (chars5[i5] ^ 0x7F);
		break;
	   case 3:
		chars5[i5] = (char) (chars5[i5] ^ 0x2D);
		break;
	   default:
		chars5[i5] = (char) (chars5[i5] ^ 0x1D);
	  }
     }
    String s10 = new String(chars5).intern();
    strings[5] = s10;

    char[] chars6 = "".toCharArray();
    if (chars6.length == 1) chars6[0] ^= 0x1D;
    for (int i6 = 0; i6 < chars6.length; i6++) {
       switch (i6 % 5) {
	   case 0:
		chars6[i6] = (char) (chars6[i6] ^ 0x12);
		break;
	   case 1:
		chars6[i6] = (char) (chars6[i6] ^ 0xB);
		break;
	   case 2:
		chars6[i6] = (char) (chars6[i6] ^ 0x7F);
		break;
	   case 3:
		chars6[i6] = (char) (chars6[i6] ^ 0x2D);
		break;
	   default:
		chars6[i6] = (char) (chars6[i6] ^ 0x1D);
	  }
     }
    String s12 = new String(chars6).intern();
    strings[6] = s12;

    char[] chars7 = "".toCharArray();
    if (chars7.length == 1) chars7[0] ^= 0x1D;
    for (int i7 = 0; i7 < chars7.length; i7++) {
       switch (i7 % 5) {
	   case 0:
		chars7[i7] = (char) (chars7[i7] ^ 0x12);
		break;
	   case 1:
		chars7[i7] = (char) (chars7[i7] ^ 0xB);
		break;
	   case 2:
		chars7[i7] = (char) (chars7[i7] ^ 0x7F);
		break;
	   case 3:
		chars7[i7] = (char) (chars7[i7] ^ 0x2D);
		break;
	   default:
		chars7[i7] = (char) (chars7[i7] ^ 0x1D);
	  }
     }
    String s14 = new String(chars7).intern();
    strings[7] = s14;

    char[] chars8 = "".toCharArray();
    if (chars8.length == 1) chars8[0] ^= 0x1D;
    for (int i8 = 0; i8 < chars8.length; i8++) {
       switch (i8 % 5) {
	   case 0:
		chars8[i8] = (char) (chars8[i8] ^ 0x12);
		break;
	   case 1:
		chars8[i8] = (char) (chars8[i8] ^ 0xB);
		break;
	   case 2:
		chars8[i8] = (char) (chars8[i8] ^ 0x7F);
		break;
	   case 3:
		chars8[i8] = (char) (chars8[i8] ^ 0x2D);
		break;
	   default:
		chars8[i8] = (char) (chars8[i8] ^ 0x1D);
	  }
     }
    String s16 = new String(chars8).intern();
    // Entry 8 is the enabled attribute name, shared by the root element and the auto-discovery
    // element.
    strings[8] = s16;

    char[] chars9 = "".toCharArray();
    if (chars9.length == 1) chars9[0] ^= 0x1D;
    for (int i9 = 0; i9 < chars9.length; i9++) {
       switch (i9 % 5) {
	   case 0:
		chars9[i9] = (char) (chars9[i9] ^ 0x12);
		break;
	   case 1:
		chars9[i9] = (char) (chars9[i9] ^ 0xB);
		break;
	   case 2:
		chars9[i9] = (char) (chars9[i9] ^ 0x7F);
		break;
	   case 3:
		chars9[i9] = (char) (chars9[i9] ^ 0x2D);
		break;
	   default:
		chars9[i9] = (char) (chars9[i9] ^ 0x1D);
	  }
     }
    String s18 = new String(chars9).intern();
    // Entry 9 is the trace prefix for the whole element, and entry 10 is the debug text for a null
    // element.
    strings[9] = s18;

    char[] chars10 = "".toCharArray();
    if (chars10.length == 1) chars10[0] ^= 0x1D;
    for (int i10 = 0; i10 < chars10.length; i10++) {
       switch (i10 % 5) {
	   case 0:
		chars10[i10] = (char) (chars10[i10] ^ 0x12);
		break;
	   case 1:
		chars10[i10] = (char) (chars10[i10] ^ 0xB);
		break;
	   case 2:
		chars10[i10] = (char) (chars10[i10] ^ 0x7F);
		break;
	   case 3:
		chars10[i10] = (char) (chars10[i10] ^ 0x2D);
		break;
	   default:
		chars10[i10] = (char) (chars10[i10] ^ 0x1D);
	  }
     }
    String s20 = new String(chars10).intern();
    strings[10] = s20;

    char[] chars11 = "".toCharArray();
    if (chars11.length == 1) chars11[0] ^= 0x1D;
    for (int i11 = 0; i11 < chars11.length; i11++) {
       switch (i11 % 5) {
	   case 0:
		chars11[i11] = (char) (chars11[i11] ^ 0x12);
		break;
	   case 1:
		chars11[i11] = (char) (chars11[i11] ^ 0xB);
		break;
	   case 2:
		chars11[i11] = (char) (chars11[i11] ^ 0x7F);
		break;
	   case 3:
		chars11[i11] = (char) (chars11[i11] ^ 0x2D);
		break;
	   default:
		chars11[i11] = (char) (chars11[i11] ^ 0x1D);
	  }
     }
    String s22 = new String(chars11).intern();
    // Entry 11 is the warning logged when one custom match point fails; entries 12 and 13 name the
    // custom point element and its container.
    strings[11] = s22;

    char[] chars12 = "".toCharArray();
    if (chars12.length == 1) chars12[0] ^= 0x1D;
    for (int i12 = 0; i12 < chars12.length; i12++) {
       switch (i12 % 5) {
	   case 0:
		chars12[i12] = (char) (chars12[i12] ^ 0x12);
		break;
	   case 1:
		chars12[i12] = (char) (chars12[i12] ^ 0xB);
		break;
	   case 2:
		chars12[i12] = (char) (chars12[i12] ^ 0x7F);
		break;
	   case 3:
		chars12[i12] = (char) (chars12[i12] ^ 0x2D);
		break;
	   default:
		chars12[i12] = (char) (chars12[i12] ^ 0x1D);
	  }
     }
    String s24 = new String(chars12).intern();
    strings[12] = s24;

    char[] chars13 = "".toCharArray();
    if (chars13.length == 1) chars13[0] ^= 0x1D;
    for (int i13 = 0; i13 < chars13.length; i13++) {
       switch (i13 % 5) {
	   case 0:
		chars13[i13] = (char) (chars13[i13] ^ 0x12);
		break;
	   case 1:
		chars13[i13] = (char) (chars13[i13] ^ 0xB);
		break;
	   case 2:
		chars13[i13] = (char) (chars13[i13] ^ 0x7F);
		break;
	   case 3:
		chars13[i13] = (char) (chars13[i13] ^ 0x2D);
		break;
	   default:
		chars13[i13] = (char) (chars13[i13] ^ 0x1D);
	  }
     }
    String s26 = new String(chars13).intern();
    strings[13] = s26;

    char[] chars14 = "".toCharArray();
    if (chars14.length == 1) chars14[0] ^= 0x1D;
    for (int i14 = 0; i14 < chars14.length; i14++) {
       switch (i14 % 5) {
	   case 0:
		chars14[i14] = (char) (chars14[i14] ^ 0x12);
		break;
	   case 1:
		chars14[i14] = (char) (chars14[i14] ^ 0xB);
		break;
	   case 2:
		chars14[i14] = (char) (chars14[i14] ^ 0x7F);
		break;
	   case 3:
		chars14[i14] = (char) (chars14[i14] ^ 0x2D);
		break;
	   default:
		chars14[i14] = (char) (chars14[i14] ^ 0x1D);
	  }
     }
    String s28 = new String(chars14).intern();
    // Entries 14 through 18 belong to discovery parsing: the naming-scheme child, the resolution
    // attribute, the scheme-type trace prefix, the property element name and the type attribute.
    strings[14] = s28;

    char[] chars15 = "".toCharArray();
    if (chars15.length == 1) chars15[0] ^= 0x1D;
    for (int i15 = 0; i15 < chars15.length; i15++) {
       switch (i15 % 5) {
	   case 0:
		chars15[i15] = (char) (chars15[i15] ^ 0x12);
		break;
	   case 1:
		chars15[i15] = (char) (chars15[i15] ^ 0xB);
		break;
	   case 2:
		chars15[i15] = (char) (chars15[i15] ^ 0x7F);
		break;
	   case 3:
		chars15[i15] = (char) (chars15[i15] ^ 0x2D);
		break;
	   default:
		chars15[i15] = (char) (chars15[i15] ^ 0x1D);
	  }
     }
    String s30 = new String(chars15).intern();
    strings[15] = s30;

    char[] chars16 = "".toCharArray();
    if (chars16.length == 1) chars16[0] ^= 0x1D;
    for (int i16 = 0; i16 < chars16.length; i16++) {
       switch (i16 % 5) {
	   case 0:
		chars16[i16] = (char) (chars16[i16] ^ 0x12);
		break;
	   case 1:
		chars16[i16] = (char) (chars16[i16] ^ 0xB);
		break;
	   case 2:
		chars16[i16] = (char) (chars16[i16] ^ 0x7F);
		break;
	   case 3:
		chars16[i16] = (char) (chars16[i16] ^ 0x2D);
		break;
	   default:
		chars16[i16] = (char) (chars16[i16] ^ 0x1D);
	  }
     }
    String s32 = new String(chars16).intern();
    strings[16] = s32;

    char[] chars17 = "".toCharArray();
    if (chars17.length == 1) chars17[0] ^= 0x1D;
    for (int i17 = 0; i17 < chars17.length; i17++) {
       switch (i17 % 5) {
	   case 0:
		chars17[i17] = (char) (chars17[i17] ^ 0x12);
		break;
	   case 1:
		chars17[i17] = (char) (chars17[i17] ^ 0xB);
		break;
	   case 2:
		chars17[i17] = (char) (chars17[i17] ^ 0x7F);
		break;
	   case 3:
		chars17[i17] = (char) (chars17[i17] ^ 0x2D);
		break;
	   default:
		chars17[i17] = (char) (chars17[i17] ^ 0x1D);
	  }
     }
    String s34 = new String(chars17).intern();
    strings[17] = s34;

    char[] chars18 = "".toCharArray();
    if (chars18.length == 1) chars18[0] ^= 0x1D;
    for (int i18 = 0; i18 < chars18.length; i18++) {
       switch (i18 % 5) {
	   case 0:
		chars18[i18] = (char) (chars18[i18] ^ 0x12);
		break;
	   case 1:
		chars18[i18] = (char) (chars18[i18] ^ 0xB);
		break;
	   case 2:
		chars18[i18] = (char) (chars18[i18] ^ 0x7F);
		break;
	   case 3:
		chars18[i18] = (char) (chars18[i18] ^ 0x2D);
		break;
	   default:
		chars18[i18] = (char) (chars18[i18] ^ 0x1D);
	  }
     }
    String s36 = new String(chars18).intern();
    strings[18] = s36;

    char[] chars19 = "".toCharArray();
    if (chars19.length == 1) chars19[0] ^= 0x1D;
    for (int i19 = 0; i19 < chars19.length; i19++) {
       switch (i19 % 5) {
	   case 0:
		chars19[i19] = (char) (chars19[i19] ^ 0x12);
		break;
	   case 1:
		chars19[i19] = (char) (chars19[i19] ^ 0xB);
		break;
	   case 2:
		chars19[i19] = (char) (chars19[i19] ^ 0x7F);
		break;
	   case 3:
		chars19[i19] = (char) (chars19[i19] ^ 0x2D);
		break;
	   default:
		chars19[i19] = (char) (chars19[i19] ^ 0x1D);
	  }
     }
    String s38 = new String(chars19).intern();
    // Entries 19 to 21 are the debug text for a missing discovery element, the discovery trace
    // text and the auto-discovery child name.
    strings[19] = s38;

    char[] chars20 = "".toCharArray();
    if (chars20.length == 1) chars20[0] ^= 0x1D;
    for (int i20 = 0; i20 < chars20.length; i20++) {
       switch (i20 % 5) {
	   case 0:
		chars20[i20] = (char) (chars20[i20] ^ 0x12);
		break;
	   case 1:
		chars20[i20] = (char) (chars20[i20] ^ 0xB);
		break;
	   case 2:
		chars20[i20] = (char) (chars20[i20] ^ 0x7F);
		break;
	   case 3:
		chars20[i20] = (char) (chars20[i20] ^ 0x2D);
		break;
	   default:
		chars20[i20] = (char) (chars20[i20] ^ 0x1D);
	  }
     }
    String s40 = new String(chars20).intern();
    strings[20] = s40;

    char[] chars21 = "".toCharArray();
    if (chars21.length == 1) chars21[0] ^= 0x1D;
    for (int i21 = 0; i21 < chars21.length; i21++) {
       switch (i21 % 5) {
	   case 0:
		chars21[i21] = (char) (chars21[i21] ^ 0x12);
		break;
	   case 1:
		chars21[i21] = (char) (chars21[i21] ^ 0xB);
		break;
	   case 2:
		chars21[i21] = (char) (chars21[i21] ^ 0x7F);
		break;
	   case 3:
		chars21[i21] = (char) (chars21[i21] ^ 0x2D);
		break;
	   default:
		chars21[i21] = (char) (chars21[i21] ^ 0x1D);
	  }
     }
    String s42 = new String(chars21).intern();
    strings[21] = s42;
    // The final table field is assigned once, after all 22 entries are filled.
    stringTable = strings;

    char[] loggerChars = "".toCharArray();
    // This is the same single-character pre-XOR used for the table entries.
    if (loggerChars.length == 1) loggerChars[0] ^= 0x1D;
    for (int i22 = 0; i22 < loggerChars.length; i22++) {
       switch (i22 % 5) {
	   case 0:
		loggerChars[i22] = (char) (loggerChars[i22] ^ 0x12);
		break;
	   case 1:
		loggerChars[i22] = (char) (loggerChars[i22] ^ 0xB);
		break;
	   case 2:
		loggerChars[i22] = (char) (loggerChars[i22] ^ 0x7F);
		break;
	   case 3:
		loggerChars[i22] = (char) (loggerChars[i22] ^ 0x2D);
		break;
	   default:
		loggerChars[i22] = (char) (loggerChars[i22] ^ 0x1D);
	  }
     }
    // The logger is created last, from a name decoded with the same keys;
    // AgentMatchPointDiscoveryConfig receives this same logger.
    logger = Logger.getLogger(new String(loggerChars).intern());
  }
}
