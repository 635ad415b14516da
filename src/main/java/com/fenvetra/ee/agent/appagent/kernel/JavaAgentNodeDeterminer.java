/*
 * Tells the agent loader which application, tier and node this agent belongs to, resolving them
 * through a ControllerInfoResolver built from a config file or from arguments. A resolver must be
 * set through setControllerConfigFile or the strings[2] branch of executeGenericFunction before
 * getAppTierNode is called. Version compatibility compares versions packed into ints by
 * parseVersion against a minimum fixed at class load. getModifiedClassDefinitions turns
 * JavaAgent's interceptor class map into transformed class bytes.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorTransformerFactory;
import com.fenvetra.ee.agent.resolver.AppTierNodeResolver;
import com.fenvetra.ee.agent.resolver.ControllerInfoResolver;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

class JavaAgentNodeDeterminer implements IAppTierNodeDeterminer {

  private AppTierNodeResolver resolver;
  private static final int minimumVersion;
  /**
   * Has to be declared before the static block, because parseVersion reads strings[4] while
   * computing minimumVersion. An unparseable minimum would make class loading fail.
   */
  private static final String[] strings = {
    decodeString(decodeChars("")),decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),decodeString(decodeChars(""))
  };

  static {
    minimumVersion = parseVersion(decodeString(decodeChars("")));
  }

  public void setControllerConfigFile(String controllerConfigFile) {
    resolver = new ControllerInfoResolver(new ResolverLogger(null), controllerConfigFile);
  }

  /**
   * Runs resolution on every call and returns null when it does not resolve; otherwise it returns
   * application, tier and node in that order.
   */
  public String[] getAppTierNode() {
    String[] result = null;
    resolver.run();
    if (resolver.isResolved()) {
      NodeNameSink sink = resolver.getResult();
      result = new String[] {
        sink.getApplicationName(),sink.getTierName(),sink.getNodeName()
      };
    }
    return result;
  }

  /**
   * A version part that is not a number is logged and reported as incompatible rather than thrown.
   */
  public boolean isCompatibleWithJavaAgent(String version) {
    boolean result = false;
    try {
      result = parseVersion(version) >= minimumVersion;
    } catch (NumberFormatException ex) {
      ResolverLogger logger = new ResolverLogger(null);
      logger.error(String.format(strings[0], version));
    }
    return result;
  }

  // packs up to four version parts into one int, 8 bits each
  private static int parseVersion(String version) throws NumberFormatException {
    int result = 0;
    // The separator is used as a regular expression. Missing parts count as 0 and parts past the
    // fourth are ignored. Example: parts 1, 2, 3 give ((1<<8|2)<<8|3)<<8|0 = 16909056.
    String[] iVersion = version.split(strings[4]);
    for (int i = 0; i < 4; i++) {
      int vPart = 0;
      if (iVersion.length >= i + 1) {
        vPart = Integer.parseInt(iVersion[i]);
      }
      result = result << 8 | vPart;
    }
    return result;
  }

  /**
   * Picks a branch by exact name. The strings[2] branch replaces the resolver, using the varargs
   * array cast to String[], and any unmatched name throws UnsupportedOperationException.
   */
  public Object executeGenericFunction(String methodName, Object... args) throws UnsupportedOperationException {
    if (methodName.equals(strings[1])) {
      return false;
    } else if (methodName.equals(strings[3])) {
      return null;
    } else if (methodName.equals(strings[2])) {
      resolver = new ControllerInfoResolver(new ResolverLogger(null), (String[])args);
      return null;
    }
    throw new UnsupportedOperationException();
  }

  public boolean supportsBootstrapClassPath() {
    return true;
  }

  public Collection<com.fenvetra.ee.agent.appagent.ModifiedClassDefinition> getModifiedClassDefinitions() {
    // Read once. When it is nonzero the loop stops after the first map entry, so which class gets
    // transformed depends on the map's iteration order.
    int flag = AgentFlags.stateV;
    List<com.fenvetra.ee.agent.appagent.ModifiedClassDefinition> modifiedClassDefs = new ArrayList<com.fenvetra.ee.agent.appagent.ModifiedClassDefinition>();
    Map cnameMap = JavaAgent.getInterceptorClassMap();
    ClassLoader loader = getClass().getClassLoader();

    for (Map.Entry entry : (Set<Map.Entry>) cnameMap.entrySet()) {
       // The transformer takes the slash form of the dotted key, while the resulting definition
       // keeps the dotted key.
       byte[] modifiedBytes = InterceptorTransformerFactory.create(((String) entry.getKey()).replace('.', '/'),
                                                               (Class) entry.getValue()).transform(loader);
	   modifiedClassDefs.add(new com.fenvetra.ee.agent.appagent.ModifiedClassDefinition((String) entry.getKey(),modifiedBytes));
       if(flag != 0)
         break;
    }

    return modifiedClassDefs;
  }

  public boolean supportsDottedJavaAgentVersion() {
    return true;
  }
 // XOR string decoding helpers
 private static char[] decodeChars(String prefix) {char[] chars = prefix.toCharArray();if(chars.length == 1){chars[0]=(char)(chars[0]^72);}return chars;}
 /**
  * decodeChars XORs a single character with 72. decodeString XORs each character in place with
  * keys cycling by position mod 5 through 29, 68, 2, 97, 72, and interns the result.
  */
 private static String decodeString(char[] encoded) {for (int i=0, len=encoded.length; i < len; i++) {encoded[i] = (char) (encoded[i] ^ (i % 5 == 0? 29 : (i % 5 == 1? 68 : (i %5 == 2 ? 2 : (i%5 == 3? 97: 72)))));}return new String(encoded).intern();}
}
