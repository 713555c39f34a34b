/*
 * Sign-up screen whose only action opens a sign-up web page in an external browser. Closing it, by
 * the back button or the toolbar close icon, reports RESULT_CANCELED to the caller.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem

import kotlinx.android.synthetic.main.activity_sign_up.*

class SignUpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        // Any exception from startActivity, such as no app being able to view the URL, is caught
        // and printed, so the screen stays open.
        sign_up_btn.setOnClickListener { v ->
            try {
                val url_trexa = "https://www.signup-portal.example"

                var browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url_trexa))
                startActivity(browserIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // The result is set before finish so the caller receives RESULT_CANCELED; closeSlideUp runs
    // afterwards.
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        closeSlideUp()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> false
        }
    }
}
