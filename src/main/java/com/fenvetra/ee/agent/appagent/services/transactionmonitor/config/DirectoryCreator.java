/*
 * Makes sure the folder that will hold an exporter's target file exists, and logs the outcome
 * through ConfigElementExporter's logger. ConfigElementExporter calls it just before writing the
 * file.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.File;

public class DirectoryCreator
{
  private static final String[] stringTable;

  /**
   * Does nothing when the parent folder already exists. mkdirs creates every missing level; on
   * success the first message is logged and the method returns unless stateDd is set. On failure,
   * or after success with stateDd set, the third message is logged.
   */
  static void createParentDirectories(ConfigElementExporter configElementExporter)
  {
    boolean stateDd = AgentFlags.stateDd;
    // The path must include a parent part, because File.getParentFile returns null for a bare file
    // name.
    File file = new File(configElementExporter.filePath);
    File parentFile = file.getParentFile();
    if (!parentFile.exists()) {
      if (parentFile.mkdirs()) {
        ConfigElementExporter.logger.info(stringTable[0] + parentFile.getAbsolutePath() + stringTable[1]);

        if (!stateDd) return;
      }
      ConfigElementExporter.logger.info(stringTable[2] + parentFile.getAbsolutePath() + "");
    }
  }

  // XOR-decodes the message table
  static
  {
    // Three entries: 0 and 1 wrap the created folder path, and 2 prefixes the path in the other
    // message.
    String[] strings = new String[3];

    char[] chars = "".toCharArray();
    // No single-character pre-XOR is applied here. Keys cycle through five values by position
    // modulo 5, so position 8 uses 0x15.
    for (int i = 0; i < chars.length; i++) {
       switch (i % 5) {
	   case 0:
		chars[i] = (char) (chars[i] ^ 0x1);
		break;
	   case 1:
		chars[i] = (char) (chars[i] ^ 0x58);
		break;
	   case 2:
		chars[i] = (char) (chars[i] ^ 0x43);
		break;
	   case 3:
		chars[i] = (char) (chars[i] ^ 0x15);
		break;
	   default:
		chars[i] = (char) (chars[i] ^ 0x54);
	  }
     }
    String s2 = new String(chars).intern();
    strings[0] = s2;

    char[] chars1 = "".toCharArray();
    for (int i1 = 0; i1 < chars1.length; i1++) {
       switch (i1 % 5) {
	   case 0:
		chars1[i1] = (char) (chars1[i1] ^ 0x1);
		break;
	   case 1:
		chars1[i1] = (char) (chars1[i1] ^ 0x58);
		break;
	   case 2:
		chars1[i1] = (char) (chars1[i1] ^ 0x43);
		break;
	   case 3:
		chars1[i1] = (char) (chars1[i1] ^ 0x15);
		break;
	   default:
		chars1[i1] = (char) (chars1[i1] ^ 0x54);
	  }
     }
    String s4 = new String(chars1).intern();
    strings[1] = s4;

    char[] chars2 = "".toCharArray();
    for (int i2 = 0; i2 < chars2.length; i2++) {
       switch (i2 % 5) {
	   case 0:
		chars2[i2] = (char) (chars2[i2] ^ 0x1);
		break;
	   case 1:
		chars2[i2] = (char) (chars2[i2] ^ 0x58);
		break;
	   case 2:
		chars2[i2] = (char) (chars2[i2] ^ 0x43);
		break;
	   case 3:
		chars2[i2] = (char) (chars2[i2] ^ 0x15);
		break;
	   default:
		chars2[i2] = (char) (chars2[i2] ^ 0x54);
	  }
     }
    String s6 = new String(chars2).intern();
    strings[2] = s6;
    stringTable = strings;
  }
}
