// Small working replacement of DBFlow's Operator for this build: one column condition whose value is bound as a parameter.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.List;

public class Operator<T> implements SQLOperator {
    final String column;
    final String operation;
    final Object value;

    public Operator(String column, String operation, Object value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        if (value == null && operation.equals("=")) {
            sql.append(column).append(" IS NULL");
            return;
        }
        // Binds the value as a ? parameter, whereas DBFlow writes the escaped value into the SQL
        // text.
        sql.append(column).append(operation).append('?');
        args.add(value);
    }

    public static class Between<T> extends Operator<T> {
        private final Property<T> property;
        private Object second;

        public Between(Property<T> property, T first) {
            super(property.getQuery(), " BETWEEN ", property.getDBValue(first));
            this.property = property;
        }

        public Between<T> and(T second) {
            this.second = property.getDBValue(second);
            return this;
        }

        @Override
        public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
            sql.append(column).append(" BETWEEN ? AND ?");
            args.add(value);
            args.add(second);
        }
    }

    public static class NotIn<T> extends Operator<T> {
        private final Where<?> subquery;

        public NotIn(String column, Where<?> subquery) {
            super(column, " NOT IN ", null);
            this.subquery = subquery;
        }

        @Override
        public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
            sql.append(column).append(" NOT IN (");
            subquery.appendQuery(sql, args);
            sql.append(')');
        }
    }
}
