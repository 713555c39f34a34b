/*
 * Lets the user set the server base URL, either as a full custom URL or as a protocol plus
 * subdomain joined to the fixed domain label from the layout. The isCustomUrl flag is shared by
 * all of it: it decides which container changeURLMode shows and which fields getURL reads.
 * onCreate prefills the fields from the stored preference and picks the starting mode. submit
 * validates the URL, checks connectivity, and saves the URL with a trailing slash. It then runs a
 * status-check request on a background thread and returns RESULT_OK only when that request
 * succeeds.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.MyButton
import com.melvovex.trexa.view.MyEditText
import com.melvovex.trexa.view.MyTextView
import com.melvovex.trexa.web.NetWorkUtils
import okhttp3.ResponseBody
import retrofit2.Response

class ServerUrlActivity : BaseActivity(){

    /**
     * True means the free-text URL field is used; false means protocol, subdomain and domain are
     * combined.
     */
    private var isCustomUrl: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_url)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        findViewById<MyButton>(R.id.submit_btn).setOnClickListener {
            submit()
        }

        val serverURL = u.pref.getServerUrl()
        if(Utils.validStr(serverURL)){
            findViewById<MyEditText>(R.id.server_url_edtx).setText(serverURL)
            // When the stored URL contains the domain label, the host's first dot-separated label
            // fills the subdomain field. For example, host "acme.example.com" gives "acme".
            // Otherwise, or when the URL has no protocol to find a host by, the screen starts in
            // custom mode.
            if(serverURL.contains(findViewById<MyTextView>(R.id.domain_txvw).text)){
                val host = Uri.parse(serverURL).host
                val arr = host?.split(".") ?: emptyList()
                if(arr.isNotEmpty()){
                    findViewById<EditText>(R.id.sub_domain_edtx).setText(arr[0])
                }else{
                    isCustomUrl = true
                }
            }else{
                isCustomUrl = true
            }
        }
        // Puts the cursor after any prefilled text.
        findViewById<MyEditText>(R.id.server_url_edtx).setSelection(findViewById<MyEditText>(R.id.server_url_edtx).text.length)
        // Both mode links flip the same flag, so each tap switches to the other layout.
        findViewById<MyTextView>(R.id.custom_url_txvw).setOnClickListener {
            isCustomUrl = !isCustomUrl
            changeURLMode()
        }
        findViewById<MyTextView>(R.id.trexa_url_txvw).setOnClickListener {
            isCustomUrl = !isCustomUrl
            changeURLMode()
        }
        findViewById<MyTextView>(R.id.protocol_txvw).setOnClickListener {
            val protocol = findViewById<MyTextView>(R.id.protocol_txvw).text.toString()
            when(protocol){
                "https://" -> findViewById<MyTextView>(R.id.protocol_txvw).text = "http://"
                else -> findViewById<MyTextView>(R.id.protocol_txvw).text = "https://"
            }
        }
        changeURLMode()
    }

    private fun changeURLMode(){
        if(isCustomUrl){
            findViewById<LinearLayout>(R.id.custom_url_container).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.easy_url_container).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.custom_url_container).visibility = View.GONE
            findViewById<LinearLayout>(R.id.easy_url_container).visibility = View.VISIBLE
        }
    }

    private fun getURL(): String{
        return when{
            isCustomUrl -> findViewById<MyEditText>(R.id.server_url_edtx).text.toString()
            else -> "${findViewById<MyTextView>(R.id.protocol_txvw).text.toString()}${findViewById<EditText>(R.id.sub_domain_edtx).text}${findViewById<MyTextView>(R.id.domain_txvw).text}"
        }
    }

    private fun validate(): Boolean{
        Utils.hideKeyBoard(this)
        val url = getURL()
        when{
            url.isBlank() -> {
                u.msgUtils.showMessageDlg(R.string.err_invalid_url)
                return false
            }
            // A non-blank string must still match the platform WEB_URL pattern, and both failures
            // show the same message.
            !Patterns.WEB_URL.matcher(url).matches() -> {
                u.msgUtils.showMessageDlg(R.string.err_invalid_url)
                return false
            }
        }
        return true
    }

    private fun submit(){
        if(validate()){
            if(!NetWorkUtils.isInternetAvailable(this)){
                u.msgUtils.showMessageDlg(R.string.err_login_internet_not_available)
                return
            }
            object : AsyncTask<Void,Void,Any>(){
                var url = ""
                override fun onPreExecute() {
                    super.onPreExecute()
                    u.msgUtils.showPrg("")
                    url = getURL()
                    if(!url.endsWith("/")){
                        url = "$url/"
                    }
                    // The normalized URL is stored before the background request starts.
                    u.pref.saveServerURL(url)
                    u.msgUtils.showPrg("")
                }

                override fun doInBackground(vararg params: Void?): Any {
                    try {
                        NetWorkUtils.release()
                        val responseStatus : Response<ResponseBody> = NetWorkUtils.getAuthServiceInstance(this@ServerUrlActivity).authCall.urlStatusCheck().execute()
                        // Yields a Boolean from the response status, or the caught exception, for
                        // onPostExecute to branch on.
                        return responseStatus.isSuccessful
                    }catch (e: Exception){
                        e.printStackTrace()
                        return e
                    }
                }

                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    u.msgUtils.hidePrg()
                    when{
                        // An exception and an unsuccessful response show the same error. Only a
                        // true result saves the URL, sets RESULT_OK and closes the screen.
                        result is Exception -> u.msgUtils.showMessageDlg(R.string.err_invalid_server_url)
                        result == false -> u.msgUtils.showMessageDlg(R.string.err_invalid_server_url)
                        result == true -> {
                            u.pref.saveServerURL(url)
                            setResult(Activity.RESULT_OK)
                            finish()
                            closeSlideUp()
                        }
                    }

                }
            }.execute()
        }
    }

    //Overrided method
    override fun onBackPressed() {
        // Leaving by back or the toolbar close button always reports RESULT_CANCELED to the
        // caller.
        setResult(Activity.RESULT_CANCELED,Intent())
        finish()
        closeSlideUp()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when{
            // The toolbar home button goes through onBackPressed, so it takes the same cancel
            // path.
            item != null && item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

}
