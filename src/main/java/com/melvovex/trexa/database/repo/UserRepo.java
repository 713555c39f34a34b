/*
 * Saves TrexaUser rows through BaseRepository, matching an incoming user to a stored one by both
 * user id and server URL. This keeps the same user id on two servers as two separate rows.
 * updateByServerId merges into the stored row when one is found and saves the incoming object
 * otherwise.
 */
package com.melvovex.trexa.database.repo;

import android.content.Context;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.melvovex.trexa.database.tables.TrexaUser;
import com.melvovex.trexa.database.tables.TrexaUser_Table;

import java.sql.SQLException;

public class UserRepo extends BaseRepository<TrexaUser> {

    public UserRepo(Context context) {
        super(context, TrexaUser.class);
    }

    /**
     * Both conditions must match; querySingle yields the first matching row, or null when none
     * exists.
     */
    private TrexaUser findByUserName(final String name, final String serverURL) throws SQLException {
        return SQLite
                .select()
                .from(TrexaUser.class)
                .where(TrexaUser_Table.userName.eq(name))
                .and(TrexaUser_Table.serverURL.eq(serverURL))
                .querySingle();
    }

    private TrexaUser findByUserId(final Long userId, final String serverURL) throws SQLException {
        return SQLite
                .select()
                .from(TrexaUser.class)
                .where(TrexaUser_Table.userId.eq(userId))
                .and(TrexaUser_Table.serverURL.eq(serverURL))
                .querySingle();
    }

    /**
     * When a stored row matches, the server fields are copied onto it and that loaded object is
     * saved instead, so the existing row is updated rather than a second one inserted.
     */
    public TrexaUser updateByServerId(TrexaUser user) throws SQLException {
        TrexaUser existingUser = findByUserId(user.getUserId(), user.getServerURL());
        if (existingUser != null) {
            existingUser.copyServerFields(user);
            user = existingUser;
        }
        return save(user);
    }

    /**
     * Returns null for every id, so no user can be loaded by local row id through this repository.
     */
    @Override
    public TrexaUser findById(long id) {
        return null;
    }
}
