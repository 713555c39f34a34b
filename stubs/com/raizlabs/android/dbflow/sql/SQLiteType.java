// Plain stand-in of DBFlow's SQLiteType for this build: the column types the migrations add.
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    INTEGER,
    TEXT
}
