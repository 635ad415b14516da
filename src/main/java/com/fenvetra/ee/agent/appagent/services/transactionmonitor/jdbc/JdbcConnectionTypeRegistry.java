/*
 * Keeps a process-wide set of JDBC Connection classes, reached through the single instance that
 * getInstance returns. register adds a class at most once per membership check, logs it and
 * invalidates the CacheRegistry instance. isRegistered and hasRegisteredType both only test
 * whether the class is a key. Every value stored is the shared lock object, so only the keys carry
 * meaning.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ClassRegistryListener;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.util.concurrent.ConcurrentMap;

public class JdbcConnectionTypeRegistry implements ClassRegistryListener
{
  private static final String[] strings = new String[2];

	// xor-decodes the obfuscated string constants
	static
	{
		char[] chars = "".toCharArray();
	  for (int idx = 0, size = chars.length; idx < size; idx++)
	  {
	    chars[idx] = (char)(chars[idx] ^ (idx % 5 == 0 ? 'z' : idx % 5 == 1 ? '1' : idx % 5 == 2 ? '\022' : idx % 5 == 3 ? '\002' : 'l'));
	  }
	  strings[0] =
	    new String(chars).intern();
	  chars = "".toCharArray();
	  for (int idx = 0, size = chars.length; idx < size; idx++) {
	    chars[idx] = (char)(chars[idx] ^ (idx % 5 == 0 ? 'z' : idx % 5 == 1 ? '1' : idx % 5 == 2 ? '\022' : idx % 5 == 3 ? '\002' : 'l'));
	  }
	  strings[1] =
	    new String(chars).intern();
	}

  /**
   * Its name comes from strings[1], so this must stay below the static block that fills that
   * array. setLogger replaces it for all later log calls.
   */
  private static AgentLogger logger = new LoggerAdapter(Logger.getLogger(strings[1]));

  /**
   * Created before lock and registeredTypes are assigned in the later static block, so nothing may
   * use the map while the class is still initialising.
   */
  private static JdbcConnectionTypeRegistry instance = new JdbcConnectionTypeRegistry();
  private static Object lock;

  private static ConcurrentMap<Class<? extends Connection>, Object> registeredTypes;

  public static void setLogger(AgentLogger newLogger)
  {
    logger = newLogger;
  }

  public static JdbcConnectionTypeRegistry getInstance() {
    return instance;
  }
  public void clear() {
    registeredTypes.clear();
  }

  public void register(Class<? extends Connection> connectionClass) {
    // Two threads can both pass this check. putIfAbsent still keeps a single entry, but both
    // threads then log and invalidate the cache.
    if (!registeredTypes.containsKey(connectionClass)) {
      registeredTypes.putIfAbsent(connectionClass, lock);
      logger.info(strings[0] + connectionClass + "");
      CacheRegistry.getInstance().invalidate();
    }
  }

  public boolean isRegistered(Class<? extends Connection> connectionClass) {
    return hasRegisteredType(connectionClass);
  }

  public boolean hasRegisteredType(Class connectionClass) {
    return registeredTypes.containsKey(connectionClass);
  }

	static {
		lock = new Object();
		// Identity comparison suits Class keys: two classes with the same name loaded by different
		// class loaders stay separate entries.
		registeredTypes = new ClassStringMap(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
	}
}
