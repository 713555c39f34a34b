/*
 * Changes the signed-in user's password from a form with current, new and confirmation fields.
 * Tapping submit runs validate(), and only when every rule passes does submit() show a progress
 * indicator and send an asynchronous changePassword request. The callback always hides the
 * progress indicator first. It then either shows a success dialog that returns RESULT_OK and
 * closes the screen, or shows the first server error message as a toast.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.request.ChangePasswordRequest
import kotlinx.android.synthetic.main.activity_change_password.*
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePassword : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        submit_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                submit()
            }
        })
    }

    private fun submit() {
        if (validate()) {
            Utils.hideKeyBoard(this@ChangePassword)
            u.msgUtils.showPrg("")
            // The request carries the current and new fields but never the confirmation field,
            // because validate() has already checked that it matches.
            val request = ChangePasswordRequest(
                userId = u.pref.getCurrentUser()?.let { it.userId }?: throw  NullPointerException(),
                currentPassword = current_pwd_edtx.text.toString(),
                newPassword = new_pwd_edtx.text.toString()
            )
            // enqueue returns at once and a callback runs later, so the progress indicator shown
            // above stays up until one of the callbacks hides it.
            NetWorkUtils.getInstance(this).webCall.changePassword(request).enqueue(object :Callback<ResponseBody>{
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    u.msgUtils.hidePrg()
                    u.msgUtils.handleNetworkErrors(t as Exception, R.string.err_internet_not_available)
                }

                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    u.msgUtils.hidePrg()
                    if (response?.isSuccessful!!){
                        // RESULT_OK and finish happen only when the user dismisses the dialog, so
                        // the caller learns of success after the message has been seen.
                        u.msgUtils.showMessageDlg(getString(R.string.success_change_pwd), DialogInterface.OnClickListener { dialog, which ->
                            setResult(Activity.RESULT_OK)
                            finish()
                        })
                    }else{
                        try {
                            // Expects a body like {"errors":[{"message":"..."}]} and shows only
                            // the first message. A body that is not JSON or lacks these keys
                            // throws into the catch below, so no message appears.
                            val js  = JSONObject(NetWorkUtils.stringFromInputStream(response.errorBody()?.byteStream()))
                            if (js.has("errors")){
                                val errorsArray = js.getJSONArray("errors")
                                if (errorsArray != null && errorsArray.length() > 0) {
                                    val errorObject = errorsArray.getJSONObject(0)
                                    val message = errorObject.getString("message")
                                    u.msgUtils.showToast(message)
                                }
                            }

                        }catch (e:Exception){e.printStackTrace()}

                    }
                }
            })
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so only one dialog appears. For
     * example, if the new field is "abc" and the confirmation is blank, the blank confirmation is
     * reported before the password rule is checked.
     */
    private fun validate(): Boolean {
        if (current_pwd_edtx.text.isNullOrBlank()) {
            u.msgUtils.showMessageDlg(R.string.err_current_pwd_req);return false
        }
        if (new_pwd_edtx.text.isNullOrBlank()) {
            u.msgUtils.showMessageDlg(R.string.err_new_pwd_req);return false
        }
        if (cnf_pwd_edtx.text.isNullOrBlank()) {
            u.msgUtils.showMessageDlg(R.string.err_cnf_pwd_req);return false
        }
        if (!Utils.isValidPassword(new_pwd_edtx.text.toString())){
            u.msgUtils.showMessageDlg(R.string.err_invalid_pwd);return false
        }
        if (!new_pwd_edtx.text.toString().contentEquals(cnf_pwd_edtx.text.toString())) {
            u.msgUtils.showMessageDlg(R.string.err_new_cnf_not_matched)
            return false
        }
        return true

    }
    /**
     * The toolbar's up arrow goes back the same way as the system back button.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed();true
            }
            else -> false
        }
    }
}
