/*
 * Holds lazily created helpers for one Context and keeps the current user in step between
 * preferences and the user repository. cachedUser is refreshed on every read and write and is the
 * value saveCurrentUser persists.
 */
package com.melvovex.trexa.utils

import android.content.Context
import com.melvovex.trexa.common.Prefs
import com.melvovex.trexa.database.repo.UserRepo
import com.melvovex.trexa.database.tables.TrexaUser
import java.sql.SQLException

class UtilWrapper(val context: Context) {

    private var cachedUser: TrexaUser? = null

    /**
     * The JvmName annotations rename the accessors, because the default getCurrentUser and
     * setCurrentUser names would clash on the JVM with the explicit methods below.
     */
    var currentUser: TrexaUser?
        @JvmName("readCurrentUser") get() = getCurrentUser()
        @JvmName("writeCurrentUser") set(value) = setCurrentUser(value)

    val pref by lazy {
        Prefs(context)
    }

    val msgUtils by lazy {
        MessageUtils(context)
    }

    val logger by lazy {
        AppLogger.getLogger(context.javaClass)
    }

    private val userRepo by lazy {
        UserRepo(context)
    }

    fun getCurrentUser(): TrexaUser? {
        cachedUser = pref.getCurrentUser()
        return cachedUser
    }

    /**
     * Does nothing if no user has been read or set yet.
     */
    fun saveCurrentUser() {
        this.cachedUser?.also {
            userRepo.update(it)
            pref.saveCurrentUser(it)
        }
    }

    /**
     * Stores and caches the value returned by updateByServerId rather than the argument. If that
     * call throws SQLException, prefs and cache stay unchanged.
     */
    @Throws(SQLException::class)
    fun setCurrentUser(user: TrexaUser?) {
        val newUser = userRepo.updateByServerId(user)
        pref.saveCurrentUser(newUser)
        this.cachedUser = newUser
    }

    fun logout() {
        pref.clearAccessToken()
    }

    /**
     * Counts as logged in whenever an access token is stored. logout clears only that token.
     */
    fun isLoggedIn(): Boolean {

        return pref.getAccessToken() != null
    }

}
