/*
 * Signs a user in by checking the form locally, checking for a network connection, and then
 * running LoginTask, which reports back to a listener. On success the returned TrexaUser is marked
 * logged in, given the stored server URL and set as the current user before the screen is left. On
 * failure, the error type decides which message is shown. A server URL must be stored before login
 * or password reset, so ServerUrlActivity opens at once when none is saved. The IS_LOGIN_ONLY
 * extra decides whether success returns a result or starts the home screen.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.inputmethod.EditorInfo

import com.melvovex.trexa.common.InvalidResponse
import com.melvovex.trexa.database.repo.UserRepo
import com.melvovex.trexa.database.tables.TrexaUser
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.AsyncTaskListener
import com.melvovex.trexa.web.LoginTask
import com.melvovex.trexa.web.NetWorkUtils

import kotlinx.android.synthetic.main.activity_login.*

import java.io.IOException
import java.sql.SQLException

class LoginActivity :BaseActivity(){
    lateinit var  userRepo: UserRepo
    // Read lazily: the intent is not attached yet while the activity is being constructed
    private val IS_LOGIN_ONLY: Boolean? by lazy { this.intent?.getBooleanExtra("IS_LOGIN_ONLY", false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        userRepo = UserRepo(this)
        if (!Utils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
        // The keyboard's send action submits the form like the login button does. Returning false
        // leaves the event unconsumed.
        pwd_edtx.setOnEditorActionListener{_, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND && validate()){
                login(user_edtx.text.toString(), pwd_edtx.text.toString())
            }
            false
        }
        if (!Utils.validStr(u.pref.getServerUrl())){
            openServerURL()
        }
        login_btn.setOnClickListener{
            if (validate()){
                login(user_edtx.text.toString(), pwd_edtx.text.toString())
            }
        }
        forgot_pwd.setOnClickListener{
            gotoForgotPwd()
        }
        server_url_txvw.setOnClickListener{
            openServerURL()
        }
        sign_up_btn.setOnClickListener{
            startActivity(Intent(this, SignUpActivity::class.java))
            openSlideUp()
        }
    }
    private fun openServerURL(){
        startActivityForResult(Intent(this, ServerUrlActivity::class.java), 1000)
        openSlideUp()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
    private fun gotoForgotPwd() {
        if (u.pref.getServerUrl().isNullOrBlank()) {
            u.msgUtils.showMessageDlg(R.string.err_setup_url)
            return
        }
        startActivity(Intent(this, ForgotPassword::class.java))
        openSlideUp()
    }
    /**
     * Checks run in the order username, password, server URL and stop at the first failure, so
     * only one dialog shows. The keyboard is hidden before any check runs.
     */
    fun validate():Boolean{
        Utils.hideKeyBoard(this)

        when{
            user_edtx.text.isNullOrBlank() -> {
                u.msgUtils.showMessageDlg(R.string.err_title_required,
                        R.string.err_invalid_username)
                return false
            }
            pwd_edtx.text.isNullOrBlank() -> {
                u.msgUtils.showMessageDlg(R.string.err_title_required,
                        R.string.err_invalid_password)
                return false
            }
            u.pref.getServerUrl().isNullOrBlank() -> {
                u.msgUtils.showMessageDlg(R.string.err_setup_url)
                return false
            }
            else -> return true
        }
    }
    /**
     * When no connection is reported, no task is started and the no-internet message is shown
     * instead.
     */
    private fun login(userName: String, pwd:String) {
        if (NetWorkUtils.isInternetAvailable(this)){
            makeLogin(userName, pwd)
        }else{
            u.msgUtils.showMessageDlg(R.string.err_login_internet_not_available)
        }
    }
    private fun makeLogin(userName: String, pwd:String){
        LoginTask(this, userName, pwd, object : AsyncTaskListener{
            override fun onSuccess(result: Any?) {
                // A null result is ignored: no message is shown and the screen does not change.
                result?.let { t ->
                    val user = t as TrexaUser
                    // If these steps throw SQLException, the error is shown and the user stays
                    // on this screen.
                    try {
                        user.setLoggedIn(true)
                        user.setServerURL(u.pref.getServerUrl())
                        u.currentUser = user
                        redirectToHome()
                    } catch (e: SQLException) {
                        e.printStackTrace()
                        u.msgUtils.showError(e)
                    }
                }
            }
            // A 404 status, or an IOException while the device still reports a connection, both
            // get the same "unable to connect" dialog. Every other error, such as an IOException
            // with no connection, goes to the general network error handler.
            override fun onError(e: Exception) {
                // Not Found
                if (e is InvalidResponse && e.statusCode == 404) {
                    u.msgUtils.showMessageDlg(R.string.err_url_not_able_to_connect_title
                            , R.string.err_url_not_able_to_connect)
                } else if (e is IOException && NetWorkUtils.isInternetAvailable(this@LoginActivity)) {
                    u.msgUtils.showMessageDlg(R.string.err_url_not_able_to_connect_title
                            , R.string.err_url_not_able_to_connect)
                } else {
                    u.msgUtils.handleNetworkErrors(e, R.string.err_login_internet_not_available)
                }
            }
        }).execute()
    }
    private fun redirectToHome() {
        // Comparing with == true treats a null value (no intent) as false, so opening the home
        // screen is the default.
        if (IS_LOGIN_ONLY == true) {
            // RESULT_OK goes back to the activity that started this one, and no home screen is
            // opened.
            setResult(Activity.RESULT_OK);
            finish()
        } else {
            startActivity(HomeActivity.getInstance(this, false))
            finish()
        }
    }
}
