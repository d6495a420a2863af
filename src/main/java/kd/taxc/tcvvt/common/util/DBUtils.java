/*
 * Runs SQL on a named database route and turns the result set into a list of maps, one per row,
 * each keyed by column label. The form without parameters passes an empty array to the form that
 * takes them.
 */
package kd.taxc.tcvvt.common.util;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Plain SQL queries on a DB route; each row is a map of column label to value.
 */
public class DBUtils {

    public static List<Map<String, Object>> query(String route, String sql) {
        return query(route, sql, new Object[0]);
    }

    public static List<Map<String, Object>> query(String route, String sql, Object[] params) {
        return DB.query(DBRoute.of(route), sql, params, resultSet -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                // Sized to the column count. Labels follow SQL aliases, so when two columns share
                // a label only the later value is kept.
                Map<String, Object> row = new HashMap<>(metaData.getColumnCount());
                // JDBC numbers columns from 1 up to the column count.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
