/*
 * Shows the signed-in user's settings: name, email, a round profile picture, a template-gallery
 * switch, the version number and buttons that open other screens. loadData copies the user from u
 * into currentUser and fills the views. It runs in onCreate and again when UserDetailActivity
 * returns RESULT_OK for request 101. The switch writes its changes back through
 * u.pref.saveCurrentUser, and the picture is always reloaded from its local file with caching
 * bypassed.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.graphics.drawable.VectorDrawableCompat
import android.view.MenuItem

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.database.tables.TrexaUser
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.CircleTransform
import com.melvovex.trexa.utils.Utils

import kotlinx.android.synthetic.main.activity_settings.*

class Settings : BaseActivity() {
    // Created on first use, once the activity exists, because it needs this as its argument.
    val fileUtils: TrexaFileUtils by lazy {
        TrexaFileUtils(this)
    }
    // Stays null until loadData runs, and the switch listener ignores changes while it is null.
    var currentUser: TrexaUser? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Fires on user taps and also when loadData sets isChecked to a different value; in that
        // case the same value is saved straight back.
        show_recent_template_switch.setOnCheckedChangeListener { buttonView, isChecked ->
            currentUser?.let {
                currentUser?.isToShowTemplateGallery = isChecked
                u.pref.saveCurrentUser(currentUser!!)
            }
        }

        // Request code 101: reload the user data when the detail screen reports a change
        user_section.setOnClickListener { v ->
            startActivityForResult(Intent(this@Settings, UserDetailActivity::class.java), 101)
        }

        change_pwd.setOnClickListener { view ->
            startActivity(Intent(this@Settings, ChangePassword::class.java))
        }

        help_btn.setOnClickListener { view ->
            startActivity(BrowserActivity.getInstance(getString(R.string.lbl_help), getString(R.string.trexa_help_url), this@Settings))
        }

        about_btn.setOnClickListener { v -> startActivity(AboutActivity.getInstance(this@Settings)) }
        logout_btn.setOnClickListener { v -> logout() }
        feed_back_btn.setOnClickListener { view -> sendFeedBack() }
        loadData()
        version_number.text = Utils.getVersionNumber(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as RESULT_CANCELED from the back button, leaves the shown data as
        // it is.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            loadData()
        }
    }

    private fun loadData() {
        // Requires u.currentUser to be non-null at this point.
        currentUser = u.currentUser!!
        currentUser?.let {
            show_recent_template_switch.isChecked = currentUser?.isToShowTemplateGallery!!
            user_name_txvw.text = it.fullName
            // A null email is shown as an empty field rather than the text null.
            user_email_txvw.text = it.email ?: ""
            show_recent_template_switch.isChecked = it.isToShowTemplateGallery

            loadUserPicFromFile(currentUser!!)

        }
    }

    private fun sendFeedBack() {
        // Four blank lines leave room for the user's message above the separator, which is
        // followed by the app version, Android version and device name on separate lines.
        val body = "\n\n\n\n" + "----------------------------" + "\n" + Utils.getVersionNumber(this) + "\n" + Utils.getAndroidVersion() + "\n" + Utils.getDeviceName()
        val selectorIntent = Intent(Intent.ACTION_SENDTO)
        selectorIntent.type = "text/html"
        // A mailto URI with ACTION_SENDTO limits the choice of handlers to email apps.
        selectorIntent.data = Uri.parse("mailto:" + getString(R.string.feedback_email))
        selectorIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.lbl_feedback_subject))
        selectorIntent.putExtra(Intent.EXTRA_TEXT, body)
        // When no app can handle the intent, the tap does nothing instead of throwing.
        if (selectorIntent.resolveActivity(packageManager) != null) {
            startActivity(selectorIntent)
        }
    }

    private fun loadUserPicFromFile(currentUser: TrexaUser) {
        AppLogger.infoLog("Loading from local")
        val file = fileUtils.getProfilePicFile(currentUser._id)
        val defaultDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_user_placeholder_gray, theme)
        // invalidate drops any cached bitmap for this file and NO_CACHE skips the memory cache, so
        // a picture just replaced in UserDetailActivity appears instead of the old one.
        Picasso.with(this).invalidate(file)
        Picasso.with(this).load(file).memoryPolicy(MemoryPolicy.NO_CACHE)
                .resizeDimen(R.dimen.setting_profile_pic_size, R.dimen.setting_profile_pic_size)
                .placeholder(defaultDrawable)
                .transform(CircleTransform()).centerCrop().into(user_imgvw)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the toolbar Up arrow is handled, as a back press; other items return false and are
        // not consumed here.
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> false
        }
    }
}
