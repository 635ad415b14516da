/*
 * Tokenizes the stored SQL on demand and caches both results, the literal-free text and the
 * statement type; setSql clears the caches, so the next getter parses again.
 */
package com.fenvetra.ee.util.sql;

/**
 * Normalizes SQL for reporting: each string or number literal becomes {@code ?}, so statements that
 * differ only in their values read the same. Also tells the statement's type from its first word.
 */
public class SqlNormalizer {

    private String sql;
    private String normalizedSql;
    private SQLTokenizer.StatementType statementType;

    public SqlNormalizer(final String sql) {
        setSql(sql);
    }

    public void setSql(final String sql) {
        // Null is stored as a zero-length statement, so parse never sees null and such input types
        // as OTHER.
        this.sql = sql == null ? "" : sql;
        this.normalizedSql = null;
        this.statementType = null;
    }

    public String normalize() {
        return getNormalizedSql();
    }

    public String getNormalizedSql() {
        // Null means not yet parsed; parse always sets both fields to non-null values, so one
        // parse serves both getters.
        if (normalizedSql == null) {
            parse();
        }
        return normalizedSql;
    }

    public SQLTokenizer.StatementType getStatementType() {
        if (statementType == null) {
            parse();
        }
        return statementType;
    }

    private void parse() {
        final SQLTokenizer tokens = new SQLTokenizer(sql);
        final StringBuilder out = new StringBuilder(sql.length());
        int copied = 0;
        String first = null;
        String second = null;
        // Only the first two tokens are kept, which is enough for typeOf to look past a brace or
        // read CREATE PROCEDURE.
        while (tokens.next()) {
            final String word = tokens.tokenText();
            if (first == null) {
                first = word;
            } else if (second == null) {
                second = word;
            }
            if (tokens.isLiteral()) {
                // Text between literals is copied unchanged, keeping its spacing and case; n = 'x'
                // AND m = 'y''z' becomes n = ? AND m = ?.
                out.append(sql, copied, tokens.tokenStart()).append('?');
                copied = tokens.tokenEnd();
            }
        }
        normalizedSql = out.append(sql.substring(copied)).toString();
        statementType = typeOf(first, second);
    }

    private static SQLTokenizer.StatementType typeOf(String first, final String second) {
        // Skips the opening brace of an escape call, so {CALL p(?)} is typed CALL.
        if ("{".equals(first)) {
            first = second;
        }
        if (first == null) {
            return SQLTokenizer.StatementType.OTHER;
        }
        // Comparisons are exact and case-sensitive, so a lower-case select falls through to OTHER.
        if (first.equals("SELECT") || first.equals("WITH")) {
            return SQLTokenizer.StatementType.SELECT;
        }
        if (first.equals("CALL") || first.equals("EXEC") || first.equals("EXECUTE")) {
            return SQLTokenizer.StatementType.CALL;
        }
        if ((first.equals("CREATE") || first.equals("ALTER")) && "PROCEDURE".equals(second)) {
            return SQLTokenizer.StatementType.PROCEDURE;
        }
        // Any other word equal to an enum name, such as INSERT or MERGE, maps to that type.
        for (SQLTokenizer.StatementType t : SQLTokenizer.StatementType.values()) {
            if (t.name().equals(first)) {
                return t;
            }
        }
        return SQLTokenizer.StatementType.OTHER;
    }
}
