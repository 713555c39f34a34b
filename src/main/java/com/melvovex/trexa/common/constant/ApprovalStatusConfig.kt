/*
 * Pairs each ApprovalStatus with a display label and an int color. The pairs live in one shared
 * companion map that is filled the first time getStatus is called.
 */
package com.melvovex.trexa.common.constant

import android.graphics.Color

class ApprovalStatusConfig{
    val displayTxt:String
    val color:Int

    constructor(displayTxt:String, color:Int){
        this.displayTxt = displayTxt
        this.color = color
    }

    companion object {

        private var map = HashMap<ApprovalStatus,ApprovalStatusConfig >()

        fun getStatus(): HashMap<ApprovalStatus, ApprovalStatusConfig>{
            // Fills the map only while it is empty, so every later call returns the same instance.
            // A caller that changes the returned HashMap changes it for all callers.
            if(map.isEmpty()){
                // Color.parseColor turns each #RRGGBB string into an opaque int color.
                map.put(ApprovalStatus.NOT_SUBMITTED, ApprovalStatusConfig("Not Submitted", Color.parseColor("#2FBAF0")))
                map.put(ApprovalStatus.SUBMITTED, ApprovalStatusConfig("Submitted", Color.parseColor("#2873f1")))
                map.put(ApprovalStatus.PENDING_APPROVAL, ApprovalStatusConfig("Pending approval", Color.parseColor("#ff7300")))
                map.put(ApprovalStatus.APPROVED, ApprovalStatusConfig("Approved", Color.parseColor("#79d690")))
                map.put(ApprovalStatus.REJECTED, ApprovalStatusConfig("Rejected", Color.parseColor("#f06f72")))
            }
            return  map
        }
    }


}
