// Small working replacement of DBFlow's Delete for this build.
package com.raizlabs.android.dbflow.sql.language;

public class Delete {
    public <T> From<T> from(Class<T> table) {
        return new From<T>("DELETE FROM ", table, null);
    }
}
