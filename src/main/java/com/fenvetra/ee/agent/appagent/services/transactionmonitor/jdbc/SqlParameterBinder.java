/*
 * Classifies SQL statements into type labels and renders SQL with placeholder values filled in for
 * display. resolve returns a StatementInfo: fixed text with the unknown type for empty SQL, the
 * raw SQL with its parameters when raw capture is on, and otherwise the normalized SQL with a type
 * mapped from the normalizer's statement type. classifySql looks for keywords near the start of
 * the text in a fixed order and falls back to the select type. replaceParameters and
 * countParameters scan text the same way, treating ':name' and '?' outside single quotes as
 * placeholders numbered from 1. formatParameter looks each number up in an array or an
 * Integer-keyed map.
 */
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
    /**
     * Sentinel for an explicit SQL NULL value; formatParameter checks it by identity and renders
     * it as MESSAGES[0].
     */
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
        // Message slots are fixed by their uses: 0 is the NULL text, 1 and 2 serve the
        // wrapped-value reflection, 3 and 4 are trace fragments, 5 is the sample for main and 6 is
        // the empty-SQL text.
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
        String sql = call.getSql();
        // Empty SQL returns before any parsing, giving MESSAGES[6] with the unknown type and no
        // parameters.
        if (StringUtils.isEmpty(sql)) {
            return new StatementInfo(MESSAGES[6], UNKNOWN_TYPE, null);
        }

        if (RawSqlConfigListener.isRawSqlEnabled())
        {
            // In raw mode the statement is not normalized; the type comes from the keyword scan in
            // classifySql, and the call's parameters are kept.
            return new StatementInfo(sql, classifySql(sql), call.getParameters());
        }

        SqlNormalizer normalizer = new SqlNormalizer(sql);
        SQLTokenizer.StatementType statementType = normalizer.getStatementType();

        // when the flow flag is set, every case falls through to the unknown type
        String type;
        // StatementTypeSwitchMap.ORDINALS maps the tokenizer enum ordinal to the case numbers 1 to
        // 6; any other value lands in default.
        switch (StatementTypeSwitchMap.ORDINALS[statementType.ordinal()])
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

        // On the normalized path the parameters are always dropped (null).
        return new StatementInfo(normalizer.getNormalizedSql(), type, null);
    }

    public static String classifySql(String sql)
    {
        // The first keyword found wins, so text holding both the call and the insert keyword
        // within the scanned prefix is classed as the call type.
        if (matchesKeyword(sql, CALL_KEYWORD)) {
            return CALL_TYPE;
        }
        if (matchesKeyword(sql, INSERT_KEYWORD)) {
            return INSERT_TYPE;
        }
        if (matchesKeyword(sql, UPDATE_KEYWORD)) {
            return UPDATE_TYPE;
        }
        if (matchesKeyword(sql, SELECT_KEYWORD)) {
            return SELECT_TYPE;
        }
        if (matchesKeyword(sql, MERGE_KEYWORD)) {
            return MERGE_TYPE;
        }
        if ((matchesKeyword(sql, PROCEDURE_KEYWORD)) || (matchesKeyword(sql, EXEC_KEYWORD)) || (matchesKeyword(sql, BEGIN_KEYWORD)))
        {
            return PROCEDURE_TYPE;
        }

        // Text matching none of the keywords is reported as the select type, not the unknown type.
        return SELECT_TYPE;
    }

    // looks for the keyword only near the start of the statement
    private static boolean matchesKeyword(String sql, String keyword) {
        char[] sqlChars = CharArrayDecoder.decodeChars(sql);
        int start = 0;
        // For text longer than 20 characters, a keyword counts only if it lies wholly inside the
        // first 20; a 6-letter keyword starting at index 16 ends at index 21 and is not found.
        int end = sql.length() > 20 ? 20 : sql.length() - 1;
        char[] keywordChars = CharArrayDecoder.decodeChars(keyword);
        // Only source characters are lowercased before comparing; keyword characters are compared
        // as they are.
        if (indexOfIgnoreCase(sqlChars, start, end, keywordChars, 0, keywordChars.length, 0) > -1) {
            return true;
        }
        return false;
    }

    private static int indexOfIgnoreCase(char[] source, int sourceOffset, int sourceCount, char[] target, int targetOffset, int targetCount, int fromIndex)
    {
        int traceLog = RuntimeFlags.FLOW_FLAG ? 1 : 0;
        // When the start position is at or past the search bound, only an empty target counts as
        // found, at position sourceCount.
        if (fromIndex >= sourceCount) {
            return targetCount == 0 ? sourceCount : -1;
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }

        char first = target[targetOffset];
        // max is the last start index where the whole target still fits; for sourceCount 20 and
        // targetCount 6 from offset 0 it is 14.
        int max = sourceOffset + (sourceCount - targetCount);

        for (int i = sourceOffset + fromIndex; i <= max; i++) {
            if (Character.toLowerCase(source[i]) != first) {
                // Advances i to the next character whose lowercase form equals the target's first
                // character.
                while (++i <= max) {
                    if ((Character.toLowerCase(source[i]) == first) || (traceLog != 0)) break;
                }
            }
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                int k = targetOffset + 1;
                // Compares the remaining targetCount - 1 characters; j reaching end means every
                // character matched.
                while ((j < end) && (Character.toLowerCase(source[j]) == target[k])) {
                    j++; k++;
                    if (traceLog != 0) {
                        break;
                    }
                }

                if (j == end) {
                    // The returned index is relative to sourceOffset.
                    return i - sourceOffset;
                }
            }
            if (traceLog != 0)
                break;
        }
        return -1;
    }

    // replaces ':name' and '?' placeholders outside quotes with the bound values
    static String replaceParameters(String sql, Object parameters, StringBuilder builder)
    {
        int traceLog = RuntimeFlags.FLOW_FLAG ? 1 : 0;
        // Arrays are traced element by element, and other parameter objects through toString.
        if (LOG.isTraceEnabled()) {
            if ((parameters instanceof Object[])) {
                LOG.trace(MESSAGES[4] + sql + MESSAGES[3] + StringUtils.arrayToString((Object[])parameters));
            }
            if (!(parameters instanceof Object[]) || (traceLog != 0)) {
                LOG.trace(MESSAGES[4] + sql + MESSAGES[3] + parameters.toString());
            }
        }

        char[] chars = CharArrayDecoder.decodeChars(sql);
        // Numbering starts at 1 and rises for both ':' and '?' markers, so mixed styles share one
        // sequence.
        int Count = 1;
        // The flag starts true and flips at each single quote, so it is false inside a quoted
        // literal; in "a = '?' and b = ?" only the second '?' is replaced, by value 1.
        boolean skipReplaceChar = true;
        int length = chars.length;
        int index = 0;
        while (index < length)
        {
            char c = chars[index];
            if (c == '\''){
                skipReplaceChar = !skipReplaceChar;
            }
            if ((c == ':') && (skipReplaceChar))
            {
                builder.append(formatParameter(parameters, Count));

                Count++;
                // Consumes the letters and digits of the parameter name so only the value is
                // written; for ":id2," the value is written and copying resumes at ','.
                while (index + 1 < length)
                {
                    if ((!Character.isLetter(chars[(index + 1)])) && (!Character.isDigit(chars[(index + 1)])))
                    {
                        break;
                    }
                    index++;

                    if (traceLog != 0) {
                        break;
                    }
                }
                if (traceLog != 0) {
                    builder.append(c);
                }
            }
            else if ((c == '?') && (skipReplaceChar))
            {
                builder.append(formatParameter(parameters, Count));

                Count++;
                if (traceLog != 0)
                    builder.append(c);
            }
            else
            {
                builder.append(c);
            }
            index++;

            if (traceLog != 0) {
                break;
            }
        }

        // The builder is appended to, not cleared, so any content it already held precedes the
        // rewritten SQL.
        return builder.toString();
    }

    private static String formatParameter(Object parameters, int index)
    {
        Object value = null;
        if ((parameters instanceof Object[])) {
            // Array lookup is 1-based via index - 1; more placeholders than elements throws
            // ArrayIndexOutOfBoundsException.
            value = ((Object[])parameters)[(index - 1)];
        } else if ((parameters instanceof Map)) {
            // Map lookup uses the boxed Integer position, so map keys must be Integer placeholder
            // numbers starting at 1.
            value = ((Map)parameters).get(index);
        }

        // A missing value, or parameters that are neither an array nor a Map, renders as empty
        // text.
        if (value == null) {
            return "";
        }

        // A value of the class named WRAPPED_VALUE_CLASS_NAME is rendered by invoking the method
        // named MESSAGES[2] through reflection; if that fails, a debug line is logged and the
        // checks below apply.
        if (ReflectionUtil.getClassName(value).equals(WRAPPED_VALUE_CLASS_NAME))
        {
            try {
                String text = (String)ReflectionUtil.invoke(value, MESSAGES[2]);

                return text;
            }
            catch (ReflectionException2 e)
            {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(MESSAGES[1] + value);
                }
            }

        }

        // The identity check means only the NULL sentinel itself gets MESSAGES[0]; any other
        // object uses toString.
        if (value == NULL)
        {
            return MESSAGES[0];
        }
        return "" + value.toString() + "";
    }

    /**
     * Uses the same quote and name rules as replaceParameters; "a = :a and b = ? and c = '?'"
     * counts 2.
     */
    public static int countParameters(String sql) {

        int traceLog = RuntimeFlags.FLOW_FLAG ? 1 : 0;
        char[] chars = CharArrayDecoder.decodeChars(sql);
        int count = 0;
        boolean skipReplaceChar = true;
        int index = 0;
        while (index < chars.length)
        {
            char c = chars[index];
            if (c == '\''){
                skipReplaceChar = !skipReplaceChar;
            }
            if ((c == ':') && (skipReplaceChar))
            {
                count++;

                while (index + 1 < chars.length)
                {
                    if ((!Character.isLetter(chars[(index + 1)])) && (!Character.isDigit(chars[(index + 1)])))
                    {
                        break;
                    }
                    index++;

                    if (traceLog != 0) {
                        break;
                    }
                }
            }
            else if ((c == '?') && (skipReplaceChar))
            {
                count++;
            }
            index++;

            if (traceLog != 0) {
                break;
            }
        }

        return count;
    }

    private static String substituteParameters(String sql, Map<Integer, Object> parameters) {
        // The extra 16 characters of capacity leave room for values longer than their placeholders
        // before the builder grows.
        StringBuilder builder = new StringBuilder(sql.toCharArray().length + 16);
        replaceParameters(sql, parameters, builder);
        return builder.toString();
    }

    public static void main(String[] args)
    {
        String sql = MESSAGES[5];
        // Runs resolve on the sample SQL in MESSAGES[5] with no parameters and prints the
        // resulting SQL text.
        System.out.println("" + resolve(new PreparedSqlCall(sql, null, 0)).getSql());
    }

    static String bindParameters(String sql, Map parameters) {
        // Map keys are taken as 1-based Integer placeholder positions, as formatParameter looks
        // them up.
        return substituteParameters(sql, parameters);
    }

    // first decoding step: single-character strings get an extra xor
    private static char[] xorChars(String s) {
        char[] array = s.toCharArray();
        if (array.length == 1) {
            // A one-character input is xored with 0x30 here and again with the position-0 key
            // value in decodeString.
            array[0] ^= 0x30;
        }
        return array;
    }

    // second decoding step: xor with a repeating five-value key
    private static String decodeString(char[] temp1) {
        int n1 = temp1.length;
        // The key value cycles by position modulo 5, and each character is overwritten in place.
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
