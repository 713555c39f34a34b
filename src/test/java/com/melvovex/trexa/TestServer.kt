package com.melvovex.trexa

import android.app.Activity
import android.os.AsyncTask
import android.os.Looper
import com.melvovex.trexa.common.Prefs
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.TrexaServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The server replacement on a free loopback port, on a fresh copy of its shipped data folder. */
object TestServer {
    /** The data folder of the last server started; it holds the server's state.json. */
    lateinit var dataDir: File

    fun start(): TrexaServer {
        val dir = Files.createTempDirectory("trexa-data").toFile()
        dataDir = dir
        File("stubs/server/data").copyRecursively(dir)
        val server = TrexaServer(0, dir)
        server.start()
        com.melvovex.trexa.web.NetWorkUtils.release()
        // EventBus keeps its subscribers, earlier tests' screens among them, in a static instance.
        org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the folders it first saw, and each test has folders of its own.
        (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.saveServerURL(server.baseUrl)
        prefs.setValue(Prefs.IS_TUTORIAL_SHOWN, true)
        return server
    }

    /** Lets the background tasks of a test finish within it, so none lands in the next test. */
    fun drain() {
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        repeat(2) { waitFor { pool.activeCount == 0 && pool.queue.isEmpty() } }
        // Image loads and web callbacks post back to the main looper a little later.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
    }

    /** Runs the main looper until the condition holds, letting background tasks finish meanwhile. */
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        }
    }

    /** How many descriptors of this process have the file open. */
    fun openFiles(file: File) = File("/proc/self/fd").listFiles()!!
        .count { runCatching { Files.readSymbolicLink(it.toPath()) == file.toPath().toRealPath() }.getOrDefault(false) }

    /** Starts the app from its launcher activity and follows it to the screen it stays on. */
    fun launch(): Activity = StartAppTest.follow(org.robolectric.Robolectric.buildActivity(SplashActivity::class.java).setup().get())

    /** Starts the app and logs in as the user, to the home screen. */
    fun home(user: String = "alice", password: String = "alice123") = login(launch(), user, password) as HomeActivity

    /** Logs in through the login screen, as a user does, and returns the screen it leads to. */
    fun login(login: Activity, user: String, password: String): Activity {
        login.findViewById<android.widget.EditText>(R.id.user_edtx).setText(user)
        login.findViewById<android.widget.EditText>(R.id.pwd_edtx).setText(password)
        login.findViewById<android.view.View>(R.id.login_btn).performClick()
        return open(next(login))
    }

    /** Waits for the next screen that the activity starts and returns its intent. */
    fun next(from: Activity): android.content.Intent {
        var next: android.content.Intent? = null
        waitFor { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /** Builds and shows the screen that the intent names. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: android.content.Intent): T =
        org.robolectric.Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
}

/** Base of the tests that run against the server replacement: a fresh server for each test. */
abstract class ServerTest {
    lateinit var server: TrexaServer

    @Before
    fun startServer() {
        server = TestServer.start()
    }

    @After
    fun stopServer() {
        TestServer.drain()
        server.stop()
    }
}
