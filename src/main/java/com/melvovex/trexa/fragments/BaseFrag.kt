package com.melvovex.trexa.fragments

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View

import com.melvovex.trexa.utils.UtilWrapper

/**
 * Base fragment that builds a UtilWrapper from the attaching context; u is usable only after
 * onAttach.
 */
open class BaseFrag : Fragment() {
    lateinit var u: UtilWrapper

    override fun onAttach(context: Context) {
        super.onAttach(context)
        u = UtilWrapper(context);
    }


}

/** The view that kotlinx synthetic properties of fragments read; support Fragment 28 lacks it. */
fun Fragment.requireView(): View = view!!
