/*
 * Shows an image button with the redirect icon and a selector background. A tap calls redirect,
 * which passes this button to the page fragment's redirectToControl, and the fragment carries out
 * the jump.
 */
package com.melvovex.trexa.PDFControls;

import android.app.Dialog;
import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;
import android.widget.ImageView;

import com.melvovex.trexa.R;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.fragments.PDFPageFrag;

import java.io.File;

public class PDFRedirectButton extends ImageView {

    protected JsonControl control;
    protected JsonStyle defaultStyle;
    protected PageMetaData pageMetaData;
    protected PDFPageFrag frag;
    protected Dialog dialog;
    protected File file;

    public PDFRedirectButton(Context context, JsonControl control, JsonStyle defaultStyle, PageMetaData pageMetaData, PDFPageFrag frag) {
        super(context);
        this.control = control;
        this.defaultStyle = defaultStyle;
        this.pageMetaData = pageMetaData;
        this.frag = frag;
        setBackgroundResource(R.drawable.redirect_btn_selector);
        setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_redirect_to, context.getTheme()));
        // The listener is a field initializer, so it is already assigned by the time the
        // constructor body reaches this line.
        setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            redirect();
        }
    };

    public JsonControl getControl() {
        return control;
    }

    public void setControl(JsonControl control) {
        this.control = control;
    }

    /**
     * This can also be called directly and does exactly what a tap does.
     */
    public void redirect() {
        frag.redirectToControl(this);
    }

}
