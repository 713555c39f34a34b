/*
 * Logs in through the launched login screen against the fresh server that ServerTest starts, then
 * checks that the home screen follows with the user stored, an access token kept and the version
 * label shown.
 */
package com.melvovex.trexa

import android.app.Activity
import com.melvovex.trexa.utils.UtilWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest : ServerTest() {

    private fun loginScreen(): Activity = TestServer.launch()

    @Test
    fun loginOpensHomeWithTheUser() {
        val login = loginScreen()
        // A fresh start lands on login because TestServer.start marks the tutorial as already
        // shown.
        assertEquals(LoginActivity::class.java, login.javaClass)
        val home = TestServer.login(login, "alice", "alice123")
        assertEquals(HomeActivity::class.java, home.javaClass)
        assertEquals("alice", UtilWrapper(home).currentUser!!.userName)
        assertNotNull(UtilWrapper(home).pref.getAccessToken())
        assertEquals("Version 1.0", home.findViewById<android.widget.TextView>(R.id.version_number).text.toString())
    }
}
