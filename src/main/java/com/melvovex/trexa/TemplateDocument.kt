/*
 * Template document screen with a toolbar and an Up arrow. Callers build its launch intent with
 * getIntent, which stores the Template under the ITEM extra.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import com.melvovex.trexa.database.tables.Template

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_template_document.*

class TemplateDocument : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_document)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true);
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The Up arrow is routed through onBackPressed so both exits behave the same; other items
        // are not consumed.
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return false
        }
    }

    companion object {
        fun getIntent(context: Context, template: Template): Intent {
            val intent = Intent(context, TemplateDocument::class.java)
            // The cast selects the Serializable overload of putExtra, so a Template must be
            // Serializable and is read back with the key ITEM.
            intent.putExtra("ITEM", template as Serializable)
            return intent
        }
    }
}
