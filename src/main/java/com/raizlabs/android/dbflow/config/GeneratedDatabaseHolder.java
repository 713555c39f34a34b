package com.raizlabs.android.dbflow.config;

import com.melvovex.trexa.database.AppDatabase_Database;
import com.raizlabs.android.dbflow.converter.DateConverter;

import java.util.Date;

/**
 * What DBFlow's processor generates: the type converters and the app's database, whose
 * constructor registers its tables. FlowManager.init loads this class by name.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    typeConverters.put(Date.class, new DateConverter());
    new AppDatabase_Database(this);
  }
}
