/*
 * Draws one radio option of a form as an image view that shows a check icon when selected and
 * nothing otherwise. Selection is held in its own flag rather than in the view's selected state.
 * setChecked updates both the flag and the icon, while setSelected changes only the flag. getValue
 * returns the option value stored on the control.
 */
package com.melvovex.trexa.PDFControls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.melvovex.trexa.R;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.fragments.PDFPageFrag;

public class PDFRadio extends ImageView {
    private boolean isSelected = false;
    protected JsonControl control;
    protected JsonStyle defaultStyle;
    protected PageMetaData pageMetaData;
    protected PDFPageFrag frag;
    protected Dialog dialog;
    protected Drawable checkIcon;

    public PDFRadio(Context context, JsonControl control, JsonStyle defaultStyle,
                    PageMetaData pageMetaData, PDFPageFrag frag) {
        super(context);
        this.control = control;
        this.defaultStyle = defaultStyle;
        this.pageMetaData = pageMetaData;
        this.frag = frag;
        checkIcon = context.getResources().getDrawable(R.drawable.ic_radio);
        initControl();
    }

    private void initControl() {
        setBackgroundResource(R.drawable.pdf_edittxt_bg);
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Does not call the superclass, so the view's own selected state and the icon stay unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public void setChecked(boolean selected) {
        this.isSelected = selected;
        if (this.isSelected) {
            setImageDrawable(checkIcon);
        } else {
            setImageBitmap(null);
        }
    }

    public String getValue() {
        return control.getValue();
    }
}
