/*
 * Parses a JDBC connection URL into a database type, host, port and database name, using the
 * cursor of the base tokenizer. parse() first finds the URL prefix and the subprotocol token and
 * lets detectDbType choose a DBType. It then runs one branch per type, which calls parseHost,
 * reads an optional port or falls back to that type's default, and calls parseDatabase; when '('
 * follows '@', the branch uses parseServiceName and appendList instead. All these methods share
 * the pos/tokenLength cursor, and each one expects the cursor where the step before it left it, so
 * their order inside parse() matters. Callers read the results through the getters after parse(),
 * and the text results are uppercase.
 */
package com.fenvetra.ee.util.sql;

public class JDBCURLTokenizer extends BaseTokenizer {

    public static final char[] NO_CHARS = new char[] {};
    /**
     * Each encoded constant is built when the class loads, by xorChars and then xorString. The
     * parser compares these values against the cursor with matches or isUnescapedOneOf.
     */
    public static final char[] SLASHES = xorString(xorChars("")).toCharArray();

    public static final char[] PREFIX_JDBC_ALT = xorString(xorChars("")).toCharArray();
    public static final char[] PREFIX_JDBC = xorString(xorChars("")).toCharArray();

    private static char[] SUBPROTOCOL_ALT = xorString(xorChars("")).toCharArray();

    private static char[] DESCRIPTION_KEY = xorString(xorChars("")).toCharArray();
    private static char[] PORT_KEY = xorString(xorChars("")).toCharArray();
    private static char[] SERVICE_NAME_KEY = xorString(xorChars("")).toCharArray();
    private static char[] SID_KEY = xorString(xorChars("")).toCharArray();

    private static char[] ORACLE_PREFIX = xorString(xorChars("")).toCharArray();
    private static char[] SQLSERVER_PREFIX_ALT = xorString(xorChars("")).toCharArray();
    private static char[] SYBASE_PREFIX_3 = xorString(xorChars("")).toCharArray();
    private static char[] SYBASE_PREFIX_2 = xorString(xorChars("")).toCharArray();
    private static char[] SQLSERVER_PREFIX = xorString(xorChars("")).toCharArray();
    private static char[] ODBC_BRIDGE_PREFIX = xorString(xorChars("")).toCharArray();
    private static char[] MYSQL_PREFIX = xorString(xorChars("")).toCharArray();
    private static char[] POSTGRES_PREFIX = xorString(xorChars("")).toCharArray();
    private static char[] DB2_PREFIX = xorString(xorChars("")).toCharArray();

    /**
     * These two sets mark where appendList, and the PORT_KEY handling in parseServiceName, start
     * and stop reading a value.
     */
    private static char[] QUOTE_OPEN_CHARS = "".toCharArray();
    private static char[] QUOTE_CLOSE_CHARS = "".toCharArray();

    /**
     * Fallback ports that the type branches of parse() store when no number follows the host.
     */
    private static int DEFAULT_MYSQL_PORT = 3306;
    private static int DEFAULT_ORACLE_PORT = 1521;
    private static int DEFAULT_POSTGRES_PORT = 5432;
    private static int DEFAULT_SQLSERVER_PORT = 1433;
    private static int DEFAULT_SYBASE_PORT = 7100;
    private static int DEFAULT_DB2_PORT = 1527;

    public JDBCURLTokenizer(final String inString) {
        super(inString);
    }

    /**
     * Null until parse() reaches detectDbType; the value OTHER makes parse() return false.
     */
    private JDBCURLTokenizer.DBType dbType;
    /**
     * host and database stay null, and port stays 0, unless a parse step assigns them.
     */
    private String host = null;
    private int port = 0;
    private String database = null;

    private static final String STRINGS[] = { xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")),
                                              xorString(xorChars("")) };

    /**
     * Must stay below STRINGS: static fields are initialised in textual order, so placed above it
     * STRINGS would still be null and class initialisation would fail.
     */
    private static char[] DATABASE_KEY = new String(STRINGS[16]).toCharArray();

    /**
     * A name character is anything that is not the start of a number, the SLASHES sequence or a
     * member of the two separator sets. A run of letters followed by digits therefore ends at the
     * first digit, and the digits form a separate number token that parseHost and parseDatabase
     * join back on.
     */
    public boolean isNameChar() {
        if (isNumberStart()) {
            return false;
        }
        if (matches(SLASHES)) {
            return false;
        }
        if (isUnescapedOneOf(EMPTY)) {
            return false;
        }
        if (isUnescapedOneOf(NO_CHARS)) {
            return false;
        }
        return true;
    }

    /**
     * Produces the next token by trying, in order: SLASHES, a single separator character, a quoted
     * string, a number and a name run. Each branch measures the token by moving pos forward and
     * then restores pos to the token's start.
     */
    @Override
    public boolean next() {
        // Steps past the token just read, then zeroes tokenLength, so a return of false leaves an
        // empty token at the end.
        pos += tokenLength;
        tokenLength = 0;
        if (pos >= inputLength) {
            return false;
        }
        // Characters matched by the EMPTY set are skipped as separators before a token starts.
        while (isUnescapedOneOf(EMPTY)) {
            pos++;
            if (pos >= inputLength) {
                return false;
            }
        }
        if (matches(SLASHES)) {
            tokenLength = 2;
            return true;
        }
        if (isUnescapedOneOf(NO_CHARS)) {
            tokenLength = 1;
            return true;
        }
        // A quoted token runs from the opening quote to the next unescaped quote, and the +1
        // counts the closing quote. For 'AB' starting at 0, pos stops at 3 and tokenLength becomes
        // 4.
        if (isQuote()) {
            int start = pos;
            pos++;
            while(!isQuote()) {
                pos++;
            }
            tokenLength = pos - start;
            tokenLength++;
            pos = start;
            return true;
        }
        if (isNumberStart()) {
            int start = pos;
            while(isNumberStart()) {
                pos++;
            }
            tokenLength = pos - start;
            pos = start;
            return true;
        }
        // At the end of input the run is closed inside the loop, so the token covers all the
        // remaining characters.
        if (isNameChar()) {
            int start = pos;
            while(isNameChar()) {
                pos++;
                if (pos >= inputLength) {
                    tokenLength = pos - start;
                    pos = start;
                    return true;
                }
            }
            tokenLength = pos - start;
            pos = start;
            return true;
        }
        return true;
    }

    /**
     * Compares the text at the cursor against each type's prefix in a fixed order, and the first
     * match wins, so moving a check can change which type is reported. The two SYBASE forms call
     * next() three or two times to move the cursor that many tokens further. The
     * SQLSERVER_PREFIX_ALT form is accepted only when a ':' token and then SQLSERVER_PREFIX
     * follow; otherwise it gives OTHER. Every other match leaves the cursor on the type token.
     */
    public JDBCURLTokenizer.DBType detectDbType() {
        if (matches(ORACLE_PREFIX)) {
            return JDBCURLTokenizer.DBType.ORACLE;
        }
        if (matches(SYBASE_PREFIX_3)) {
            next();
            next();
            next();
            return JDBCURLTokenizer.DBType.SYBASE;
        }
        if (matches(SYBASE_PREFIX_2)) {
            next();
            next();
            return JDBCURLTokenizer.DBType.SYBASE;
        }
        if (matches(SQLSERVER_PREFIX_ALT)) {
            if (next() && isCurrent(':')) {
                if (next() && matches(SQLSERVER_PREFIX)) {
                    return JDBCURLTokenizer.DBType.SQLSERVER;
                }
                return JDBCURLTokenizer.DBType.OTHER;
            }
            return JDBCURLTokenizer.DBType.OTHER;
        }
        if (matches(SQLSERVER_PREFIX)) {
            return JDBCURLTokenizer.DBType.SQLSERVER;
        }
        if (matches(MYSQL_PREFIX)) {
            return JDBCURLTokenizer.DBType.MYSQL;
        }
        if (matches(POSTGRES_PREFIX)) {
            return JDBCURLTokenizer.DBType.POSTGRES;
        }
        if (matches(DB2_PREFIX)) {
            return JDBCURLTokenizer.DBType.DB2;
        }
        if (matches(ODBC_BRIDGE_PREFIX)) {
            return JDBCURLTokenizer.DBType.ODBC_BRIDGE;
        }
        return JDBCURLTokenizer.DBType.OTHER;
    }

    /**
     * Returns true when the URL is recognised for a supported type, and false as soon as an
     * expected token is missing; fields set before a failure keep their values. The SQLSERVER,
     * SYBASE and DB2 branches can also return true when input ends after the host or port, leaving
     * database null.
     */
    public boolean parse() {

        // Three prefix forms are tried in turn. Each failed seekMatch has run the cursor to the
        // end, so reset() must come before the next attempt. The first two forms also need a
        // following ':'; PREFIX_JDBC_ALT needs none.
        if (seekMatch(PREFIX_JDBC)) {
            if (!seekChar(':')) {
                return false;
            }
        } else {
            reset();
            if (seekMatch(SUBPROTOCOL_ALT)) {
                if (!seekChar(':')) {
                    return false;
                }
            } else {
                reset();
                if (!seekMatch(PREFIX_JDBC_ALT)) {
                    return false;
                }
            }
        }

        // The token after this colon is the subprotocol, and it must be a name token for
        // detectDbType to inspect it.
        if (!seekChar(':')) {
            return false;
        }

        if (!next()) {
            return false;
        };

        if (!isNameChar()) {
            return false;
        }

        dbType = detectDbType();
        if (dbType == JDBCURLTokenizer.DBType.OTHER) {
            return false;
        }
        // parseHost leaves the cursor on the token after the host. A ':' there is skipped so that
        // a number can be read as the port; otherwise the default port applies.
        if (dbType == JDBCURLTokenizer.DBType.MYSQL) {
            if (!seekMatch(SLASHES)) {
                return false;
            }
            if (!parseHost()) {
                return false;
            }
            if (isCurrent(':')) {
                if (!next()) {
                    return false;
                }
            }
            if (isNumberStart()) {
                setPort(intValue());
            } else {
                setPort(DEFAULT_MYSQL_PORT);
            }
            // When a port was read, the cursor is still on it, so one next() moves off it; the
            // database must then follow a '/'.
            if (!(isCurrent('/'))) {
                if (!next()) {
                    return false;
                }
            }
            if (!isCurrent('/')) {
                return false;
            }
            if (!next()) {
                return false;
            }
            if (!isNameChar()) {
                return false;
            };
            parseDatabase();
        }

        if (dbType == JDBCURLTokenizer.DBType.SQLSERVER) {
            if (!seekMatch(SLASHES)) {
                return false;
            }
            if (!parseHost()) {
                return false;
            }
            // Unlike the MYSQL branch, this branch accepts input that ends after the host or port,
            // and the next() after the port moves the cursor off the port token.
            if (isCurrent(':')) {
                if (!next()) {
                    return true;
                }
            }
            if (isNumberStart()) {
                setPort(intValue());
                if (!next()) {
                    return true;
                }
            } else {
                setPort(DEFAULT_SQLSERVER_PORT);
            }
            if (isCurrent('/')) {
                if (!next()) {
                    return false;
                }
                if (!isNameChar()) {
                    return false;
                };
                parseDatabase();
            } else {
                // Without a '/' path, the database is taken from the value after DATABASE_KEY and
                // '='.
                if (!seekMatch(DATABASE_KEY)) {
                    return false;
                }
                if (!seekChar('=')) {
                    return false;
                }
                if (!next()) {
                    return false;
                }
                if (!isNameChar()) {
                    return false;
                };
                parseDatabase();
            }
        }

        // No SLASHES token is required here: parseHost starts with its own next(), so the host is
        // read from the token after the cursor.
        if (dbType == JDBCURLTokenizer.DBType.SYBASE) {
            if (matches(SLASHES)) {
            }
            if (!parseHost()) {
                return false;
            }
            if (isCurrent(':')) {
                if (!next()) {
                    return true;
                }
            }
            if (isNumberStart()) {
                setPort(intValue());
                if (!next()) {
                    return true;
                }
            } else {
                setPort(DEFAULT_SYBASE_PORT);
            }
            if (isCurrent('/')) {
                if (!next()) {
                    return false;
                }
                if (!isNameChar()) {
                    return false;
                };
                parseDatabase();
            } else {
                if (!seekMatch(DATABASE_KEY)) {
                    return false;
                }
                if (!seekChar('=')) {
                    return false;
                }
                if (!next()) {
                    return false;
                }
                if (!isNameChar()) {
                    return false;
                };
                parseDatabase();
            }
        }

        // Same steps as the MYSQL branch, with the POSTGRES default port.
        if (dbType == JDBCURLTokenizer.DBType.POSTGRES) {
            if (!seekMatch(SLASHES)) {
                return false;
            }
            if (!parseHost()) {
                return false;
            }
            if (isCurrent(':')) {
                if (!next()) {
                    return false;
                }
            }
            if (isNumberStart()) {
                setPort(intValue());
            } else {
                setPort(DEFAULT_POSTGRES_PORT);
            }
            if (!(isCurrent('/'))) {
                if (!next()) {
                    return false;
                }
            }
            if (!isCurrent('/')) {
                return false;
            }
            if (!next()) {
                return false;
            }
            if (!isNameChar()) {
                return false;
            };
            parseDatabase();
        }

        // Same host and port steps as the MYSQL branch, but a missing '/' or database still
        // returns true, with only host and port set.
        if (dbType == JDBCURLTokenizer.DBType.DB2) {
            if (!seekMatch(SLASHES)) {
                return false;
            }
            if (!parseHost()) {
                return false;
            }
            if (isCurrent(':')) {
                if (!next()) {
                    return false;
                }
            }
            if (isNumberStart()) {
                setPort(intValue());
            } else {
                setPort(DEFAULT_DB2_PORT);
            }
            if (!(isCurrent('/'))) {
                if (!next()) {
                    return true;
                }
            }
            if (!isCurrent('/')) {
                return true;
            }
            if (!next()) {
                return true;
            }
            if (!isNameChar()) {
                return true;
            };
            parseDatabase();
        }

        // seekChar leaves the cursor on '@', so charAt(1) is the character right after it; a '('
        // there selects the form read by parseServiceName.
        if (dbType == JDBCURLTokenizer.DBType.ORACLE) {
            if (!seekChar('@')) {
                return false;
            }
            if (charAt(1) == '(') {
                parseServiceName();
            } else {
                if (!parseHost()) {
                    return false;
                }
                if (isCurrent(':')) {
                    if (!next()) {
                        return false;
                    }
                }
                // With a port, the database is the token after the next ':'; without one, the
                // current token is taken as the database.
                if (isNumberStart()) {
                    setPort(intValue());
                    if (!seekChar(':')) {
                        return false;
                    }
                    if (!next()) {
                        return false;
                    }
                } else {
                    setPort(DEFAULT_ORACLE_PORT);
                }
                if (!isNameChar()) {
                    return false;
                }
                parseDatabase();
            }
        }

        // For this type, the text after the next ':' is read as the host, and the result of
        // parseHost is not checked.
        if (dbType == JDBCURLTokenizer.DBType.ODBC_BRIDGE) {
            if (!seekChar(':')) {
                return false;
            }
            parseHost();
        }

        return true;
    }

    public JDBCURLTokenizer.DBType getDbType() {
        return dbType;
    }

    public void setDbType(final JDBCURLTokenizer.DBType dbType) {
        this.dbType = dbType;
    }

    public String getHost() {
        return host;
    }

    public boolean parseHost() {
        StringBuilder sb = new StringBuilder();
        if (!next()) {
            return false;
        }
        if (isNameChar()) {
            boolean needsName = false;
            while(!needsName) {
                if (isNameChar()) {
                    sb.append(tokenText());
                    if (!next()) {
                        return false;
                    }
                }
                needsName = true;
                if (isNumericAt(0)) {
                    sb.append(tokenText());
                    needsName = false;
                    if (!next()) {
                        return false;
                    }
                }
            }
            host = sb.toString();
            return true;
        }
        if (!isDigitAt(0)) {
            return false;
        }
        int offset = 0;
        for(int i = 0; i < 4; i++) {
            // Each part must start with a digit, and every part but the last must reach a dot
            // within the token, or the host is rejected.
            if (!isDigitAt(offset)) {
                return false;
            }
            sb.append(parseIntAt(offset));
            if (i < 3) {
                while (charAt(offset) != '.') {
                    offset++;
                    if (offset >= tokenLength) {
                        return false;
                    }
                }
                offset++;
                sb.append('.');
            }
        }
        // Moves past the address token; a failure here means nothing follows the host, and the
        // host is not stored.
        if (!next()) {
            return false;
        }
        host = sb.toString();
        return true;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Uses the same name/number alternation as parseHost, but end of input simply ends the name.
     * It always returns true, and if nothing is collected, database becomes an empty string.
     */
    public boolean parseDatabase() {
        StringBuilder sb = new StringBuilder();
        boolean needsName = false;
        while(!needsName) {
            if (isNameChar()) {
                sb.append(tokenText());
                if (!next()) {
                    break;
                };
            }
            needsName = true;
            if (isNumericAt(0)) {
                sb.append(tokenText());
                needsName = false;
                if (!next()) {
                    break;
                };
            }
        }
        database = sb.toString();
        return true;
    }

    /**
     * Scans every remaining token. DESCRIPTION_KEY adds the value read by appendList to the host
     * list, and SERVICE_NAME_KEY or SID_KEY adds it to the database list. The first PORT_KEY
     * followed by the opening marker and a number sets the port; a later PORT_KEY falls through to
     * the service-name check. The local builders shadow the fields, which are overwritten only
     * when something was collected, and the port falls back to DEFAULT_ORACLE_PORT.
     */
    private void parseServiceName() {
        boolean parsedPort = false;
        StringBuilder host = new StringBuilder();
        StringBuilder database = new StringBuilder();
        while(!atEnd()) {
            if (!next()) {
                break;
            }
            if (!isNameChar()) {
                continue;
            }
            if (matches(DESCRIPTION_KEY)) {
                appendList(host);
                continue;
            }
            if (matches(PORT_KEY)) {
                if (!parsedPort) {
                    if (!next()) {
                        break;
                    }
                    if (!isUnescapedOneOf(QUOTE_OPEN_CHARS)) {
                        continue;
                    }
                    if (!next()) {
                        break;
                    }
                    if (!isNumberStart()) {
                        continue;
                    }
                    port = intValue();
                    parsedPort = true;
                    continue;
                }
            }
            if (matches(SERVICE_NAME_KEY) || matches(SID_KEY)) {
                appendList(database);
                continue;
            }
        }
        if (!parsedPort) {
            this.port = DEFAULT_ORACLE_PORT;
        }
        if (host.length() > 0) {
            this.host = host.toString();
        }
        if (database.length() > 0) {
            this.database = database.toString();
        }
    }

    /**
     * Needs the next token to be an opening marker, then joins token texts until a closing marker
     * or the end. A non-empty value is added to earlier ones with a comma, so values A and then B
     * give A,B.
     */
    private void appendList(final StringBuilder destination) {
        if (!next()) {
            return;
        }
        if (!isUnescapedOneOf(QUOTE_OPEN_CHARS)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        while(next()) {
            if (isUnescapedOneOf(QUOTE_CLOSE_CHARS)) {
                break;
            }
            sb.append(tokenText());
            if (atEnd()) {
                break;
            }
        }
        if (sb.length() > 0) {
            if (destination.length() > 0) {
                destination.append(',');
            }
            destination.append(sb);
        }
    }

    /**
     * Builds a summary from label strings in STRINGS and the four fields, with host and database
     * in single quotes.
     */
    @Override
	public String toString() {
        return STRINGS[15] + dbType
                + STRINGS[13] + host + '\''
                + STRINGS[12] + port
                + STRINGS[14] + database + '\''
                + '}';
    }

    /**
     * Parses several sample URLs from STRINGS and discards all results but two. It then prints the
     * boolean result for STRINGS[11] and the summary for STRINGS[1].
     */
    public static void main(final String[] argv) {
        new JDBCURLTokenizer(STRINGS[6]).parse();
        new JDBCURLTokenizer(STRINGS[0]).parse();
        new JDBCURLTokenizer(STRINGS[3]).parse();
        new JDBCURLTokenizer(STRINGS[10]).parse();
        new JDBCURLTokenizer(STRINGS[8]).parse();
        new JDBCURLTokenizer(STRINGS[5]).parse();
        new JDBCURLTokenizer(STRINGS[2]).parse();
        new JDBCURLTokenizer(STRINGS[7]).parse();
        boolean oracleIPv6Test = new JDBCURLTokenizer(STRINGS[11]).parse();
        JDBCURLTokenizer tokenizer = new JDBCURLTokenizer(STRINGS[1]);
        tokenizer.parse();
        System.out.println(STRINGS[9] + oracleIPv6Test);
        System.out.println(STRINGS[4] + tokenizer);
    }

    /**
     * OTHER stands for any URL that detectDbType cannot classify, and parse() rejects it.
     */
    public enum DBType { ORACLE, SYBASE, SQLSERVER, MYSQL, POSTGRES, DB2, ODBC_BRIDGE, OTHER }

    /**
     * Only a one-character string is changed here, its single character XORed with 'a'; longer
     * strings pass through unchanged to xorString.
     */
    private static char[] xorChars(final String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'a';
        }
        return chars;
    }

    // Decodes an encoded string constant
    private static String xorString(final char[] chars) {
        for (int i = 0, len = chars.length; len > i; i++) {
            // XORs each character in place with a key chosen by its index modulo 5, cycling 28,
            // 114, 118, 89 and 'a'. The array passed in is modified, and the resulting string is
            // interned.
            chars[i] ^= i % 5 == 0 ? 28 : (i % 5 == 1 ? 114 : (i % 5 == 2 ? 118 : (i % 5 == 3 ? 89 : 'a')));
        }
        return new String(chars).intern();
    }

}
