/*
 * Turns a statement-like value into the detail text of a snapshot exit call, using reflection on
 * classes known only by name. classifyValue picks how to read the text from the value's runtime
 * class, and buildDetail reads it, adds it to the caller's property list as one NameValuePair and
 * returns it. populateDetail then stores that result on the SnapshotExitCall. Collections are
 * walked recursively, each element adding its own entry, and the list is capped at
 * SnapshotSettings.historySize. extractName reads a name through a three-step method chain, and a
 * per-thread flag marks whether the calling thread is inside a scope.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class RemotingDetailExtractor {
    /**
     * These numbers match classifyValue's return values, and buildDetail switches on the same
     * numbers written as literals, so a change here must be made there too.
     */
    private static final int kindField = 0;
    private static final int kindGetter = 1;
    private static final int kindString = 2;
    private static final int kindCollection = 3;
    private static final int kindValue = 4;
    static final int hashSeed = -1091568946;

    public static final String primaryName;
    public static final String nullConstant = null;
    static final String[] nameSegments;
    static final String nameSegmentA;
    private static final String nameSegmentB;
    static final String[] valueSegments;
    static final String valueSegmentA;
    static final String valueSegmentB;
    static final String valueSegmentC;
    static final String ownerClassName;
    static final String stringConstantKTwo;
    static final String wrapperClassName;
    static final String excludedClassNameB;
    static final String stringConstantN;
    static final String stringConstantO;
    static final String stringConstantP;
    static final String stringConstantQ;
    static final String[] stringArrayR;
    static final String stringConstantS;
    static final String stringConstantT;
    static final String stringConstantU;
    static final String stringConstantV;
    static final String[] stringArrayW;
    static final String excludedClassNameA;
    static final String stringConstantY;
    static final String stringConstantZ;
    static final String constantA;
    static final String constantB;
    static final String fieldTypeName;
    static final String constantD;
    static final String getterTypeName;
    static final String collectionTypeName;
    static final String valueTypeName;
    static final String constantH;
    static final String constantI;
    static final String constantJ;
    static final String constantK;
    static final String constantL;
    static final String constantM;
    static final String constantN;
    static final String constantO;
    static final String constantP;
    static final String constantQ;
    static final String constantR;
    static final String constantS;
    public static final String publicConstantT;
    static final String constantU;
    static final String constantV;
    static final String constantW;
    static final String constantX;
    static final String constantY;
    static final String constantZ;
    static final String stringConstantAb;
    static final String stringConstantBb;
    static final String stringConstantCb;
    static final String[] stringArrayDb;
    /**
     * The three names extractName passes to ReflectionUtil.invokeChain.
     */
    static final String[] nameGetterPath;
    static final String stringConstantFb;
    static final String stringConstantGb;
    static final String stringConstantHb;
    static final String stringConstantIb;
    public static final String publicConstantJb;
    public static final String publicConstantKb;
    public static final String publicConstantLb;
    public static final String publicConstantMb;
    public static final String publicConstantNb;
    static final String getterClassName;
    private static final String getterName;
    /**
     * Used for kind 0; its last step is getterName, the same method that kind 1 calls directly on
     * the value.
     */
    private static final String[] nameFieldPath;
    private static final String collectionGetterName;
    /**
     * Used for kind 4, and applied to the second argument rather than to the value itself.
     */
    private static final String[] valueMethodPath;
    public static final String stringConstantYb;
    public static final String stringConstantZb;
    /**
     * Returned for kind 3 in place of text; the collection itself gets no entry of its own.
     */
    private static final String emptyCollectionResult;
    /**
     * Holds eight texts. 0 and 2 surround the limit in the cap message, and 1 is the property name
     * of every added entry. 3 is the debug message, 4 and 6 are error prefixes, 5 prefixes an
     * unknown class name, and 7 is extractName's fallback.
     */
    private static final String[] messageTexts;

    private static final Logger logger;
    /**
     * Holds one value per thread, so enterScope and exitScope on one thread never change what
     * isInScope returns on another.
     */
    private static final ThreadLocal<Boolean> scopeFlag;

    static void enterScope()
    {
        scopeFlag.set(Boolean.TRUE);
    }

    static void exitScope()
    {
        scopeFlag.set(Boolean.FALSE);
    }

    static boolean isInScope()
    {
        return scopeFlag.get().booleanValue();
    }

    public RemotingDetailExtractor()
    {
    }

    /**
     * Compares exact class names, so subclasses of either class do not match; a null argument
     * throws NullPointerException.
     */
    public static boolean isExcludedClass(Object argument)
    {
        return argument.getClass().getName().equals(excludedClassNameA) || argument.getClass().getName().equals(excludedClassNameB);
    }

    /**
     * Starts from messageTexts[7] so that a failed chain still yields a name. Ignorable reflection
     * failures are dropped silently. Any other failure is logged to the caller's log, not this
     * class's logger, as an error and again with its stack trace at debug level.
     */
    public static String extractName(Object cluster, Logger log)
    {
        String name = messageTexts[7];
        try {
            name = (String) ReflectionUtil.invokeChain(cluster, nameGetterPath);
        } catch (ReflectionAccessException e) {
            if (!e.isIgnorable()) {
                log.error(messageTexts[6] + e);
                log.debug(messageTexts[3], e);
            }
        }
        return name;
    }

    /**
     * Returns the detail text and, when it is not null, appends it to properties as one entry;
     * recursive calls for collection elements share the same list.
     */
    private static String buildDetail(Object statement, Object statementObject, ArrayList<NameValuePair> properties)
    {
        boolean toggle = RuntimeFlags.branchToggle;
        String detail = null;
        int limit = SnapshotSettings.historySize;
        // The cap is checked first. With historySize 20 and 20 entries already listed, the result
        // is messageTexts[0] + "20" + messageTexts[2] and nothing is added. Each recursive element
        // call checks the cap too, so elements past it add nothing.
        if (properties.size() >= limit)
            return (new StringBuilder()).append(messageTexts[0]).append(limit).append(messageTexts[2]).toString();
        try {
            switch (classifyValue(statement)) {
                case 4:
                    // With no second argument the detail stays null and no entry is added; a null
                    // chain result becomes the text "null" through String.valueOf.
                    if (statementObject != null)
                        detail = String.valueOf(ReflectionUtil.invokeChain(statementObject, valueMethodPath));
                    break;

                case 1:
                    // The result must be a String, or the cast throws ClassCastException, which
                    // this method does not catch.
                    detail = (String) ReflectionUtil.invokeMethod(statement, getterName);
                    break;

                case 0:
                    detail = (String) ReflectionUtil.invokeChain(statement, nameFieldPath);
                    break;

                case 3:
                    // Each element of the collection adds its own entry to the list.
                    Object elements = ReflectionUtil.invokeMethod(statement, collectionGetterName);
                    if (elements instanceof Collection) {
                        Iterator iterator = ((Collection) elements).iterator();
                        do {
                            if (!iterator.hasNext())
                                break;
                            buildDetail(iterator.next(), statementObject, properties);
                        } while (!toggle);
                    }
                    // The result of each element call is discarded. A getter result that is not a
                    // Collection adds no entries, but this case still returns
                    // emptyCollectionResult.
                    return emptyCollectionResult;

                case 2:
                    detail = (String) statement;
                    break;

                default:
                    // Unknown kinds produce messageTexts[5] followed by the class name, for
                    // example java.lang.Integer for an Integer value.
                    detail = messageTexts[5] + statement.getClass().getName();
                    break;

            }
        } catch (ReflectionAccessException e) {
            if (!e.isIgnorable()) {
                logger.error(messageTexts[4] + e);
                logger.debug(messageTexts[3], e);
            }
        }
        if (detail != null)
            properties.add(new NameValuePair(messageTexts[1], detail));
        return detail;
    }

    /**
     * Changes properties as a side effect and sets the exit call's detail string to whatever
     * buildDetail returns, including the cap message or null.
     */
    public static void populateDetail(Object statement, Object statementObject, ArrayList<NameValuePair> properties, SnapshotExitCall exitCall)
    {
        exitCall.setDetailString(buildDetail(statement, statementObject, properties));
    }

    // Returns how the detail text is read from the value: 0 by a method chain, 1 by a single getter,
    // 2 the value itself, 3 from a collection, 4 from the second argument, -1 otherwise.
    private static int classifyValue(Object statement)
    {
        boolean toggle = RuntimeFlags.branchToggle;
        // Checks run in a fixed order: String, getter type by instance check, exact getter class
        // name, field type, collection type, then exact value class name. While branchToggle is
        // false, the first match returns at once, and a null statement throws NullPointerException
        // at getClass before any check.
        int kind = -1;
        Class statementClass = statement.getClass();
        if (statementClass.equals(String.class)) {
            kind = 2;
            if (!toggle)
                return kind;
        }
        if (ReflectionUtil.isInstanceOf(statementClass, getterTypeName)) {
            kind = 1;
            if (!toggle)
                return kind;
        }
        if (statement.getClass().getName().equals(getterClassName)) {
            kind = 1;
            if (!toggle)
                return kind;
        }
        if (ReflectionUtil.isInstanceOf(statementClass, fieldTypeName)) {
            kind = 0;
            if (!toggle)
                return kind;
        }
        if (ReflectionUtil.isInstanceOf(statementClass, collectionTypeName)) {
            kind = 3;
            if (!toggle)
                return kind;
        }
        // Only an exact class-name match counts here, not a subtype.
        if (statement != null && statement.getClass().getName().equals(valueTypeName))
            kind = 4;
        return kind;
    }

    static 
    {
        // Order matters below. getterName, stringConstantV and stringConstantAb are assigned
        // before the arrays that read them, and messageTexts is set only after all eight slots are
        // filled.
        String[] texts = new String[8];
        stringConstantFb = xorDecode(toXorChars(""));
        stringConstantCb = xorDecode(toXorChars(""));
        constantU = xorDecode(toXorChars(""));
        constantL = xorDecode(toXorChars(""));
        collectionTypeName = xorDecode(toXorChars(""));
        constantS = xorDecode(toXorChars(""));
        publicConstantKb = xorDecode(toXorChars(""));
        constantD = xorDecode(toXorChars(""));
        stringConstantT = xorDecode(toXorChars(""));
        constantY = xorDecode(toXorChars(""));
        stringConstantQ = xorDecode(toXorChars(""));
        constantV = xorDecode(toXorChars(""));
        stringConstantGb = xorDecode(toXorChars(""));
        stringConstantHb = xorDecode(toXorChars(""));
        stringConstantBb = xorDecode(toXorChars(""));
        publicConstantNb = xorDecode(toXorChars(""));
        constantA = xorDecode(toXorChars(""));
        valueTypeName = xorDecode(toXorChars(""));
        getterName = xorDecode(toXorChars(""));
        constantZ = xorDecode(toXorChars(""));
        constantQ = xorDecode(toXorChars(""));
        emptyCollectionResult = xorDecode(toXorChars(""));
        constantM = xorDecode(toXorChars(""));
        stringConstantP = xorDecode(toXorChars(""));
        constantO = xorDecode(toXorChars(""));
        stringConstantKTwo = xorDecode(toXorChars(""));
        publicConstantLb = xorDecode(toXorChars(""));
        stringConstantY = xorDecode(toXorChars(""));
        stringConstantS = xorDecode(toXorChars(""));
        constantW = xorDecode(toXorChars(""));
        constantJ = xorDecode(toXorChars(""));
        publicConstantMb = xorDecode(toXorChars(""));
        constantH = xorDecode(toXorChars(""));
        nameSegmentA = xorDecode(toXorChars(""));
        constantX = xorDecode(toXorChars(""));
        stringConstantIb = xorDecode(toXorChars(""));
        nameSegmentB = xorDecode(toXorChars(""));
        wrapperClassName = xorDecode(toXorChars(""));
        collectionGetterName = xorDecode(toXorChars(""));
        primaryName = xorDecode(toXorChars(""));
        stringConstantU = xorDecode(toXorChars(""));
        constantK = xorDecode(toXorChars(""));
        stringConstantV = xorDecode(toXorChars(""));
        excludedClassNameA = xorDecode(toXorChars(""));
        ownerClassName = xorDecode(toXorChars(""));
        stringConstantO = xorDecode(toXorChars(""));
        stringConstantAb = xorDecode(toXorChars(""));
        valueSegmentA = xorDecode(toXorChars(""));
        getterClassName = xorDecode(toXorChars(""));
        constantI = xorDecode(toXorChars(""));
        stringConstantYb = xorDecode(toXorChars(""));
        stringConstantZ = xorDecode(toXorChars(""));
        stringConstantN = xorDecode(toXorChars(""));
        constantN = xorDecode(toXorChars(""));
        getterTypeName = xorDecode(toXorChars(""));
        constantP = xorDecode(toXorChars(""));
        fieldTypeName = xorDecode(toXorChars(""));
        valueSegmentB = xorDecode(toXorChars(""));
        stringConstantZb = xorDecode(toXorChars(""));
        constantB = xorDecode(toXorChars(""));
        valueSegmentC = xorDecode(toXorChars(""));
        constantR = xorDecode(toXorChars(""));
        publicConstantJb = xorDecode(toXorChars(""));
        publicConstantT = xorDecode(toXorChars(""));
        excludedClassNameB = xorDecode(toXorChars(""));
        texts[0] = xorDecode(toXorChars(""));
        texts[1] = xorDecode(toXorChars(""));
        texts[2] = xorDecode(toXorChars(""));
        texts[3] = xorDecode(toXorChars(""));
        texts[4] = xorDecode(toXorChars(""));
        texts[5] = xorDecode(toXorChars(""));
        texts[6] = xorDecode(toXorChars(""));
        texts[7] = xorDecode(toXorChars(""));
        messageTexts = texts;
        nameSegments = new String[]{nameSegmentA, nameSegmentB};
        valueSegments = new String[]{valueSegmentA, valueSegmentB, valueSegmentC};
        stringArrayR = new String[]{xorDecode(toXorChars(""))};
        stringArrayW = new String[]{stringConstantV};
        stringArrayDb = new String[]{stringConstantAb};
        nameGetterPath = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars(""))};
        nameFieldPath = new String[]{xorDecode(toXorChars("")), getterName};
        valueMethodPath = new String[]{xorDecode(toXorChars(""))};
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        scopeFlag = new ScopeFlagThreadLocal();
    }

    private static char[] toXorChars(String s)
    {
        char ac[] = s.toCharArray();
        // Only a one-character input gets an extra XOR with '\021'; longer inputs pass through
        // unchanged.
        if (ac.length == 1)
            ac[0] ^= '\021';
        return ac;
    }

    // Decodes an obfuscated string constant by XOR with a repeating five-character key.
    private static String xorDecode(char ac[])
    {
        int j = ac.length;
        int i = 0;
        char ac1[];
        // The key characters differ at every position from those in BinaryRemotingInterceptor, so
        // the same chars decode to different text in the two classes, and the input array is
        // changed in place.
        for (ac1 = ac; j > i; ac1[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\021' : '\003' : 'l' : '=' : 'k', i++)
            j = j;

        return (new String(ac)).intern();
    }

}
