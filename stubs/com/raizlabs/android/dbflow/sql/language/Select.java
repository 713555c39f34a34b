// Small working replacement of DBFlow's Select for this build.
package com.raizlabs.android.dbflow.sql.language;

public class Select {
    private final String columns;

    Select(String columns) {
        this.columns = columns;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<T>("SELECT " + columns + " FROM ", table, null);
    }
}
