/*
 * Holds the database schema version number, which is currently 3.
 */
package com.melvovex.trexa.database;

public class AppDatabase {
    public static final int VERSION=3;
}
