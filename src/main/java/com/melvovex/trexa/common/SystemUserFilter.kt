/*
 * Backs an autocomplete field with system users. Android runs performFiltering on a worker thread:
 * it asks the server for users matching the typed text and returns them as FilterResults.
 * publishResults then runs on the UI thread and pushes that list into the UserSuggestionAdapter. A
 * chosen row is turned back into text as its email.
 */
package com.melvovex.trexa.common

import android.content.Context
import android.widget.Filter
import com.melvovex.trexa.adapter.UserSuggestionAdapter
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.response.PageResponse
import com.melvovex.trexa.web.response.SystemUser
import retrofit2.Call

class SystemUserFilter: Filter {

    var context:Context
    var adapter:UserSuggestionAdapter
    var call:Call<PageResponse<SystemUser>>?= null

    constructor(context:Context,adapter:UserSuggestionAdapter){
        this.context = context
        this.adapter = adapter
    }

    /**
     * A null selection yields an empty string; any other value is cast to SystemUser and shown by
     * its email.
     */
    override fun convertResultToString(resultValue: Any?): CharSequence {
        return if(resultValue != null){
            (resultValue as SystemUser).email
        }else{
            ""
        }
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults? {
        var results:FilterResults = FilterResults()
        results.count = 0
        // A null constraint or one shorter than three characters makes no request. For example,
        // "ab" returns a count of 0, which publishResults turns into an invalidated list.
        if(constraint!=null && constraint.length>=3){
            AppLogger.infoLog("Calling with:{$constraint}")
            if(call!=null && !call!!.isCanceled){
                if(!call!!.isExecuted){
                    call!!.cancel()
                }
            }
            // Blocks until the server answers, which is possible because this runs on the filter's
            // worker thread. An unsuccessful response leaves count at 0 and values unset.
            var resp = NetWorkUtils.getInstance(context).webCall.searchSystemUsers(constraint.toString()).execute()
            if(resp.isSuccessful){
                var userList = resp.body() as List<SystemUser>
                results.count = userList.size
                results.values = userList
            }
        }
        return results
    }
    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // A non-empty list replaces the adapter's data. An empty or skipped search only calls
        // notifyDataSetInvalidated and never calls setResult.
        if(results?.count!! >0){
            var resultList = results?.values as List<SystemUser>
            adapter.setResult(resultList)
            adapter.notifyDataSetChanged()
        }else{
            adapter.notifyDataSetInvalidated()
        }

    }
}
