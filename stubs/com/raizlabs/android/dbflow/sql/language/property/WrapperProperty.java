// Plain stand-in of DBFlow's WrapperProperty for this build: a column whose model value (an enum) is stored by name.
package com.raizlabs.android.dbflow.sql.language.property;

public class WrapperProperty<T, V> extends Property<V> {
    public WrapperProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }
}
