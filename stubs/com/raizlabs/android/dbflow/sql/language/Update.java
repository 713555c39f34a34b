// Small working replacement of DBFlow's Update for this build: UPDATE ... SET with parameters.
package com.raizlabs.android.dbflow.sql.language;

public class Update<T> {
    private final Class<T> table;

    Update(Class<T> table) {
        this.table = table;
    }

    public From<T> set(Operator<?>... values) {
        return new From<T>("UPDATE ", table, values);
    }
}
