/*
 * Finds the newest log file for a prefix in the agent's configured logs directory and wraps it in
 * a LogTailer so callers can read from it. start maps the prefix through LogNameMapper, lists
 * matching names with PrefixFilenameFilter, takes the one that sorts last, and builds the tailer
 * from that path. isStarted reports whether a tailer exists. read depends on a successful start,
 * because it calls straight through to the tailer. If start fails, the error is logged and the
 * tailer stays null.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.LogTailer;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;

public class LatestLogFinder
{
  /**
   * The logger name is built by decode, like the messages in strings.
   */
  private static final Logger logger = Logger.getLogger(decode(toScrambledChars(
		""
		)));

  /**
   * These defaults are used by the one-argument constructor: a 10000 ms poll interval, a null
   * format, a 1024 buffer size and a 102400 maximum size.
   */
  private static final long DEFAULT_POLL_INTERVAL = 10000L;
  private static final String DEFAULT_FORMAT = null;
  private static final int DEFAULT_BUFFER_SIZE = 1024;
  private static final int DEFAULT_MAX_SIZE = 102400;
private LogTailer logTailer;

  private String logPrefix;

  private long pollInterval;

  private String logFormat;

  private int bufferSize;

  private int maxSize;

  public LatestLogFinder(String logPrefix)
  {
    this(logPrefix, DEFAULT_POLL_INTERVAL, DEFAULT_FORMAT, DEFAULT_BUFFER_SIZE, DEFAULT_MAX_SIZE);
  }

  public LatestLogFinder(String logPrefix, long pollInterval, String logFormat, int bufferSize, int maxSize)
  {
    this.logPrefix = logPrefix;
    this.pollInterval = pollInterval;
    this.logFormat = logFormat;
    this.bufferSize = bufferSize;
    this.maxSize = maxSize;
  }

  /**
   * Any exception from finding the file or from building the LogTailer is caught and logged with
   * strings[0]. logTailer then stays null, so isStarted returns false and start never throws.
   */
  public void start(ServiceContext2 serviceContext)
  {
    try
    {
      String logFile = findLatestLogFile(serviceContext, this.logPrefix);
      this.logTailer = new LogTailer(logFile, this.logFormat, this.bufferSize, this.maxSize);
    } catch (Exception e) {
      logger.error(strings[0], e);
    }
  }

  /** Whether start found the file to follow. */
  public boolean isStarted()
  {
    return this.logTailer != null;
  }

  /**
   * Delegates to the tailer's reader, so a successful start must come first.
   */
  public String read()
    throws IOException
  {
    return this.logTailer.getReader().read();
  }

  /**
   * Throws IllegalStateException when logsDir is not a directory, and IllegalArgumentException
   * when the directory holds no name starting with the mapped prefix. The choice is lexicographic,
   * not numeric: of "app.log.2" and "app.log.10", "app.log.2" wins because '2' sorts after '1'.
   */
  private String findLatestLogFile(ServiceContext2 serviceContext, String prefix)
    throws IllegalStateException
  {
	  boolean controlFlag = RuntimeFlags.controlFlag;
    String logsDir = serviceContext.getConfiguration().getLogsDir();
    String mappedPrefix = LogNameMapper.mapName(prefix);
    File directory = null;
    directory = new File(logsDir);
    PrefixFilenameFilter filter = new PrefixFilenameFilter(mappedPrefix);
    if (directory.isDirectory()) {
      String[] fileNames = directory.list(filter);
      // File.list returns null if the directory cannot be read. A null array and an empty array
      // both lead to the same exception.
      if ((fileNames == null) || (fileNames.length <= 0)) {
        throw new IllegalArgumentException(strings[1]
				);
      }

      // the lexicographically greatest matching name is taken as the latest file
      String latest = fileNames[0];
      for (int i = 1; i < fileNames.length; i++) {
        if (fileNames[i].compareTo(latest) > 0) {
          latest = fileNames[i];
        }
        // When RuntimeFlags.controlFlag is set, the loop stops after comparing only the second
        // name.
        if (controlFlag) break;
      }

      // The result is the directory joined with the name, for example "/var/logs" and "app.log"
      // give "/var/logs/app.log" on a system whose separator is '/'.
      return logsDir + File.separator + latest;
     }
    // Reached when logsDir does not exist or names a plain file.
    throw new IllegalStateException(strings[2]
			);
  }

  /**
   * In order, the messages are for a failed start, for no matching file, and for a logs path that
   * is not a directory.
   */
  private static final String[] strings = { decode(toScrambledChars("")
		  ),

          decode(toScrambledChars(""
    		  		)),

          decode(toScrambledChars(""
      		  		)) };

  /**
   * Only a one-character string gets an extra XOR with 0x55 before decode. Longer strings and
   * empty strings pass through unchanged.
   */
  private static char[] toScrambledChars(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length == 1) {
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x55);
    }
    return arrayOfChar;
  }

  /**
   * Each character is XORed in place with a key chosen by its position mod 5 (77, 58, 16, 89, 85),
   * so index 6 uses 58. The result is interned, so equal strings share one instance.
   */
  private static String decode(char[] paramArrayOfChar) {
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 77;
        break;
      case 1:
        key = 58;
        break;
      case 2:
        key = 16;
        break;
      case 3:
        key = 89;
        break;
      default:
        key = 85;
        break;
      }
      paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ key);
    }
    return new String(paramArrayOfChar).intern();
  }
}
