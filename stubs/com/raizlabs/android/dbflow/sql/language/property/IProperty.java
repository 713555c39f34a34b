// Plain stand-in of DBFlow's IProperty for this build: something that names a column or expression in SQL.
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
    String getQuery();
}
