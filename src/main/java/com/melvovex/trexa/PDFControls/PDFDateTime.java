/*
 * Turns a text-field control into a display of a date and time that is edited only through a
 * picker. Focus or a tap opens the picker, seeded with the stored value. The chosen date is
 * written as a UTC string into the control's DocumentData and saved through the fragment, then
 * shown again in the control's display mask and validated. The soft keyboard and the inherited
 * text watcher are switched off, so typing never changes the value.
 */
package com.melvovex.trexa.PDFControls;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.melvovex.trexa.common.DateUtils;
import com.melvovex.trexa.database.tables.DocumentData;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.fragments.PDFPageFrag;
import com.melvovex.trexa.utils.Utils;
import com.melvovex.trexa.view.DateTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time field: a tap or focus opens DateTimePickerDialog. The value is stored as a UTC
 * string that DateUtils.parsePDFControlDate reads, and shown with the control's format mask.
 */
public class PDFDateTime extends PDFEditText {

    public PDFDateTime(Context context, JsonControl control, JsonStyle defaultStyle,
                       PageMetaData pageMetaData, PDFPageFrag frag, boolean isToHighlightControls) {
        super(context, control, defaultStyle, pageMetaData, frag, isToHighlightControls);
        // Removed so that setText in refreshValue does not pass through the inherited text
        // handling.
        removeTextChangedListener(textWatcher);
        // TYPE_NULL keeps the soft keyboard from opening for this field.
        setInputType(InputType.TYPE_NULL);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On focus, the fragment first records this control as the current one. A tap
                    // on a field that already has focus reaches only the click listener.
                    PDFDateTime.this.frag.setCurrentFocusControl(PDFDateTime.this.control);
                    showPicker();
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
    }

    private Date storedDate() {
        DocumentData data = control.getDataBaseField();
        // A missing row or an invalid value yields null, so the picker starts with no preset date
        // and the field shows blank.
        if (data == null || !Utils.validStr(data.getFieldValue())) return null;
        try {
            return DateUtils.parsePDFControlDate(data.getFieldValue());
        } catch (Exception e) {
            return null;
        }
    }

    private void showPicker() {
        // For read-only controls, neither a tap nor focus opens the picker.
        if (control.isReadOnly()) return;
        new DateTimePickerDialog(getContext(), storedDate(), new DateTimePickerDialog.OnDateTimeChangeListener() {
            @Override
            public void onTimeSet(Date date) {
                saveDate(DateUtils.getUTCString(date));
            }
        }).show();
    }

    private void saveDate(String value) {
        DocumentData data = control.getDataBaseField();
        // The first save for a field creates its DocumentData and attaches it to the control, so
        // storedDate finds it afterwards.
        if (data == null) {
            data = new DocumentData();
            control.setDataBaseField(data);
        }
        data.setFieldName(control.getFieldName());
        data.setFieldValue(value);
        // The value is saved and attached before refreshValue, because refreshValue reads it back
        // from the control.
        frag.saveValue(data, control);
        refreshValue();
        validate();
    }

    @Override
    public void refreshValue() {
        Date date = storedDate();
        // The mask comes from the template and is applied in the device's default locale and time
        // zone.
        setText(date == null ? "" : new SimpleDateFormat(control.getDateTimeCtrlFormatMask()).format(date));
    }

    @Override
    public void clearValue() {
        // Clearing goes through the same save, refresh and validate path as a picked date.
        saveDate("");
    }
}
