package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import com.fenvetra.ee.util.sql.SqlNormalizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class SqlParameterBinder
{
    static final Logger LOG;
    public static final String UPDATE_TYPE;
    public static final String CALL_TYPE;
    public static final String SELECT_TYPE;
    public static final String INSERT_TYPE;
    public static final String PROCEDURE_TYPE;
    public static final String UNKNOWN_TYPE;
    public static final String MERGE_TYPE;
    private static final String WRAPPED_VALUE_CLASS_NAME;
    public static final Object NULL;
    private static final String CALL_KEYWORD;
    private static final String INSERT_KEYWORD;
    private static final String UPDATE_KEYWORD;
    private static final String SELECT_KEYWORD;
    private static final String MERGE_KEYWORD;
    private static final String PROCEDURE_KEYWORD;
    private static final String EXEC_KEYWORD;
    private static final String BEGIN_KEYWORD;
    private static final String[] MESSAGES;

    static {
        String[] temp = new String[7];
        INSERT_KEYWORD = decodeString(xorChars(""));
        PROCEDURE_KEYWORD = decodeString(xorChars(""));
        EXEC_KEYWORD = decodeString(xorChars(""));
        WRAPPED_VALUE_CLASS_NAME = decodeString(xorChars(""));
        SELECT_TYPE = decodeString(xorChars(""));
        MERGE_KEYWORD = decodeString(xorChars(""));
        MERGE_TYPE = decodeString(xorChars(""));
        SELECT_KEYWORD = decodeString(xorChars(""));
        CALL_KEYWORD = decodeString(xorChars(""));
        UNKNOWN_TYPE = decodeString(xorChars(""));
        BEGIN_KEYWORD = decodeString(xorChars(""));
        PROCEDURE_TYPE = decodeString(xorChars(""));
        UPDATE_TYPE = decodeString(xorChars(""));
        UPDATE_KEYWORD = decodeString(xorChars(""));
        CALL_TYPE = decodeString(xorChars(""));
        INSERT_TYPE = decodeString(xorChars(""));
        temp[0] = decodeString(xorChars(""));
        temp[1] = decodeString(xorChars(""));
        temp[2] = decodeString(xorChars(""));
        temp[3] = decodeString(xorChars(""));
        temp[4] = decodeString(xorChars(""));
        temp[5] = decodeString(xorChars(""));
        temp[6] = decodeString(xorChars(""));
        MESSAGES = temp;
        LOG = Logger.getLogger(decodeString(xorChars("")));
        NULL = new Object();
    }

    public static StatementInfo resolve(PreparedSqlCall call)
    {
        int traceLog = RuntimeFlags.FLOW_FLAG ? 1 : 0;
        String str = call.getSql();
        if (StringUtils.isEmpty(str)) {
            return new StatementInfo(MESSAGES[6], UNKNOWN_TYPE, null);
        }

        if ((call.getParameters() != null) || (RawSqlConfigListener.isRawSqlEnabled()))
        {
            return new StatementInfo(str, classifySql(str), call.getParameters());
        }

        SqlNormalizer localSqlNormalizer = new SqlNormalizer(str);
        SQLTokenizer.StatementType localStatementType = localSqlNormalizer.getStatementType();

        // when the flow flag is set, every case falls through to the unknown type
        String type;
        switch (StatementTypeSwitchMap.ORDINALS[localStatementType.ordinal()])
        {
        case 1:
            type = CALL_TYPE;
            if (traceLog == 0)
            {
                break;
            }
        case 2:
            type = SELECT_TYPE;
            if (traceLog == 0)
            {
                break;
            }
        case 3:
            type = INSERT_TYPE;
            if (traceLog == 0)
            {
                break;
            }
        case 4:
            type = UPDATE_TYPE;
            if (traceLog == 0)
            {
                break;
            }
        case 5:
            type = MERGE_TYPE;
            if (traceLog == 0)
            {
                break;
            }
        case 6:
            type = PROCEDURE_TYPE;
            if (traceLog == 0)
            {
                break;
            }
        default:
            type = UNKNOWN_TYPE;
        }

        return new StatementInfo(localSqlNormalizer.getNormalizedSql(), type, null);
    }

    public static String classifySql(String paramString)
    {
        if (matchesKeyword(paramString, CALL_KEYWORD)) {
            return CALL_TYPE;
        }
        if (matchesKeyword(paramString, INSERT_KEYWORD)) {
            return INSERT_TYPE;
        }
        if (matchesKeyword(paramString, UPDATE_KEYWORD)) {
            return UPDATE_TYPE;
        }
        if (matchesKeyword(paramString, SELECT_KEYWORD)) {
            return SELECT_TYPE;
        }
        if (matchesKeyword(paramString, MERGE_KEYWORD)) {
            return MERGE_TYPE;
        }
        if ((matchesKeyword(paramString, PROCEDURE_KEYWORD)) || (matchesKeyword(paramString, EXEC_KEYWORD)) || (matchesKeyword(paramString, BEGIN_KEYWORD)))
        {
            return PROCEDURE_TYPE;
        }

        return SELECT_TYPE;
    }

    // looks for the keyword only near the start of the statement
    private static boolean matchesKeyword(String paramString1, String paramString2) {
        char[] arrayOfChar1 = CharArrayDecoder.decodeChars(paramString1);
        int i1 = 0;
        int i2 = paramString1.length() > 20 ? 20 : paramString1.length() - 1;
        char[] arrayOfChar2 = CharArrayDecoder.decodeChars(paramString2);
        if (indexOfIgnoreCase(arrayOfChar1, i1, i2, arrayOfChar2, 0, arrayOfChar2.length, 0) > -1) {
            return true;
        }
        return false;
    }

    private static int indexOfIgnoreCase(char[] paramArrayOfChar1, int paramInt1, int paramInt2, char[] paramArrayOfChar2, int paramInt3, int paramInt4, int paramInt5)
    {
        int traceLog = RuntimeFlags.FLOW_FLAG ? 1 : 0;
        if (paramInt5 >= paramInt2) {
            return paramInt4 == 0 ? paramInt2 : -1;
        }
        if (paramInt5 < 0) {
            paramInt5 = 0;
        }
        if (paramInt4 == 0) {
            return paramInt5;
        }

        char c1 = paramArrayOfChar2[paramInt3];
        int n = paramInt1 + (paramInt2 - paramInt4);

        for (int i2 = paramInt1 + paramInt5; i2 <= n; i2++) {
            if (Character.toLowerCase(paramArrayOfChar1[i2]) != c1) {
                while (++i2 <= n) {
                    if ((Character.toLowerCase(paramArrayOfChar1[i2]) == c1) || (traceLog != 0)) break;
                }
            }
            if (i2 <= n) {
                int i3 = i2 + 1;
                int i4 = i3 + paramInt4 - 1;
                int i5 = paramInt3 + 1;
                while ((i3 < i4) && (Character.toLowerCase(paramArrayOfChar1[i3]) == paramArrayOfChar2[i5])) {
                    i3++; i5++;
                    if (traceLog != 0) {
                        break;
                    }
                }

                if (i3 == i4) {
                    return i2 - paramInt1;
                }
            }
            if (traceLog != 0)
                break;
        }
        return -1;
    }

    // replaces ':name' and '?' placeholders outside quotes with the bound values
    static String replaceParameters(String paramString, Object paramObject, StringBuilder paramStringBuilder)
    {
        int traceLog = RuntimeFlags.FLOW_FLAG ? 1 : 0;
        if (LOG.isTraceEnabled()) {
            if ((paramObject instanceof Object[])) {
                LOG.trace(MESSAGES[4] + paramString + MESSAGES[3] + StringUtils.arrayToString((Object[])paramObject));
            }
            if (!(paramObject instanceof Object[]) || (traceLog != 0)) {
                LOG.trace(MESSAGES[4] + paramString + MESSAGES[3] + paramObject.toString());
            }
        }

        char[] arrayOfChar = CharArrayDecoder.decodeChars(paramString);
        int Count = 1;
        boolean skipReplaceChar = true;
        int i2 = arrayOfChar.length;
        int i3 = 0;
        while (i3 < i2)
        {
            char c1 = arrayOfChar[i3];
            if (c1 == '\''){
                skipReplaceChar = !skipReplaceChar;
            }
            if ((c1 == ':') && (skipReplaceChar))
            {
                paramStringBuilder.append(formatParameter(paramObject, Count));

                Count++;
                while (i3 + 1 < i2)
                {
                    if ((!Character.isLetter(arrayOfChar[(i3 + 1)])) && (!Character.isDigit(arrayOfChar[(i3 + 1)])))
                    {
                        break;
                    }
                    i3++;

                    if (traceLog != 0) {
                        break;
                    }
                }
                if (traceLog != 0) {
                    paramStringBuilder.append(c1);
                }
            }
            else if ((c1 == '?') && (skipReplaceChar))
            {
                paramStringBuilder.append(formatParameter(paramObject, Count));

                Count++;
                if (traceLog != 0)
                    paramStringBuilder.append(c1);
            }
            else
            {
                paramStringBuilder.append(c1);
            }
            i3++;

            if (traceLog != 0) {
                break;
            }
        }

        return paramStringBuilder.toString();
    }

    private static String formatParameter(Object paramObject, int index)
    {
        Object localObject = null;
        if ((paramObject instanceof Object[])) {
            localObject = ((Object[])paramObject)[(index - 1)];
        } else if ((paramObject instanceof Map)) {
            localObject = ((Map)paramObject).get(index);
        }

        if (localObject == null) {
            return "";
        }

        if (ReflectionUtil.getClassName(localObject).equals(WRAPPED_VALUE_CLASS_NAME))
        {
            try {
                String str = (String)ReflectionUtil.invoke(localObject, MESSAGES[2]);

                return str;
            }
            catch (ReflectionException2 localReflectionException2)
            {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(MESSAGES[1] + localObject);
                }
            }

        }

        if (localObject == NULL)
        {
            return MESSAGES[0];
        }
        return "" + localObject.toString() + "";
    }

    public static int countParameters(String paramString) {

        int traceLog = RuntimeFlags.FLOW_FLAG ? 1 : 0;
        char[] arrayOfChar = CharArrayDecoder.decodeChars(paramString);
        int n = 0;
        boolean skipReplaceChar = true;
        int i1 = 0;
        while (i1 < arrayOfChar.length)
        {
            char c1 = arrayOfChar[i1];
            if (c1 == '\''){
                skipReplaceChar = !skipReplaceChar;
            }
            if ((c1 == ':') && (skipReplaceChar))
            {
                n++;

                while (i1 + 1 < arrayOfChar.length)
                {
                    if ((!Character.isLetter(arrayOfChar[(i1 + 1)])) && (!Character.isDigit(arrayOfChar[(i1 + 1)])))
                    {
                        break;
                    }
                    i1++;

                    if (traceLog != 0) {
                        break;
                    }
                }
            }
            else if ((c1 == '?') && (skipReplaceChar))
            {
                n++;
            }
            i1++;

            if (traceLog != 0) {
                break;
            }
        }

        return n;
    }

    private static String substituteParameters(String paramString, Map<Integer, Object> paramMap) {
        StringBuilder localStringBuilder = new StringBuilder(paramString.toCharArray().length + 16);
        replaceParameters(paramString, paramMap, localStringBuilder);
        return localStringBuilder.toString();
    }

    public static void main(String[] paramArrayOfString)
    {
        String str = MESSAGES[5];
        System.out.println("" + resolve(new PreparedSqlCall(str, null, 0)).getSql());
    }

    static String bindParameters(String paramString, Map paramMap) {
        return substituteParameters(paramString, paramMap);
    }

    // first decoding step: single-character strings get an extra xor
    private static char[] xorChars(String s) {
        char[] array = s.toCharArray();
        if (array.length == 1) {
            array[0] ^= 0x30;
        }
        return array;
    }

    // second decoding step: xor with a repeating five-value key
    private static String decodeString(char[] temp1) {
        int n1 = temp1.length;
        for (int n = 0; n1 > n; n++)
        {
            int m = temp1[n];
            int j;
            switch (n % 5) {

            case 0:
                j =127;
                break;
            case 1:
                j =48;
                break;
            case 2:
                j =97;
                break;
            case 3:
                j =21;
                break;
            default:
                j =48;
            }
            temp1[n] = (char)(m ^ j);
        }
        return new String(temp1).intern();
    }
}
