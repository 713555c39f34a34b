/*
 * Adds an INTEGER column named isFilesDownloaded to the Document table before the migration runs,
 * which gives Document's boolean download flag a column to be stored in.
 */
package com.melvovex.trexa.database.migration.v_2.V_3;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.melvovex.trexa.database.tables.Document;

/**
 * Migration class to add the isFilesDownloaded column
 *
 */
public class TrexaDocumentIsDownloadFlag extends AlterTableMigration<Document> {

    public TrexaDocumentIsDownloadFlag(Class<Document> table) {
        super(table);
    }

    @Override
    public void onPreMigrate() {
        addColumn(SQLiteType.INTEGER, "isFilesDownloaded");
    }

}
