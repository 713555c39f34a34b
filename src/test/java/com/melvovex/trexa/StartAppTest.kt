package com.melvovex.trexa

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app as Android does (TrexaApp, then the launcher activity, then the intents it sends)
 * and prints the screen reached with its visible texts; the README's start command runs this class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {

    @Test
    fun freshStartShowsIntroThenLogin() {
        val intro = follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        assertEquals(AppIntroActivity::class.java, intro.javaClass)
        report(intro)
        Robolectric.buildActivity(AppIntroActivity::class.java).setup().recreate() // turned: the slides come back
        intro.findViewById<View>(R.id.done_btn).performClick()
        assertEquals(LoginActivity::class.java, follow(intro).javaClass)
    }

    companion object {
        /** Follows the intents an activity sent until one that stays open; system requests (permissions) are passed over. */
        fun follow(start: Activity): Activity {
            var activity = start
            while (true) {
                val next: Intent = shadowOf(activity).nextStartedActivity ?: return activity
                if (next.component == null) continue
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(cls, next).setup().get()
            }
        }

        fun report(activity: Activity) {
            val root = activity.window.decorView
            val texts = ArrayList<String>()
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            println("Activity: " + activity.javaClass.name)
            println("Texts: " + texts.joinToString(" | "))
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            FileOutputStream("target/" + activity.javaClass.simpleName + ".png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
