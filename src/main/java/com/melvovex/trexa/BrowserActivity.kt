/*
 * Opens a URL in an in-app WebView under a toolbar. The title and address arrive as intent extras
 * built by getInstance, and the Up arrow simply finishes the screen.
 */
package com.melvovex.trexa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a web page or a bundled asset page under a toolbar with the given title.
 */
class BrowserActivity : BaseActivity() {

    companion object {
        private const val TITLE = "TITLE"
        private const val URL = "URL"

        fun getInstance(title: String, url: String, context: Context): Intent {
            // The TITLE and URL keys are private, so callers must build the intent here for
            // onCreate to find both extras.
            return Intent(context, BrowserActivity::class.java).putExtra(TITLE, title).putExtra(URL, url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra(TITLE)
        with(findViewById<WebView>(R.id.web_view)) {
            // A plain WebViewClient keeps tapped links inside this WebView instead of handing them
            // to an external browser.
            webViewClient = WebViewClient()
            // A missing extra falls back to an empty address instead of passing null.
            loadUrl(intent.getStringExtra(URL) ?: "")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
