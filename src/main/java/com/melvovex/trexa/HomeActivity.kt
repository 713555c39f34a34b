/*
 * Hosts the signed-in user's main screen: a navigation drawer that swaps document-list fragments
 * into one content frame and a drawer header showing the user's name, email and avatar. On start
 * it shows the cached user, then, when online, may refresh the access token before startWork
 * replays any notification carried by the launching intent, fetches the user, sends the FCM token
 * and starts the sync and upload services. Notification intents, arriving at launch or through
 * onNewIntent, are parsed from a JSON extra and sent after a one-second delay to handlers that
 * look up the local document or template and ask the current DocumentListFrag to open it. The
 * avatar is downloaded through Picasso, written to a per-user file and always displayed from that
 * file. Sync is stopped when the user backs out or the activity is destroyed.
 */
package com.melvovex.trexa

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.melvovex.trexa.common.DownloadUtils
import com.melvovex.trexa.common.InvalidResponse
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.database.tables.TrexaUser
import com.melvovex.trexa.fragments.ApprovalDocumentFrag
import com.melvovex.trexa.fragments.DocumentListFrag
import com.melvovex.trexa.fragments.PendingSubmittedFrag
import com.melvovex.trexa.fragments.RecentDocumentFrag
import com.melvovex.trexa.fragments.SharedWithMeFragment
import com.melvovex.trexa.fragments.SharedWithOtherFragment
import com.melvovex.trexa.fragments.TrashedDocumentFragment
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.CircleTransform
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.MyTextView
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.notification.NotificationUtils
import com.melvovex.trexa.web.response.AccessToken
import com.melvovex.trexa.web.service.TrexaSyncService
import com.melvovex.trexa.web.service.TrexaUploadService
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

class HomeActivity : BaseActivity(),
    NavigationView.OnNavigationItemSelectedListener {

    // Kept as a field so Picasso's weakly held target is not collected before loading finishes
    private lateinit var target: Target

    /**
     * Read once from the launching intent on first access, so an intent later delivered to
     * onNewIntent does not change it.
     */
    private val isToLoadRefreshToken: Boolean by lazy {intent.getBooleanExtra("IS_TO_LOAD_REFRESH_TOKEN", false)}

    /**
     * Lazy so these helpers are built on first use, after the activity is attached, rather than
     * while the object is constructed.
     */
    private val fileUtils: TrexaFileUtils by lazy { TrexaFileUtils(this) }
    private val notificationUtil: NotificationUtils by lazy { NotificationUtils(this) }

    private val templateRepo: TemplateRepo by lazy { TemplateRepo(this) }
    internal val documentRepo: DocumentRepo by lazy { DocumentRepo(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // commit() only schedules the transaction, so it runs after setContentView below has
        // created content_frame_view.
        openFrag(RecentDocumentFrag())
        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById(R.id.toolbar))

        val toggle = ActionBarDrawerToggle(this, findViewById(R.id.drawer_layout), findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        this.findViewById<NavigationView>(R.id.nav_view).menu.getItem(0).isChecked = true
        loadAccessToken()
        // The header opens the user detail screen with request code 101, and onActivityResult
        // refreshes the header when that screen returns.
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).setOnClickListener(object :View.OnClickListener{
            public override fun onClick(v:View) {
                this@HomeActivity.startActivityForResult(Intent(this@HomeActivity,UserDetailActivity::class.java),101)
            }
        })

        findViewById<MyTextView>(R.id.version_number).text = Utils.getVersionNumber(this)
        if (!Utils.isTablet(this)) {
            // On phones the drawer takes 88% of the screen width
            val maxCardWidth: Int = this.getResources().getDisplayMetrics().widthPixels * 88 / 100

            // For example, a 1080-pixel-wide screen gives 1080 * 88 / 100 = 950 pixels with
            // integer division, and that width is written back into the drawer's layout params.
            val dashBoardParams: ViewGroup.LayoutParams = this.findViewById<NavigationView>(R.id.nav_view).getLayoutParams()
            dashBoardParams.width = maxCardWidth
            this.findViewById<NavigationView>(R.id.nav_view).setLayoutParams(dashBoardParams)
        }
    }

    /**
     * Notifications that reach an already running instance arrive here instead of through
     * onCreate, so they are routed immediately without a token refresh.
     */
    override fun onNewIntent(intent:Intent?) {
        super.onNewIntent(intent)

        AppLogger.infoLog("onNewIntent:->" + Utils.bundleToString(intent?.getExtras()))
        checkHasNotification(intent)
    }



    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 101 is the user detail screen and 102 is Settings; after either, the header is redrawn
        // from the stored user and the avatar file, without a network call.
        if (requestCode == 101 || requestCode == 102) {
            setUserData(false)
        }
    }

    /**
     * The extra holds the notification as a JSON string, as packed by getNotificationInstance, and
     * needs a "type" field and, for every handled type, an "id" field read with getLong. An
     * unknown type matches no branch and does nothing.
     */
    private fun checkHasNotification(dataIntent:Intent?) {

        if (dataIntent != null && dataIntent.getExtras() != null) {

            if (dataIntent.hasExtra("NOTIF_EXTRA")) {
                val data = JSONObject(dataIntent!!.getStringExtra("NOTIF_EXTRA"))
                if (data.has("type")) {
                    // Background delivery gets extra handling from NotificationUtils first;
                    // routing below happens either way.
                    if (dataIntent.getBooleanExtra("NOTIF_IS_FROM_BACKGROUND",false)) {
                        notificationUtil.handleFromBackground(data)
                    }

                    // The one-second delay gives fragments committed earlier, such as the one
                    // opened in onCreate, time to be attached, so findFragmentById in the handlers
                    // can find them.
                    Handler().postDelayed(object : Runnable {
                        public override fun run() {
                            when (data.getString("type")) {


                                "NOTIFY_DOC_SHARED_WITH_ME" -> handleDocumentShareNotification(data.getLong("id"))

                                "NOTIFY_ASSIGN_TEMPLATE" -> openTemplateView(data.getLong("id"))



                                "NOTIFY_DOC_RECEIVED" -> handleDocumentNotification(data.getLong("id"))

                                "NOTIFY_DOC_REJECTED" -> handleApprovalStatusNotification(data.getLong("id"))

                                "NOTIFY_DOC_APPROVED" -> handleApprovalStatusNotification(data.getLong("id"))

                                "NOTIFY_APPROVAL_REQUEST" -> handleApprovalNotification(data.getLong("id"))
                            }
                        }
                    }, 1000L)
                }

                // The extras are removed from the activity's stored intent, so a later
                // checkHasNotification(getIntent()) from startWork does not route the same
                // notification a second time.
                getIntent()?.removeExtra("NOTIF_EXTRA")
                getIntent()?.removeExtra("NOTIF_IS_FROM_BACKGROUND")
            }
        }

    }


    /**
     * Does nothing unless the document is already in the local database for the current user and
     * the visible fragment is a DocumentListFrag; otherwise the notification only switches
     * screens, if its handler does so.
     */
    private fun handleDocumentNotification(documentServerId:Long) {
        val currentFrag:Fragment? = supportFragmentManager.findFragmentById(R.id.content_frame_view)
        val doc:Document? = documentRepo.findByServerId(documentServerId,u.getCurrentUser()?._id)
        if (doc != null && currentFrag != null && currentFrag is DocumentListFrag) {
            (currentFrag as DocumentListFrag?)!!.checkAndOpenDocument(doc)
        }
    }

    private fun handleDocumentShareNotification(documentServerId:Long) {
        // The shared-with-me list is committed first, so the lookup runs on that list.
        openFrag(SharedWithMeFragment())
        supportFragmentManager.executePendingTransactions()
        handleDocumentNotification(documentServerId)
    }



    private fun handleApprovalNotification(documentServerId:Long) {
        val currentFrag:Fragment? = supportFragmentManager.findFragmentById(R.id.content_frame_view)
        val doc:Document? = documentRepo.findByServerId(documentServerId,u.getCurrentUser()?._id)
        if (doc != null && currentFrag != null && currentFrag is DocumentListFrag) {
            (currentFrag as DocumentListFrag?)!!.openApprovalDetail(doc)
        }
        // Unlike the status handler, an approval request always switches to the approval list,
        // even when the document was not found locally.
        openFrag(ApprovalDocumentFrag())
    }

    private fun handleApprovalStatusNotification(documentServerId:Long) {
        val currentFrag:Fragment? = supportFragmentManager.findFragmentById(R.id.content_frame_view)
        val doc:Document? = documentRepo.findByServerId(documentServerId,u.getCurrentUser()?._id)
        if (doc != null && currentFrag != null && currentFrag is DocumentListFrag) {
            (currentFrag as DocumentListFrag?)!!.openApprovalStatus(doc)
        }
    }

    /**
     * A template whose data is already on disk opens straight in the PDF viewer; otherwise its ZIP
     * is downloaded off the main thread first.
     */
    private fun openTemplateView(templateServerId:Long) {
        val template:Template? = templateRepo.findByServerId(templateServerId,u.getCurrentUser()?._id)
        if (template != null && template.isTemplateDataExist) {
            startActivity(PDFViewer.getIntent(this@HomeActivity, template.name, File(template.getTemplatePDFFile())))
        } else {
            object : AsyncTask<Void,Void,Any>() {
                override fun onPreExecute() {
                    this@HomeActivity.u.msgUtils.showPrg("")
                }

                /**
                 * Exceptions are returned rather than thrown so that onPostExecute, on the main
                 * thread, can report them; the download result is expected to be a Template or an
                 * InvalidResponse.
                 */
                protected override fun doInBackground(vararg params:Void?):Any? {
                    try {
                        return DownloadUtils(this@HomeActivity).downloadTemplateZIP(templateServerId)
                    } catch (e:Exception) {
                        return e
                    }

                }

                override fun onPostExecute(result:Any?) {
                    // The progress indicator shown in onPreExecute is hidden before any branch, so
                    // it is dismissed whatever the result type.
                    this@HomeActivity.u.msgUtils.hidePrg()
                    if (result is Template) {
                        this@HomeActivity.startActivity(PDFViewer.getIntent(this@HomeActivity, result.name, File(result.getTemplatePDFFile())))
                    } else if (result is InvalidResponse) {
                        this@HomeActivity.u.msgUtils.handleNetworkErrors(result, R.string.err_internet_not_available)
                    } else if (result is Exception) {
                        this@HomeActivity.u.msgUtils.showError(result)
                    }

                }
            }.execute()
        }
    }

    /**
     * Calls setUserData(false) first so the header shows the cached user and avatar before any
     * network work. When offline, only the receiver is registered and neither sync service is
     * started here.
     */
    private fun loadAccessToken() {
        setUserData(false)
        if (NetWorkUtils.isInternetAvailable(this)) {
            if (isToLoadRefreshToken) {
                val currentToken: AccessToken? = u.pref.getAccessToken()
                // With no stored token there is nothing to refresh, so the user is logged out.
                if (currentToken != null) {
                    NetWorkUtils.getAuthServiceInstance(this)
                            .authCall
                            .getRefreshToken(Utils.getAuthorizationHeader(this),
                                    currentToken.refresh_token)
                            .enqueue(object : retrofit2.Callback<AccessToken> {
                                public override fun onFailure(call:Call<AccessToken>?, t:Throwable?) {
                                    t?.printStackTrace()
                                }

                                public override fun onResponse(call:Call<AccessToken>?, res:Response<AccessToken>?) {
                                    // A failed request or a non-successful response never reaches
                                    // startWork, so sync is not started on that path. A successful
                                    // response with an empty body still starts work with the old
                                    // token.
                                    if (res != null && res.isSuccessful) {
                                        val accessToken:AccessToken?  = res.body()
                                        if (accessToken != null) {
                                            u.pref.setAccessToken(accessToken)
                                        }

                                        startWork()
                                    }
                                }
                            })
                } else {
                    logout()
                }
            } else {
                startWork()
            }
        } else {
            (application as TrexaApp).registerReceiver()
        }
    }

    /**
     * Both the token-refresh path and the plain online path converge here. The network is checked
     * again because the refresh call may have completed after connectivity changed.
     */
    private fun startWork() {
        checkHasNotification(getIntent())
        (application as TrexaApp).registerReceiver()
        (application as TrexaApp).isToStartSyncOnStart = true
        if (NetWorkUtils.isInternetAvailable(this)) {
            loadUserData()
            sendFCMToken()
            TrexaSyncService.startSync(this)
            TrexaUploadService.startSync(this)
        } else {
            setUserData(false)
        }
    }

    /**
     * The result is only applied when a user object is returned; failures and exceptions leave the
     * cached user and header as they were.
     */
    private fun loadUserData() {

        NetWorkUtils.getInstance(this)
                .webCall
                .getCurrentUser()
                .enqueue(object : retrofit2.Callback<TrexaUser> {
                    public override fun onResponse(call:Call<TrexaUser>?, res:Response<TrexaUser>?) {
                        try {
                            val trexaUser:TrexaUser? = if (res != null) res.body() else null
                            if (trexaUser != null) {
                                // The server URL is copied from the preferences onto the fetched
                                // user before it is stored as the current user.
                                trexaUser.serverURL = this@HomeActivity.u.pref.getServerUrl()
                                this@HomeActivity.u.setCurrentUser(trexaUser)
                                // true makes setUserData download a fresh avatar instead of
                                // reading the cached file.
                                this@HomeActivity.setUserData(true)
                            }
                        } catch (e:Exception) {
                        }

                    }

                    public override fun onFailure(call:Call<TrexaUser>?, t:Throwable?) {
                    }
                })
    }

    /**
     * Reads the user from the preferences, so it reflects whatever was last stored, including a
     * user just set by loadUserData. Does nothing when no user is stored.
     */
    private fun setUserData(isToLoadFromWeb:Boolean) {
        val tUser:TrexaUser? = u.pref.getCurrentUser()
        if (tUser != null) {
            findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.user_name_txvw).setText(tUser.fullName)
            findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.user_email_txvw).setText(if (tUser.email !=
                    null) tUser.email else "")
            // Without a valid avatar id the per-user picture file is deleted, so the avatar from
            // the file falls back to the placeholder.
            if (!Utils.validStr(tUser.avatarId)) {
                fileUtils.getProfilePicFile(tUser._id).delete()
            }
            if (isToLoadFromWeb) {
                loadFromWeb(tUser)
            } else {
                loadUserPicFromFile(tUser)
            }
        }
    }

    /**
     * Invalidating the file and skipping the memory cache makes Picasso reread the file from disk,
     * because loadFromWeb rewrites it at the same path and a cached bitmap would otherwise be
     * shown.
     */
    private fun loadUserPicFromFile(user:TrexaUser) {
        val f:File = fileUtils.getProfilePicFile(user._id)

        val placeHolder:VectorDrawableCompat? = VectorDrawableCompat.create(resources,R.drawable.ic_user_placeholder_white,theme)
        Picasso.with(this@HomeActivity).invalidate(f)
        Picasso.with(this@HomeActivity).load(f).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(placeHolder as Drawable?).resizeDimen(R.dimen.drawer_profile_pic_size, R.dimen.drawer_profile_pic_size).transform(CircleTransform()).noFade().centerCrop().into(findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<ImageView>(R.id.user_imgvw))


    }

    private fun loadFromWeb(user:TrexaUser) {
        // The server URL is concatenated with no separator added, so it must end with a slash. The
        // access token is dereferenced with !!, so a stored token is required. For example, user
        // id 42 yields the path public/user/42/thumb with the token as a query parameter.
        val url:String = u.pref.getServerUrl() + "public/user/" + user.userId + "/thumb?token=" + u.pref.getAccessToken()!!.access_token
        target = object : Target {
            public override fun onBitmapFailed(errorDrawable:Drawable?) {
                AppLogger.infoLog("onBitmapFailed")
            }

            public override fun onBitmapLoaded(bitmap:Bitmap?, from:Picasso.LoadedFrom?) {
                try {
                    val f:File = fileUtils.getProfilePicFile(user._id)
                    val ostream:FileOutputStream = FileOutputStream(f)
                    // The bitmap is written as JPEG at quality 100 over the user's profile file,
                    // and the header is then redrawn from that file, so the avatar shown always
                    // comes from disk.
                    if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream)
                    ostream.close()
                    loadUserPicFromFile(user)
                } catch (e:Exception) {
                    e.printStackTrace()
                }

            }

            public override fun onPrepareLoad(placeHolderDrawable:Drawable?) {
            }
        }
        // NO_CACHE forces a fresh network fetch each time, so a changed avatar is picked up.
        Picasso.with(this).load(url).memoryPolicy(MemoryPolicy.NO_CACHE).into(target)
    }

    public override fun onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does it leave the
        // screen and stop sync.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
            stopSync()
        }
    }

    /**
     * Called from both onBackPressed and onDestroy, so stopping may run twice; any exception is
     * printed and not rethrown.
     */
    private fun stopSync() {
        try {
            TrexaSyncService.stopSync(this)
        } catch (e:Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        stopSync()
    }

    /**
     * Returning true marks the item as selected. The drawer is closed for every item, including
     * Settings, which opens with request code 102 so the header is refreshed when it returns.
     */
    public override fun onNavigationItemSelected(item:MenuItem):Boolean {
        when (item.itemId) {
            R.id.nav_recent_doc -> openFrag(RecentDocumentFrag())
            R.id.nav_share_with_other -> openFrag(SharedWithOtherFragment())
            R.id.nav_share_with_me -> openFrag(SharedWithMeFragment())
            R.id.nav_trash_doc -> openFrag(TrashedDocumentFragment())
            R.id.nav_approval_doc -> openFrag(ApprovalDocumentFrag())
            R.id.nav_offline_docs -> openFrag(PendingSubmittedFrag())
            R.id.nav_settings -> startActivityForResult(Intent(this, Settings::class.java), 102)
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    private fun openFrag(frag:Fragment) {
        // Every fragment replaces the previous one under the same tag and no back-stack entry is
        // added, so Back leaves the activity instead of returning to an earlier list.
        supportFragmentManager.beginTransaction().replace(R.id.content_frame_view, frag, "FRAGS").commit()
    }

    /**
     * Called only for configuration changes the activity declares it handles; other changes
     * recreate the activity and run onCreate again.
     */
    public override fun onConfigurationChanged(newConfig:Configuration?) {
        super.onConfigurationChanged(newConfig)
        AppLogger.infoLog("On Config changes")
    }

    companion object  {

        /**
         * Builds a plain launch intent; pass true to have the stored access token refreshed before
         * work starts.
         */
        fun getInstance(context:Context, isToLoadRefreshToken:Boolean):Intent {
            val intent:Intent = Intent(context, HomeActivity::class.java)
            intent.putExtra("IS_TO_LOAD_REFRESH_TOKEN", isToLoadRefreshToken)
            return intent
        }

        /**
         * The notification JSON travels as a string extra and is parsed back into a JSONObject by
         * checkHasNotification.
         */
        fun getNotificationInstance(context:Context, isToLoadRefreshToken:Boolean, isFromBackground:Boolean, json: JSONObject):Intent {
            val intent:Intent  = Intent(context, HomeActivity::class.java)
            intent.putExtra("IS_TO_LOAD_REFRESH_TOKEN", isToLoadRefreshToken)
            intent.putExtra("NOTIF_EXTRA", json.toString())
            intent.putExtra("NOTIF_IS_FROM_BACKGROUND", isFromBackground)
            return intent
        }
    }
}
