// Small working replacement of DBFlow's From for this build: the statement head and its table.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.List;

public class From<T> {
    private final String head;
    final Class<T> table;
    private final Operator<?>[] values;

    From(String head, Class<T> table, Operator<?>[] values) {
        this.head = head;
        this.table = table;
        this.values = values;
    }

    public Where<T> where(SQLOperator... conditions) {
        return new Where<T>(this, conditions);
    }

    public List<T> queryList() {
        return where().queryList();
    }

    /**
     * Values become ? placeholders appended to args, whereas DBFlow writes condition and SET
     * values into the SQL text itself.
     */
    void appendQuery(StringBuilder sql, List<Object> args) {
        sql.append(head).append(FlowManager.getModelAdapter(table).getTableName());
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? " SET " : ",").append(values[i].column).append("=?");
                args.add(values[i].value);
            }
        }
    }
}
