// Small working replacement of DBFlow's SQLite query entry point for this build.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class SQLite {
    public static Select select(IProperty... properties) {
        StringBuilder columns = new StringBuilder();
        for (IProperty property : properties) {
            columns.append(columns.length() > 0 ? "," : "").append(property.getQuery());
        }
        return new Select(columns.length() > 0 ? columns.toString() : "*");
    }

    /**
     * Takes no properties and always counts rows with COUNT(*), whereas DBFlow's selectCountOf
     * accepts properties to count.
     */
    public static Select selectCountOf() {
        return new Select("COUNT(*)");
    }

    public static Delete delete() {
        return new Delete();
    }

    public static <T> From<T> delete(Class<T> table) {
        return delete().from(table);
    }

    public static <T> Update<T> update(Class<T> table) {
        return new Update<T>(table);
    }
}
