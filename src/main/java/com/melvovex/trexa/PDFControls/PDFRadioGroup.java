/*
 * Builds a set of positioned radio buttons for one form group and keeps a single stored answer for
 * it. The constructor creates a PDFRadio for each child control of radio type, places it by
 * scaling its PDF bounds to display pixels, and checks the one whose value matches the stored
 * field value. A tap runs setChecked, which clears every button, applies the new choice, writes
 * the chosen value through the page fragment and then validates. Because of that order, the error
 * or highlight backgrounds follow the group's validity after each change.
 */
package com.melvovex.trexa.PDFControls;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.melvovex.trexa.R;
import com.melvovex.trexa.database.tables.DocumentData;
import com.melvovex.trexa.eFormApp.entity.ControlType;
import com.melvovex.trexa.eFormApp.entity.JsonBounds;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.fragments.PDFPageFrag;
import com.melvovex.trexa.utils.Utils;

import java.util.ArrayList;

/**
 * This class creates all the controls needs to be added for a radio group.
 * 1.RadioButton
 */

public class PDFRadioGroup extends FrameLayout {

    protected JsonControl control;
    protected JsonStyle defaultStyle;
    protected PageMetaData pageMetaData;
    protected PDFPageFrag frag;
    /**
     * Buttons are kept in the order their child controls were listed, and saveValue takes the
     * first selected one.
     */
    protected ArrayList<PDFRadio> radioButtons = new ArrayList<>();
    protected boolean isToHighlightControls;

    public PDFRadioGroup(Context context, JsonControl control, JsonStyle defaultStyle, PageMetaData pageMetaData, PDFPageFrag frag, boolean isToHighlightControls) {
        super(context);
        this.isToHighlightControls=isToHighlightControls;
        this.control = control;
        this.defaultStyle = defaultStyle;
        this.pageMetaData = pageMetaData;
        this.frag = frag;
        initControls();
    }

    private void initControls() {
        if (control.getControls() != null) {
            PDFRadio button;
            // The loop variable hides the field of the same name, so inside the loop the child is
            // control and the group is this.control.
            for (JsonControl control : control.getControls()) {
                if (control.getType() == ControlType.DF_CONTROL_RADIO) {
                    button = new PDFRadio(getContext(), control, defaultStyle, pageMetaData, frag);
                    addControl(button, control.getBounds());
                    radioButtons.add(button);
                    button.setOnClickListener(radioButtonClick);
                    // Matching ignores case, so a stored "Yes" checks a child whose value is
                    // "yes". A missing or empty stored value checks none.
                    if (this.control.getDataBaseField() != null && Utils.validStr(this.control.getDataBaseField().getFieldValue())
                            && this.control.getDataBaseField().getFieldValue().equalsIgnoreCase(control.getValue())) {
                        button.setChecked(true);
                    }
                }
            }
        }
        // This runs after the buttons exist, since setError and removeError only repaint buttons
        // already in the list.
        validate();
    }

    View.OnClickListener radioButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setChecked((PDFRadio) v);
        }
    };

    private void setChecked(PDFRadio v) {
        // Tapping a button that already reports selected clears the whole group, so the field can
        // go back to empty.
        boolean shouldCheck = !v.isSelected();
        for (PDFRadio button : radioButtons) {
            // Every button is unchecked first so that at most one stays checked. Backgrounds are
            // wiped only on a new choice, and validate repaints them right after.
            button.setChecked(false);
            if (shouldCheck) {
                button.setBackground(null);
            }
        }
        v.setChecked(shouldCheck);
        saveValue();
        validate();
    }

    private void addControl(View view, JsonBounds bounds) {
        // The integer math multiplies before dividing to keep precision: a 100-unit width on a
        // 612-unit page shown 1080 px wide gives 108000 / 612 = 176 px. The PDF width and height
        // must be nonzero.
        int width = pageMetaData.getDisplayWidth() * bounds.getWidth() / pageMetaData.getPdfWidth();
        int height = pageMetaData.getDisplayHeight() * bounds.getHeight() / pageMetaData.getPdfHeight();
        LayoutParams lp = new LayoutParams(width, height);
        lp.leftMargin = pageMetaData.getDisplayWidth() * bounds.getX() / pageMetaData.getPdfWidth();
        lp.topMargin = pageMetaData.getDisplayHeight() * bounds.getY() / pageMetaData.getPdfHeight();
        addView(view, lp);
    }

    private void saveValue() {
        DocumentData data = control.getDataBaseField();
        if (data == null) {
            data = new DocumentData();
            control.setDataBaseField(data);
        }

        PDFRadio selected = null;
        for (PDFRadio button : radioButtons) {
            if (button.isSelected()) {
                selected = button;
                break;
            }
        }

        // With nothing selected, only the value is cleared to an empty string and the field name
        // is left as it was.
        if (selected != null) {
            data.setFieldName(control.getFieldName());
            data.setFieldValue(selected.getValue());
        } else {
            data.setFieldValue("");
        }

        // The record and the group control are handed to the fragment, which does the storing.
        frag.saveValue(data, control);
    }

    public void setError() {
        if (radioButtons != null) {
            for (PDFRadio button : radioButtons) {
                button.setBackgroundResource(R.drawable.pdf_edittxt_error_bg);
            }
        }
    }

    public void removeError() {
        if (radioButtons != null) {
            for (PDFRadio button : radioButtons) {
                // A valid group gets the highlight frame when highlighting is on, and no
                // background otherwise.
                if(isToHighlightControls)
                    button.setBackgroundResource(R.drawable.pdf_edittxt_highlight_bg);
                else
                    button.setBackground(null);
            }
        }
    }

    protected void validate() {
        // Validity is decided by the control object, which saveValue has already updated when this
        // runs after a tap.
        if (!control.isValidControl()) {
            setError();
        } else {
            removeError();
        }
    }

    public JsonControl getControl() {
        return control;
    }

    public void setControl(JsonControl control) {
        this.control = control;
    }


}
