// Small working replacement of DBFlow's Where for this build: builds the query with its values as parameters and runs it.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {
    private final From<T> from;
    private final OperatorGroup conditions = OperatorGroup.clause();
    private final List<String> orderBy = new ArrayList<>();
    private final List<String> groupBy = new ArrayList<>();
    private int limit = -1;

    Where(From<T> from, SQLOperator... conditions) {
        this.from = from;
        for (SQLOperator condition : conditions) {
            this.conditions.and(condition);
        }
    }

    public Where<T> and(SQLOperator condition) {
        conditions.and(condition);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        orderBy.add(property.getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    public Where<T> orderBy(NameAlias nameAlias, boolean ascending) {
        orderBy.add(nameAlias.getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    public Where<T> groupBy(IProperty... properties) {
        for (IProperty property : properties) {
            groupBy.add(property.getQuery());
        }
        return this;
    }

    public Where<T> limit(int count) {
        limit = count;
        return this;
    }

    void appendQuery(StringBuilder sql, List<Object> args) {
        from.appendQuery(sql, args);
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ");
            conditions.appendConditionToQuery(sql, args);
        }
        if (!groupBy.isEmpty()) {
            sql.append(" GROUP BY ").append(join(groupBy));
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(join(orderBy));
        }
        if (limit >= 0) {
            sql.append(" LIMIT ").append(limit);
        }
    }

    private static String join(List<String> parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            out.append(out.length() > 0 ? "," : "").append(part);
        }
        return out.toString();
    }

    public List<T> queryList() {
        return query(false);
    }

    /**
     * Stops reading after the first row but adds no LIMIT to the SQL, whereas DBFlow's querySingle
     * sets a limit of 1 before it queries.
     */
    public T querySingle() {
        List<T> list = query(true);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<T> query(boolean single) {
        StringBuilder sql = new StringBuilder();
        List<Object> args = new ArrayList<>();
        appendQuery(sql, args);
        String[] selectionArgs = new String[args.size()];
        for (int i = 0; i < selectionArgs.length; i++) {
            // Each value is passed to rawQuery as a string selection argument, whereas DBFlow
            // writes escaped values straight into the SQL text.
            selectionArgs[i] = args.get(i) == null ? null : args.get(i).toString();
        }
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(from.table);
        List<T> list = new ArrayList<>();
        FlowCursor cursor = FlowManager.getWritableDatabaseForTable(from.table).rawQuery(sql.toString(), selectionArgs);
        try {
            while ((!single || list.isEmpty()) && cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                list.add(model);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private DatabaseStatement compile(DatabaseWrapper database) {
        StringBuilder sql = new StringBuilder();
        List<Object> args = new ArrayList<>();
        appendQuery(sql, args);
        DatabaseStatement statement = database.compileStatement(sql.toString());
        for (int i = 0; i < args.size(); i++) {
            Object arg = args.get(i);
            if (arg instanceof Number) {
                statement.bindNumberOrNull(i + 1, (Number) arg);
            } else {
                statement.bindStringOrNull(i + 1, arg == null ? null : arg.toString());
            }
        }
        return statement;
    }

    public long longValue() {
        return longValue(FlowManager.getWritableDatabaseForTable(from.table));
    }

    private long longValue(DatabaseWrapper database) {
        DatabaseStatement statement = compile(database);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public boolean hasData(DatabaseWrapper database) {
        return longValue(database) > 0;
    }

    public long executeUpdateDelete() {
        DatabaseStatement statement = compile(FlowManager.getWritableDatabaseForTable(from.table));
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
