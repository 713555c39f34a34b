/*
 * Turns an edit text into a picker that cannot be typed into: gaining focus or a tap opens a
 * dialog docked at the bottom that lists the control's data source values through ComboAdapter.
 * Picking a row sets the text, stores it through the page fragment, revalidates and applies that
 * option's colour. The dialog's next and previous buttons move focus to the controls whose
 * sequence numbers are one above or below, which opens their own pickers if they are combos. While
 * the dialog is up, the root view is shortened so the form stays visible above it, and dismissing
 * the dialog restores the full height.
 */
package com.melvovex.trexa.PDFControls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melvovex.trexa.R;
import com.melvovex.trexa.database.tables.DocumentData;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.eFormApp.entity.OptionItemColor;
import com.melvovex.trexa.fragments.PDFPageFrag;
import com.melvovex.trexa.utils.Utils;

import java.util.List;

/**
 * PDF combo box
 */
public class PDFCombo extends PDFEditText {
    /**
     * Holds the most recent dialog so a second one is not opened while it is showing, and so
     * losing focus can dismiss it.
     */
    private Dialog dialog;
    /**
     * Index into the data source list; -1 means nothing is chosen. The same index picks the entry
     * in the option colour list.
     */
    private int selectedIndex = -1;
    /**
     * The layout resized around the dialog; when null, the dialog never changes any height.
     */
    private ViewGroup rootView;

    public PDFCombo(Context context, JsonControl control, JsonStyle defaultStyle, PageMetaData pageMetaData, PDFPageFrag fragment, ViewGroup v, boolean isToHighlightCtrls) {
        super(context, control, defaultStyle, pageMetaData, fragment, isToHighlightCtrls);
        isToHighlightControls = isToHighlightCtrls;
        rootView = v;
        initCombo();
    }

    private void initCombo() {
        setOnFocusChangeListener(focusChangeListener);
        setOnClickListener(clickListener);
        // TYPE_NULL keeps the soft keyboard from opening, so a value can only be set through the
        // dialog.
        setInputType(InputType.TYPE_NULL);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Restores the selection by a case-insensitive match of the stored value; for example,
        // "yes" against ["No", "Yes"] gives index 1. If nothing matches, the index stays -1 and
        // setColor changes nothing.
        if (control.getDataBaseField() != null &&
                Utils.validStr(control.getDataBaseField().getFieldValue()) && control.getDataSourceValueList() != null) {
            String value = control.getDataBaseField().getFieldValue();
            for (int index = 0; index < control.getDataSourceValueList().size(); index++) {
                if (value.equalsIgnoreCase(control.getDataSourceValueList().get(index))) {
                    selectedIndex = index;
                    break;
                }
            }
            setColor();
        }
    }

    /**
     * Does nothing unless the control has colours and a selection is set. An index inside the
     * colour list sets that colour as the background. An index past its end, for example 3 with
     * two colours, clears the background and instead applies the style's text colour, prefixed
     * with "#".
     */
    public void setColor() {
        if (control.getOptionListColors() != null && !control.getOptionListColors().isEmpty() && selectedIndex != -1) {
            List<OptionItemColor> colorList = control.getOptionListColors();
            if (colorList != null && colorList.size() > 0 && selectedIndex < colorList.size()) {
                OptionItemColor itemColor = colorList.get(selectedIndex);
                try {
                    // A malformed colour string is logged and the background is left as it was.
                    if (Utils.validStr(itemColor.getBackgroundColor()))
                        setBackgroundColor(Color.parseColor(itemColor.getBackgroundColor()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setBackground(null);
                if (control.getStyle() != null) {
                    JsonStyle itemColor = control.getStyle();
                    if (Utils.validStr(itemColor.getColor()))
                        setTextColor(Color.parseColor("#" + itemColor.getColor()));
                }
            }
        }
    }

    /**
     * Losing focus dismisses the dialog and saves the current text, so the value is stored however
     * focus leaves the field.
     */
    View.OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showCombo();
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                saveValue();
            }
        }
    };

    /**
     * A tap on a field that already has focus fires no focus change, so clicks also open the
     * dialog.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showCombo();
        }
    };

    /**
     * Shows the combo Dialog
     */
    private void showCombo() {
        if (control != null && control.getDataSourceValueList() != null) {
            // Prevents a second dialog from stacking on top of one that is already showing.
            if (dialog != null && dialog.isShowing())
                return;
            dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.e_form_combo);
            // The adapter is rebuilt each time from the control's current lists and starts with
            // the current selection checked.
            final ComboAdapter adapter = new ComboAdapter(getContext(), control.getDataSourceValueList(), control.getOptionListColors());
            adapter.setSelected(selectedIndex);
            ListView listView = (ListView) dialog.findViewById(R.id.list_view);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // setText must come before saveValue, because saveValue stores whatever text
                    // the field shows.
                    selectedIndex = position;
                    adapter.setSelected(position);
                    setText(adapter.getItem(position));
                    saveValue();
                    adapter.notifyDataSetChanged();
                    setColor();
                }
            });

            dialog.findViewById(com.trexa.eform.R.id.next_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Dismisses, then focuses the control with the next sequence number, for
                    // example 5 after 4. If the fragment returns no view, nothing gets focus.
                    int sequence = control.getSequenceNum() + 1;
                    View view = frag.getControl(sequence);
                    if (view != null) {
                        view.requestFocus();
                    }
                }
            });

            dialog.findViewById(com.trexa.eform.R.id.prev_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as next but one sequence number lower; the dismiss also runs before the
                    // lookup.
                    int sequence = control.getSequenceNum() - 1;
                    dialog.dismiss();
                    View view = frag.getControl(sequence);
                    if (view != null) {
                        view.requestFocus();
                    }
                }
            });

            dialog.findViewById(com.trexa.eform.R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecks every row and saves an empty string as the field value.
                    selectedIndex = -1;
                    adapter.setSelected(selectedIndex);
                    adapter.notifyDataSetChanged();
                    setText("");
                    saveValue();
                }
            });

            dialog.findViewById(com.trexa.eform.R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only dismisses; every pick and clear has already been saved.
                    dialog.dismiss();
                }
            });

            // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the form behind it, and
            // clearing FLAG_DIM_BEHIND leaves that form undimmed.
            dialog.setCancelable(true);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Allow touching the outside screen
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // Remove dim background
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // These attributes are changed before show(), so the dialog first appears full width
            // at the bottom left.
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            wmlp.dimAmount = 0.0F;
            // Undoes the shrink from the show listener by returning the root to full height.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (rootView != null) {
                        android.view.ViewGroup.LayoutParams params = rootView.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        rootView.requestLayout();
                    }
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (rootView != null) {
                        // Inside run, dialog is the listener's parameter, not the field. After 200
                        // ms the root is shortened by 220dp converted to pixels; for example, if
                        // that conversion gives 440px, a 1600px root becomes 1160px.
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A dialog already closed has restored the full height.
                                if (!((Dialog) dialog).isShowing()) return;
                                int height = rootView.getHeight() - Utils.convertDpToPixel(220, getContext());
                                android.view.ViewGroup.LayoutParams params = rootView.getLayoutParams();
                                params.height = height;
                                rootView.requestLayout();
                            }
                        }, 200);
                    }
                }
            });
            dialog.show();
        } else {
            // Shown when the control or its data source list is null, and no dialog opens.
            Toast.makeText(getContext(), "Data source not found", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Saves the displayed text as the value, which is empty after a clear, creating the
     * DocumentData first if the control has none, then revalidates.
     */
    private void saveValue() {
        DocumentData data = control.getDataBaseField();
        if (data == null) {
            data = new DocumentData();
            control.setDataBaseField(data);
        }
        data.setFieldName(control.getFieldName());
        data.setFieldValue(getText().toString());
        frag.saveValue(data, control);
        validate();
    }

    @Override
    public JsonControl getControl() {
        return control;
    }

    @Override
    public void setControl(JsonControl control) {
        this.control = control;
    }
}
