/*
 * Routes the app launch without a layout of its own. A first run goes to the intro, a stored
 * access token goes to HomeActivity, and otherwise LoginActivity opens. The splash then finishes
 * so it is not left in the back stack.
 */
package com.melvovex.trexa

import android.content.Intent
import android.os.Bundle

import com.melvovex.trexa.common.Prefs
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing key defaults to false, so a fresh install always sees AppIntroActivity first.
        var isTutorialShown = Prefs(this).pref.getBoolean("IS_TUTORIAL_SHOWN", false)
        if (!isTutorialShown) {
            startActivity(Intent(this, AppIntroActivity::class.java))

        } else if (u.pref.getAccessToken() != null) {
            var homeIntent: Intent
            // Extras, for example from a tapped notification, are logged and passed on as JSON.
            if (intent.extras != null) {
                AppLogger.infoLog(Utils.bundleToString(intent.extras));
                homeIntent = HomeActivity.getNotificationInstance(this, true, true, Utils.bundleToJson(intent.extras))
            } else {
                homeIntent = HomeActivity.getInstance(this, true)
            }
            startActivity(homeIntent)
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        finish()
    }
}
