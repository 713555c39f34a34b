package com.melvovex.trexa

import android.app.Activity
import com.melvovex.trexa.utils.UtilWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.TrexaServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: TrexaServer

    @Before
    fun setUp() {
        server = TestServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun loginScreen(): Activity = StartAppTest.follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get())

    @Test
    fun loginOpensHomeWithTheUser() {
        val login = loginScreen()
        assertEquals(LoginActivity::class.java, login.javaClass)
        val home = TestServer.login(login, "alice", "alice123")
        assertEquals(HomeActivity::class.java, home.javaClass)
        assertEquals("alice", UtilWrapper(home).currentUser!!.userName)
        assertNotNull(UtilWrapper(home).pref.getAccessToken())
    }
}
