// Small working replacement of DBFlow's Property for this build: a table column whose conditions bind their values as parameters.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;
import com.raizlabs.android.dbflow.sql.language.Where;

public class Property<T> implements IProperty {
    protected final Class<?> table;
    private final String columnName;

    public Property(Class<?> table, String columnName) {
        this.table = table;
        this.columnName = columnName;
    }

    @Override
    public String getQuery() {
        return QueryBuilder.quoteIfNeeded(columnName);
    }

    /**
     * Only Boolean and Enum values are converted here, whereas DBFlow's operators also run values
     * through registered type converters such as its default Date converter.
     */
    public Object getDBValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    public Operator<T> eq(T value) {
        return new Operator<T>(getQuery(), "=", getDBValue(value));
    }

    public Operator<T> like(String value) {
        return new Operator<T>(getQuery(), " LIKE ", value);
    }

    public Operator<T> greaterThan(T value) {
        return new Operator<T>(getQuery(), ">", getDBValue(value));
    }

    public Operator<T> lessThan(T value) {
        return new Operator<T>(getQuery(), "<", getDBValue(value));
    }

    public Operator.Between<T> between(T value) {
        return new Operator.Between<T>(this, value);
    }

    public Operator<T> notIn(Where<?> subquery) {
        return new Operator.NotIn<T>(getQuery(), subquery);
    }
}
