/*
 * Shows a tappable box whose check icon mirrors a boolean form field. On construction it reads the
 * bound DocumentData and shows the icon only when the stored value is "true", ignoring case. Each
 * tap flips the state, swaps the icon, writes "true" or "false" back into the control's
 * DocumentData, and hands it to the page fragment to persist. After every load or save it
 * recomputes the background from the control's validity and the highlight flag.
 */
package com.melvovex.trexa.PDFControls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.melvovex.trexa.R;
import com.melvovex.trexa.database.tables.DocumentData;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.fragments.PDFPageFrag;
import com.melvovex.trexa.utils.Utils;

/**
 * PDF check box
 */
public class PDFCheckBox extends ImageView {
    protected JsonControl control;
    protected boolean isToHighlightControls;
    protected PageMetaData pageMetaData;
    protected PDFPageFrag frag;
    protected Dialog dialog;
    protected JsonStyle defaultStyle;
    /**
     * Local checked state that is kept in step with the shown icon and written out by saveValue.
     */
    private boolean isSelected = false;
    protected Drawable checkIcon;

    public PDFCheckBox(Context context, JsonControl control, JsonStyle defaultStyle, PageMetaData pageMetaData, PDFPageFrag fragment, boolean isToHighlightCtrls) {
        super(context);
        isToHighlightControls = isToHighlightCtrls;
        this.control = control;
        this.defaultStyle = defaultStyle;
        this.pageMetaData = pageMetaData;
        frag = fragment;
        checkIcon = context.getResources().getDrawable(R.drawable.ic_check);
        initControl();
    }

    private void initControl() {
        setBackgroundResource(R.drawable.pdf_edittxt_bg);
        setOnClickListener(clickListener);
        // Any stored value other than "true", ignoring case, including a missing field, starts the
        // box unchecked.
        if (control.getDataBaseField() != null &&
                Utils.validStr(control.getDataBaseField().getFieldValue()) &&
                control.getDataBaseField().getFieldValue().equalsIgnoreCase("true")) {
            isSelected = true;
            setImageDrawable(checkIcon);
        } else {
            isSelected = false;
            setImageBitmap(null);
        }

        // Replaces the background set at the start of initControl, so the final look depends only
        // on validity and highlighting.
        validate();
    }

    /**
     * The state and icon change before saveValue runs, because saveValue stores the value of
     * isSelected.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isSelected = !isSelected;
            if (isSelected)
                setImageDrawable(checkIcon);
            else
                setImageBitmap(null);
            saveValue();
        }
    };

    private void saveValue() {
        DocumentData data = control.getDataBaseField();
        // The control may have no stored field yet, so one is created and attached to it before
        // the value is written.
        if (data == null) {
            data = new DocumentData();
            control.setDataBaseField(data);
        }
        data.setFieldName(control.getFieldName());
        // String concatenation stores the literal text "true" or "false", which initControl parses
        // on the next load.
        data.setFieldValue(isSelected + "");
        frag.saveValue(data, control);
        validate();
    }

    /**
     * An invalid control always shows the error background, even when highlighting is on; a valid
     * one is highlighted only if the flag is set, otherwise it has no background.
     */
    protected void validate() {
        if (!control.isValidControl())
            setBackgroundResource(R.drawable.pdf_edittxt_error_bg);
        else if (isToHighlightControls)
            setBackgroundResource(R.drawable.pdf_edittxt_highlight_bg);
        else
            setBackground(null);
    }

    public JsonControl getControl() {
        return control;
    }

    public void setControl(JsonControl control) {
        this.control = control;
    }
}
