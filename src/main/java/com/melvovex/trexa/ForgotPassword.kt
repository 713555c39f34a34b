/*
 * Sends a password or username reminder request for an email address. The send button and the
 * keyboard's send action both run submit, which validates the email locally, shows progress and
 * enqueues an asynchronous request. Its callback hides the progress and shows either a success
 * dialog or an error. Closing by back or the close icon returns a cancelled result.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.EditorInfo

import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.common.InvalidResponse

import kotlinx.android.synthetic.main.activity_forgot_password.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPassword : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close);
        submit_btn.setOnClickListener {
            submit()
        }

        // Returning false leaves the editor action unconsumed, so the keyboard's own handling
        // still runs after submit.
        email_edtx.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submit()
            }
            false
        }
    }

    private fun submit() {
        Utils.hideKeyBoard(this)
        if (!Utils.validStr(email_edtx.text.toString())) {
            u.msgUtils.showMessageDlg(R.string.err_forgot_pwd_email_empty)
            return
        }
        if (!Utils.isValidEmail(email_edtx.text.toString())) {
            u.msgUtils.showMessageDlg(R.string.err_forgot_pwd_email_invalid)
            return
        }

        u.msgUtils.showPrg("")
        // The checked radio button picks the reminder type. Any state other than the password
        // button being checked sends "username".
        var type = if (radio_group.checkedRadioButtonId == R.id.pwd_radio_btn) "password" else "username"
        NetWorkUtils.getAuthServiceInstance(this@ForgotPassword).authCall.forgotPassword(email_edtx.text.toString(), type)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        u.msgUtils.hidePrg()
                        if (response?.isSuccessful!!) {
                            // The radio group is read again when the reply arrives, so the message
                            // matches the current selection, not necessarily the one that was
                            // sent.
                            var msg = if (radio_group.checkedRadioButtonId == R.id.pwd_radio_btn) R.string.success_forgot_pwd_msg else R.string.success_forgot_uname_msg
                            // The screen closes only after the user dismisses the success dialog.
                            u.msgUtils.showMessageDlg(getString(msg), DialogInterface.OnClickListener { dialog, which ->
                                finish()
                                closeSlideUp()
                            })
                        } else {
                            u.msgUtils.showError(InvalidResponse(response.code(), response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        u.msgUtils.hidePrg()
                        // Any transport failure, such as no connection, is reported with the
                        // server URL error.
                        u.msgUtils.showMessageDlg(R.string.err_invalid_server_url)
                    }
                })


    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item?.itemId) {

            // The toolbar's up button, shown as a close icon, goes through onBackPressed, so both
            // ways out set the same cancelled result.
            android.R.id.home -> {
                onBackPressed();
                true;
            }
            else -> false
        }
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        closeSlideUp()
    }
}
