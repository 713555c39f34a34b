/*
 * Drives the app's account screens under Robolectric against the server at server.baseUrl, and
 * checks both what the UI shows and what the server then holds. Each test starts from loginScreen.
 * It moves between screens by opening the intent the previous screen started, through open.
 * settings() logs in as alice and goes through the home drawer. The click, type, row and
 * dialogText helpers act on views and read the latest dialog's message. Work that runs in the
 * background is awaited with TestServer.waitFor conditions before asserting. account() calls
 * api/user-account directly with a bearer token, so server-side effects are checked apart from the
 * app's local state.
 */
package com.melvovex.trexa

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.melvovex.trexa.common.Prefs
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.web.NetWorkUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Server address, login errors, forgot password, sign-up, settings, profile, password, about, logout. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : ServerTest() {

    private fun loginScreen(): Activity = TestServer.launch()

    /** Opens the screen the activity started. */
    private fun open(from: Activity): Activity = TestServer.open(shadowOf(from).nextStartedActivity)

    /**
     * Logs in as alice and picks nav_settings from the home drawer, then opens the screen that
     * selection started; the cast expects login to land on HomeActivity.
     */
    private fun settings(): Activity {
        val home = TestServer.login(loginScreen(), "alice", "alice123") as HomeActivity
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_settings))
        return open(home)
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    /**
     * Gives null when no dialog has been shown or the latest one has no message view, so a
     * comparison with an expected string is false rather than a crash.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun row(a: Activity, position: Int) {
        // Idling the main looper lets the list lay out first; before that,
        // findViewHolderForAdapterPosition can return null and the !! would throw.
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<RecyclerView>(R.id.recycle_view).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The account as the server gives it for a token, or the status code of a refusal. */
    private fun account(token: String): String {
        // A 200 reply gives the account body; any other reply gives its status code as text, so a
        // revoked token reads as "401", which the logout test waits for.
        val c = URL(server.baseUrl + "api/user-account").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        return if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else c.responseCode.toString()
    }

    @Test
    fun serverAddressIsCheckedThenSavedWithASlash() {
        // With no server URL saved, launching lands on ServerUrlActivity instead of login, as the
        // next assertion expects.
        Prefs(RuntimeEnvironment.getApplication()).saveServerURL("")
        val screen = loginScreen()
        assertEquals(ServerUrlActivity::class.java, screen.javaClass)
        click(screen, R.id.custom_url_txvw)
        // A reachable host whose path is not a server must be refused with err_invalid_server_url,
        // and the screen must stay open.
        type(screen, R.id.server_url_edtx, server.baseUrl + "nothing")
        click(screen, R.id.submit_btn)
        TestServer.waitFor { dialogText() == screen.getString(R.string.err_invalid_server_url) }
        assertFalse(screen.isFinishing)
        // The other mode: protocol + subdomain + the layout's domain label.
        click(screen, R.id.trexa_url_txvw)
        // With no subdomain typed, the check fails at once with err_invalid_url, so this assertion
        // needs no wait.
        click(screen, R.id.submit_btn)
        assertEquals(screen.getString(R.string.err_invalid_url), dialogText())
        click(screen, R.id.protocol_txvw)
        type(screen, R.id.sub_domain_edtx, "nosuch")
        click(screen, R.id.submit_btn)
        TestServer.waitFor { dialogText() == screen.getString(R.string.err_invalid_server_url) }
        assertEquals("http://nosuch.example.com/", Prefs(screen).getServerUrl())
        click(screen, R.id.custom_url_txvw)
        type(screen, R.id.server_url_edtx, "nosuch.example.com") // no protocol
        // Keeping the dialog shown so far lets the wait tell the new error apart from the
        // identical earlier one.
        val shown = ShadowDialog.getLatestDialog()
        click(screen, R.id.submit_btn)
        TestServer.waitFor { ShadowDialog.getLatestDialog() !== shown && dialogText() == screen.getString(R.string.err_invalid_server_url) }
        // A fresh instance of the screen must open with the custom URL field visible, after custom
        // mode was chosen on the first one.
        val again = org.robolectric.Robolectric.buildActivity(ServerUrlActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.custom_url_container).visibility)
        // The base URL typed without its trailing slash must be accepted, finish the screen with
        // RESULT_OK, and be saved equal to server.baseUrl.
        type(screen, R.id.server_url_edtx, server.baseUrl.trimEnd('/'))
        click(screen, R.id.submit_btn)
        TestServer.waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(server.baseUrl, Prefs(screen).getServerUrl())
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        val login = loginScreen()
        // An empty user name is refused locally with err_invalid_username, before any request.
        click(login, R.id.login_btn)
        assertEquals(login.getString(R.string.err_invalid_username), dialogText())
        type(login, R.id.user_edtx, "alice")
        type(login, R.id.pwd_edtx, "wrong")
        click(login, R.id.login_btn)
        // The server's own message is shown word for word, and no next activity means login did
        // not go on.
        TestServer.waitFor { dialogText() == "Bad credentials" }
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun forgotPasswordAsksTheServer() {
        val login = loginScreen()
        click(login, R.id.forgot_pwd)
        val forgot = open(login)
        type(forgot, R.id.email_edtx, "nobody@example.com")
        click(forgot, R.id.submit_btn)
        // An unknown address gets the server's refusal text. After pwd_radio_btn is selected, the
        // known address gets success_forgot_pwd_msg.
        TestServer.waitFor { dialogText() == "No account uses this e-mail address" }
        click(forgot, R.id.pwd_radio_btn)
        type(forgot, R.id.email_edtx, "alice@example.com")
        click(forgot, R.id.submit_btn)
        TestServer.waitFor { dialogText() == forgot.getString(R.string.success_forgot_pwd_msg) }
    }

    @Test
    fun signUpOpensItsPage() {
        val login = loginScreen()
        click(login, R.id.sign_up_btn)
        val signUp = open(login)
        // The sign-up screen's button only starts an ACTION_VIEW intent for the portal; only the
        // intent is checked, and nothing is loaded.
        click(signUp, R.id.sign_up_btn)
        val page = shadowOf(signUp).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://www.signup-portal.example", page.dataString)
    }

    @Test
    fun settingsRowsOpenTheirScreensAndAboutLeadsToALicencePage() {
        val settings = settings()
        val switch = settings.findViewById<CompoundButton>(R.id.show_recent_template_switch)
        // Whatever the switch's starting state, after the tap its checked value must equal the
        // current user's isToShowTemplateGallery.
        switch.performClick()
        assertEquals(switch.isChecked, UtilWrapper(settings).currentUser!!.isToShowTemplateGallery)
        // For each row, only the class of the started component is compared; none of these screens
        // is launched.
        for ((id, screen) in listOf(R.id.user_section to UserDetailActivity::class.java,
                R.id.change_pwd to ChangePassword::class.java, R.id.help_btn to BrowserActivity::class.java)) {
            click(settings, id)
            assertEquals(screen.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }
        click(settings, R.id.about_btn)
        val about = open(settings)
        // Row 2 of the about list leads to the licence list, whose row 0 opens a browser screen
        // showing the bundled retrofit licence.
        row(about, 2)
        val licences = open(about)
        row(licences, 0)
        val browser = open(licences)
        assertEquals("file:///android_asset/licenses/retrofit.html", shadowOf(browser.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // Opening the asset throws if the page is not packaged, so this proves the loaded URL
        // points at a real file.
        browser.assets.open("licenses/retrofit.html").close()
    }

    @Test
    fun profileEditIsSavedOnTheServer() {
        val settings = settings()
        click(settings, R.id.user_section)
        val detail = open(settings)
        type(detail, R.id.first_name_edtx, "Alicia")
        type(detail, R.id.email_edtx, "alicia@example.com")
        // Save is a menu item, so it is clicked through the shadow rather than through a view.
        shadowOf(detail).clickMenuItem(R.id.action_save)
        TestServer.waitFor { detail.isFinishing }
        // The token saved by the app is used to read the account from the server. If the check
        // fails, the body is its message.
        val account = account(UtilWrapper(detail).pref.getAccessToken()!!.access_token)
        assertTrue(account, account.contains("Alicia") && account.contains("alicia@example.com"))
        // The settings screen refreshes the shown name only when handed this RESULT_OK. "Smith" is
        // the account's existing last name.
        shadowOf(settings).receiveResult(detail.intent, Activity.RESULT_OK, null)
        assertEquals("Alicia Smith", settings.findViewById<TextView>(R.id.user_name_txvw).text.toString())
    }

    @Test
    fun profilePictureFromCameraOrGalleryIsUploadedThenRemoved() {
        val settings = settings()
        // The grant and the resolve infos let both the camera and the gallery intents resolve to a
        // placeholder activity, so the detail screen starts them.
        shadowOf(settings.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        for (action in listOf(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK))
            shadowOf(settings.packageManager).addResolveInfoForIntent(Intent(action).apply { if (action == Intent.ACTION_PICK) data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI },
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app"; name = action } })
        // Opens the picture options dialog and taps an option. As used below, 0 answers through
        // EXTRA_OUTPUT, 1 through a returned Uri, and 2 leaves the server with no picture.
        fun choose(detail: Activity, option: Int) {
            click(detail, R.id.edit_image_button)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
        }
        fun detail(): Activity {
            click(settings, R.id.user_section)
            return open(settings)
        }
        fun pictureAction(option: Int) = detail().also { choose(it, option) }
        /** Saves the screen and returns the picture the server then serves, if any. */
        fun save(detail: Activity): ByteArray? {
            shadowOf(detail).clickMenuItem(R.id.action_save)
            TestServer.waitFor { detail.isFinishing }
            val u = UtilWrapper(detail)
            // Fetches the thumbnail the server serves for the user, with the token as a query
            // parameter; any non-200 reply counts as no picture.
            val c = URL(server.baseUrl + "public/user/${u.currentUser!!.userId}/thumb?token=" + u.pref.getAccessToken()!!.access_token).openConnection() as HttpURLConnection
            return if (c.responseCode == 200) c.inputStream.readBytes() else null
        }
        /** Answers the camera or gallery with a PNG of the given width. */
        fun answer(detail: Activity, option: Int, width: Int) {
            val request = shadowOf(detail).nextStartedActivity
            val png = File(detail.cacheDir, "pick.png")
            (request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.let { detail.contentResolver.openOutputStream(it) } ?: png.outputStream())
                .use { Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            shadowOf(detail).receiveResult(request, Activity.RESULT_OK, if (option == 0) null else Intent().setData(Uri.fromFile(png)))
            // The safe cast keeps the condition false until a ProgressDialog exists; the wait ends
            // once it is hidden, that is, once the picture has been processed.
            TestServer.waitFor { (ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing == false }
        }
        fun picture(option: Int, width: Int) = save(pictureAction(option).also { answer(it, option, width) })
        // The app's local copy of the profile picture, compared byte for byte with what the server
        // serves.
        val local = TrexaFileUtils(settings).getProfilePicFile(UtilWrapper(settings).currentUser!!._id)
        // Camera at 400 pixels wide, then gallery at 200. Each must come back from the server with
        // the same width and the same bytes as the local copy.
        for ((option, width) in listOf(0 to 400, 1 to 200)) {
            val thumb = picture(option, width)
            assertArrayEquals(local.readBytes(), thumb)
            assertEquals(width, BitmapFactory.decodeByteArray(thumb, 0, thumb!!.size).width)
            // JPEG data starts with byte 0xFF and PNG data with 0x89, so this shows the PNG answer
            // was re-encoded.
            assertEquals(0xFF.toByte(), thumb[0]) // scaled to a JPEG
        }
        // A gallery pick given up keeps the picture picked before it, and a save that leaves the
        // stored picture as it is keeps its local copy whole.
        val twice = pictureAction(1)
        // Picks a 300-wide image, then opens the gallery again and cancels it below; the save must
        // still upload the 300-wide picture.
        answer(twice, 1, 300)
        choose(twice, 1)
        shadowOf(twice).receiveResult(shadowOf(twice).nextStartedActivity, Activity.RESULT_CANCELED, null)
        val kept = save(twice)
        assertEquals(300, BitmapFactory.decodeByteArray(kept, 0, kept!!.size).width)
        // Opening the detail again and saving without changes must serve the same bytes, and the
        // local file must still match them.
        assertArrayEquals(kept, save(detail()))
        assertArrayEquals(kept, local.readBytes())
        // Option 2 removes the picture: the server serves none and the local copy is deleted.
        assertNull(save(pictureAction(2)))
        assertFalse(local.exists())
    }

    @Test
    fun changePasswordChecksThenAsksTheServer() {
        val settings = settings()
        click(settings, R.id.change_pwd)
        val screen = open(settings)
        fun submit(current: String, new: String, confirm: String) {
            type(screen, R.id.current_pwd_edtx, current)
            type(screen, R.id.new_pwd_edtx, new)
            type(screen, R.id.cnf_pwd_edtx, confirm)
            click(screen, R.id.submit_btn)
        }
        // A three-character password and a mismatched confirmation are refused locally with their
        // own strings, so these assertions need no wait.
        submit("alice123", "abc", "abc")
        assertEquals(screen.getString(R.string.err_invalid_pwd), dialogText())
        submit("alice123", "secret1", "secret2")
        assertEquals(screen.getString(R.string.err_new_cnf_not_matched), dialogText())
        submit("wrong", "secret1", "secret1")
        // A wrong current password comes back from the server and is shown as a toast, not a
        // dialog.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "The current password is not correct" }
        submit("alice123", "secret1", "secret1")
        TestServer.waitFor { dialogText() == screen.getString(R.string.success_change_pwd) }
    }

    @Test
    fun logoutEndsTheTokenAndOpensLogin() {
        val settings = settings()
        val token = UtilWrapper(settings).pref.getAccessToken()!!.access_token
        // Logout clears the saved token and starts LoginActivity straight away. Server-side
        // revocation is waited for, until account() reads "401".
        click(settings, R.id.logout_btn)
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertNull(UtilWrapper(settings).pref.getAccessToken())
        TestServer.waitFor { account(token) == "401" }
    }
}
