/*
 * Describes the app's single DBFlow database to the library: its name, its version taken from
 * AppDatabase.VERSION, one model adapter per table class, and migrations keyed by version. DBFlow
 * reads this when it opens the database. On an upgrade it runs each registered migration whose
 * version is above the stored one, up to the current version.
 */
package com.melvovex.trexa.database;

import com.melvovex.trexa.database.migration.v_2.V_2.TrexaUserAddColumn;
import com.melvovex.trexa.database.migration.v_2.V_3.TrexaDocumentIsDownloadFlag;
import com.melvovex.trexa.database.tables.Attachment_Table;
import com.melvovex.trexa.database.tables.Document;
import com.melvovex.trexa.database.tables.DocumentData_Table;
import com.melvovex.trexa.database.tables.DocumentOperations_Table;
import com.melvovex.trexa.database.tables.Document_Table;
import com.melvovex.trexa.database.tables.Template_Table;
import com.melvovex.trexa.database.tables.TrexaUser;
import com.melvovex.trexa.database.tables.TrexaUser_Table;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;

/**
 * What DBFlow's processor generates for AppDatabase: the file name, the version, the six table
 * adapters and the migrations run when upgrading to each version.
 */
public final class AppDatabase_Database extends DatabaseDefinition {
  public AppDatabase_Database(DatabaseHolder holder) {
    // Upgrading from version 1 runs both migrations in order, the user column first and then the
    // document download flag; a database at version 2 runs only the second.
    addMigration(2, new TrexaUserAddColumn(TrexaUser.class));
    addMigration(3, new TrexaDocumentIsDownloadFlag(Document.class));
    addModelAdapter(new Attachment_Table(holder, this), holder);
    addModelAdapter(new Document_Table(holder, this), holder);
    addModelAdapter(new DocumentData_Table(this), holder);
    addModelAdapter(new DocumentOperations_Table(holder, this), holder);
    addModelAdapter(new Template_Table(holder, this), holder);
    addModelAdapter(new TrexaUser_Table(this), holder);
  }

  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    return AppDatabase.class;
  }

  @Override
  public final String getDatabaseName() {
    // Changing this name would open a separate, empty database instead of renaming the existing
    // one.
    return "AppDatabase";
  }

  @Override
  public final int getDatabaseVersion() {
    return AppDatabase.VERSION;
  }
}
