/*
 * Checks that SqlParameterBinder.resolve, given a prepared call with a bound value, returns the
 * statement as SqlNormalizer normalizes it and not the raw text, as expected while raw SQL capture
 * is off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.sql.SqlNormalizer;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class SqlParameterBinderTest {

    @Test
    public void aCallWithBoundValuesIsNormalizedWhileRawSqlIsOff() {
        String sql = "select name from orders where id = 42";

        StatementInfo info = SqlParameterBinder.resolve(
                new PreparedSqlCall(sql, Collections.<Integer, Object>singletonMap(1, 42), 0));

        assertEquals(new SqlNormalizer(sql).getNormalizedSql(), info.getSql());
    }
}
