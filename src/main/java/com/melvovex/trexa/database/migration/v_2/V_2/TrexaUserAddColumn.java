/*
 * DBFlow alter-table migration for the TrexaUser table. It adds a TEXT column named avatarId in
 * onPreMigrate, before the migration runs.
 */
package com.melvovex.trexa.database.migration.v_2.V_2;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.melvovex.trexa.database.tables.TrexaUser;

public class TrexaUserAddColumn extends AlterTableMigration<TrexaUser> {
    public TrexaUserAddColumn(Class<TrexaUser> table) {
        super(table);
    }

    @Override
    public void onPreMigrate() {
        addColumn(SQLiteType.TEXT,"avatarId");
    }
}
