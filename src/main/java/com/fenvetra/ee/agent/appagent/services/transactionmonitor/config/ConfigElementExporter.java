/*
 * Persists a configuration XML element either to the agent's in-memory config store or to the file
 * at filePath, and in every non-throwing path returns the same element to the caller. In in-memory
 * mode the element is serialized and stored, then the method returns early unless
 * AgentFlags.stateDd is set; with stateDd set it also goes on to write the file. Before writing,
 * the file path creates missing parent folders through DirectoryCreator, which reads this class's
 * package-visible filePath and logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Element;
import com.fenvetra.matchrule.KeyProvider;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfigStore;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.XmlWriteException;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;

public class ConfigElementExporter
  implements KeyProvider
{
  private static final String[] stringTable;
  /**
   * Package-visible and non-final so DirectoryCreator can log through it; it is set once, by the
   * static initializer below.
   */
  static Logger logger;
  /**
   * DirectoryCreator reads this directly and resolves the parent folder from it before any write.
   */
  String filePath;

  public ConfigElementExporter(String filePath)
  {
    this.filePath = filePath;
  }

  public Element exportElement(Element element)
    throws XmlWriteException, IOException
  {
    try
    {
      // When the kernel keeps configuration in memory, the XML is handed over instead of written to disk
      if (AgentKernel.getInstance().isConfigStoredInMemory()) 
      {
    	String stringElem = ElementUtil.toXmlString(element);
    	XmlConfigStore.store(stringElem);
    	
    	// With stateDd set, the element reaches both the in-memory store and the file.
    	if(!AgentFlags.stateDd) { 
    		return element;
    	} 
      }
      logger.info(stringTable[1] + this.filePath);
      // Parent folders must exist before ElementUtil.writeToFile runs, so this step comes first.
      DirectoryCreator.createParentDirectories(this);
      ElementUtil.writeToFile(element, this.filePath);
      return element;
    } catch (XmlWriteException e) {
      // Only XmlWriteException is caught here: it is logged as a warning and the unchanged element
      // is returned, while an IOException from the write still reaches the caller.
      logger.warn(stringTable[0], e);
    }return element;
  }

  // XOR-decodes the message table and the logger name
  static
  {
    // Two message entries: index 1 prefixes the path in the info line and index 0 is the warning
    // text.
    String[] strings = new String[2];

    char[] chars = "".toCharArray();
    // A one-character entry is first XORed with 0x24. Then each character is XORed with a key
    // chosen by its position modulo 5, so position 6 uses the case 1 key, 0x46.
    if (chars.length == 1) chars[0] ^= 0x24;
    for (int i = 0; i < chars.length; i++) {
       switch (i % 5) {
	   case 0:
		chars[i] = (char) (chars[i] ^ 0x3F);
		break;
	   case 1:
		chars[i] = (char) (chars[i] ^ 0x46);
		break;
	   case 2:
		chars[i] = (char) (chars[i] ^ 0x2A);
		break;
	   case 3:
		chars[i] = (char) (chars[i] ^ 0x7);
		break;
	   default:
		chars[i] = (char) (chars[i] ^ 0x24);
	  }
     }
    String s2 = new String(chars).intern();
    strings[0] = s2;

    char[] chars1 = "".toCharArray();
    if (chars1.length == 1) chars1[0] ^= 0x24;
    for (int i1 = 0; i1 < chars1.length; i1++) {
       switch (i1 % 5) {
	   case 0:
		chars1[i1] = (char) (chars1[i1] ^ 0x3F);
		break;
	   case 1:
		chars1[i1] = (char) (chars1[i1] ^ 0x46);
		break;
	   case 2:
		chars1[i1] = (char) (chars1[i1] ^ 0x2A);
		break;
	   case 3:
		chars1[i1] = (char) (chars1[i1] ^ 0x7);
		break;
	   default:
		chars1[i1] = (char) (chars1[i1] ^ 0x24);
	  }
     }
    String s4 = new String(chars1).intern();
    strings[1] = s4;
    stringTable = strings;

    char[] loggerChars = "".toCharArray();
    if (loggerChars.length == 1) loggerChars[0] ^= 0x24;
    for (int i2 = 0; i2 < loggerChars.length; i2++) {
       switch (i2 % 5) {
	   case 0:
		loggerChars[i2] = (char) (loggerChars[i2] ^ 0x3F);
		break;
	   case 1:
		loggerChars[i2] = (char) (loggerChars[i2] ^ 0x46);
		break;
	   case 2:
		loggerChars[i2] = (char) (loggerChars[i2] ^ 0x2A);
		break;
	   case 3:
		loggerChars[i2] = (char) (loggerChars[i2] ^ 0x7);
		break;
	   default:
		loggerChars[i2] = (char) (loggerChars[i2] ^ 0x24);
	  }
     }
    // The logger name goes through the same five-key XOR and is resolved after the table is
    // assigned.
    logger = Logger.getLogger(new String(loggerChars).intern());
  }
}
