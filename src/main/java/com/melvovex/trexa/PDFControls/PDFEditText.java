/*
 * Binds one form field of a PDF page to an editable text view, styled and sized from the field's
 * JSON definition and kept in step with the field's stored value. The constructor calls
 * initControls, which sets input type, filters, font size, colour and alignment, loads the stored
 * value and only then attaches the text watcher, so loading never triggers a save. While the user
 * types, edits are saved through the page fragment after an 800 ms pause; masked number fields
 * instead save on focus loss and then show their formatted value. Enter on a single-line field
 * moves focus to the field with the next sequence number, and validate recolours the background
 * after each real change.
 */
package com.melvovex.trexa.PDFControls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melvovex.trexa.R;
import com.melvovex.trexa.database.tables.DocumentData;
import com.melvovex.trexa.eFormApp.entity.ControlType;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.eFormApp.entity.JsonValueTypeDef;
import com.melvovex.trexa.fragments.PDFPageFrag;
import com.melvovex.trexa.utils.AppLogger;
import com.melvovex.trexa.utils.Utils;

import java.util.Arrays;

public class PDFEditText extends EditText {
    protected JsonControl control;
    protected JsonStyle defaultStyle;
    protected PageMetaData pageMetaData;
    protected PDFPageFrag frag;
    protected boolean isToHighlightControls;

    public PDFEditText(Context context, JsonControl control, JsonStyle defaultStyle,
                       PageMetaData pageMetaData, PDFPageFrag frag, boolean isToHighlightControls) {
        super(context);
        this.isToHighlightControls = isToHighlightControls;
        this.control = control;
        this.defaultStyle = defaultStyle;
        this.pageMetaData = pageMetaData;
        this.frag = frag;
        initControls();
    }

    /**
     * Acts only on the non-DOWN event of Enter, and only for single-line fields; when the fragment
     * has a control with the next sequence number it takes focus and the key is consumed,
     * otherwise false lets the default handling run.
     */
    android.view.View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                if(!control.isMultiLine()) {
                    int sequence = control.getSequenceNum() + 1;
                    if (frag != null && frag.getControl(sequence) != null) {
                        View fragControl = frag.getControl(sequence);
                        if (fragControl != null) {
                            fragControl.requestFocus();
                        }
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Created with the looper of the constructing thread, so pending saves run on that thread.
     */
    Handler handler = new Handler();
    private static final long THRESHOLD_MILLIS = 800l;

    /**
     * Holds the pending delayed save, so a new edit can cancel it.
     */
    Runnable runnable;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        // Debounces saving: each change cancels the pending save and schedules a new one 800 ms
        // later, so typing "abc" quickly yields one save, which reads the text as it is when it
        // runs.
        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count,
                                      int after) {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (s != null) {
                        saveValue();
                    }
                }
            };

            handler.postDelayed(runnable, THRESHOLD_MILLIS);
        }
    };



    /**
     * Reads the current text and compares it with the stored value, treating a null stored value
     * as empty, so an untouched empty field with no value is never saved. Only on a difference are
     * the value stored, the fragment's saveValue called and the background revalidated; a missing
     * DocumentData is created and attached first.
     */
    private void saveValue() {
        DocumentData data = control.getDataBaseField();
        if(data == null) {
            data = new DocumentData();
            control.setDataBaseField(data);
        }
        data.setFieldName(control.getFieldName());
        String str = getText().toString();
        String valToCompare = "";
        if( data.getFieldValue() != null ) {
            valToCompare = data.getFieldValue();
        }
        if(str.compareTo(valToCompare) != 0) {
            data.setFieldValue(str);
            frag.saveValue(data, control);
            AppLogger.infoLog("saving vlaue for " + control.getControlName());
            validate();
        }
    }

    /**
     * On gaining focus the fragment is told the current control and the soft keyboard is shown
     * unless the field is an option list or read-only. On losing focus the text is saved first, so
     * the typed raw value is stored before a masked number field is redrawn with its formatted
     * text.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                frag.setCurrentFocusControl(control);
                Rect visibleTextViewRect = new Rect();
                PDFEditText.this.frag.getParentScroll().getHitRect(visibleTextViewRect);
                boolean toExpandEdit = true;
                if(control != null && control.getType() == ControlType.DF_CONTROL_TYPE_OPTION_LIST) {
                    toExpandEdit = false;
                }
                boolean showKeyBoard = true;
                if(!toExpandEdit || (control != null && control.isReadOnly())) {
                    showKeyBoard = false;
                }

                if(showKeyBoard) {
                    try {
                        // The 100 ms delay defers the keyboard request until after this focus
                        // callback has returned.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(PDFEditText.this, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 100);
                    } catch (Exception e) {e.printStackTrace();}
                }

                // Swaps the formatted display text for the raw stored value, so the user edits the
                // plain number rather than the mask output.
                if(control.getType() == ControlType.DF_CONTROL_TYPE_NUMBER ) {
                    if(Utils.validStr(control.getFormatMask()) && control.getDataBaseField() != null) {
                        String str = control.getDataBaseField().getFieldValue();
                        setText(str);
                    }
                }
            } else {
                saveValue();
                if(control.getType() == ControlType.DF_CONTROL_TYPE_NUMBER ) {
                    if(Utils.validStr(control.getFormatMask())) {
                        refreshFormattedValue();
                    }
                }
            }
        }
    };

    /**
     * Has an effect only for number fields with a format mask; the text comes from the control's
     * own formatValue, not from the view.
     */
    public void refreshFormattedValue() {
        if(control.getType() == ControlType.DF_CONTROL_TYPE_NUMBER ) {
            if(Utils.validStr(control.getFormatMask())) {
                setText(control.formatValue(getContext()));
            }
        }
    }

    /**
     * Masked numbers show their formatted value; any other field shows the raw stored value, and a
     * field with no DocumentData is left as it is.
     */
    public void refreshValue() {
        if(control.getType() == ControlType.DF_CONTROL_TYPE_NUMBER && Utils.validStr(control.getFormatMask())) {
            refreshFormattedValue();
        } else if(control.getDataBaseField() != null) {
            setText(control.getDataBaseField().getFieldValue());
        }
    }

    public JsonControl getControl() {
        return control;
    }

    public void setControl(JsonControl control) {
        this.control = control;
    }

    /**
     * Order matters here: later input-type and gravity calls replace earlier ones, and the watcher
     * is added only after refreshValue, so loading the initial value schedules no save.
     */
    private void initControls() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnFocusChangeListener(focusChangeListener);
        setPadding(5, 0, 5, 0);
        // Stops the keyboard from opening its full-screen extract editor in landscape.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        if(control.isMultiLine()) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            setSingleLine(false);
            setGravity(Gravity.TOP);
        } else {
            setGravity(Gravity.CENTER_VERTICAL);
            // The Enter-to-next-field listener is attached only to single-line fields.
            setOnKeyListener(keyListener);
            setSingleLine(true);
            setMaxLines(1);
            setLines(1);
        }

        if(control.isReadOnly()) {
            this.setEnabled(false);
        }

        if(control.getType() == com.melvovex.trexa.eFormApp.entity.ControlType.DF_CONTROL_TYPE_NUMBER
                ) {
            // This replaces the multi-line input type set above, so a number field always gets a
            // numeric keyboard.
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if(control.getValueTypeDef() != null) {
            JsonValueTypeDef valueTypeDef = control.getValueTypeDef();
            // Case flags are ORed with the current input type; for lower case and unknown values
            // rawType stays plain TYPE_CLASS_TEXT.
            int rawType = InputType.TYPE_CLASS_TEXT;
            int defaultInputType = getInputType();
            if(Utils.validStr(valueTypeDef.getCharacterCase())) {
                if(valueTypeDef.getCharacterCase().equalsIgnoreCase("SENTENCE_CASE")) {
                    rawType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                } else if(valueTypeDef.getCharacterCase().equalsIgnoreCase("CAPITALIZED_CASE")) {
                    rawType = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                } else if(valueTypeDef.getCharacterCase().equalsIgnoreCase("LOWER_CASE")) {
                    // Lower-case is done with a filter instead of an input-type flag. The
                    // LengthFilter set below is added after this filter when a max length is given.
                    InputFilter filter = new InputFilter.AllCaps() {
                        @Override
                        public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
                            // Only the given range is returned, with its spans (such as the
                            // keyboard's composing span) kept on the lower-cased text.
                            SpannableString lower = new SpannableString(String.valueOf(charSequence.subSequence(i, i1)).toLowerCase());
                            if (charSequence instanceof Spanned) TextUtils.copySpansFrom((Spanned) charSequence, i, i1, null, lower, 0);
                            return lower;
                        }
                    };
                    // This replaces any filters already on the view with just the lower-case
                    // filter.
                    setFilters(new InputFilter[]{filter});
                } else if(valueTypeDef.getCharacterCase().equalsIgnoreCase("UPPER_CASE")) {
                    rawType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                }
            }
            setRawInputType(rawType | defaultInputType);

            if(valueTypeDef.getMaxLength() > 0) {
                InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(valueTypeDef.getMaxLength());
                // Appends the length filter after the existing ones; for a lower-case field with
                // max length 10 the filters become [lower-case, LengthFilter(10)].
                InputFilter[] filters = Arrays.copyOf(getFilters(), getFilters().length + 1);
                filters[filters.length - 1] = lengthFilter;
                setFilters(filters);
            }
        }

        if(defaultStyle != null && pageMetaData != null) {
            // Field height in screen pixels, truncated by integer division: display height 2000,
            // PDF height 1000 and bounds height 15 give 30.
            int value = (pageMetaData.getDisplayHeight() * control.getBounds().getHeight()) / pageMetaData.getPdfHeight();
            float fontSize = 0;
            if(defaultStyle != null && defaultStyle.getFontSize() > 0) {
                // Scales the default font by the same ratio: 30 * 12 / 15 = 24 px for a 12-point
                // default.
                fontSize = (value * defaultStyle.getFontSize()) / (float) control.getBounds().getHeight();
            }

            if(fontSize > 0) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
        }

        if(control.getStyle() != null) {
            JsonStyle style = control.getStyle();
            if (Utils.validStr(style.getColor())) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                int color = Color.parseColor(style.getColor());
                setTextColor(color);
            }
            if (style.isItalic() && style.isBold()) {
                setTypeface(null, Typeface.BOLD_ITALIC);
            } else if (style.isBold()) {
                setTypeface(null, Typeface.BOLD);
            } else if (style.isItalic()) {
                setTypeface(null, Typeface.ITALIC);
            }

            if (style.isUnderline()) {
                this.setPaintFlags(this.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }

            // Right or center gravity replaces the vertical gravity chosen earlier; any other
            // alignment keeps it.
            if(Utils.validStr(style.getAlignment())) {
                if(style.getAlignment().equalsIgnoreCase("right")) {
                    this.setGravity(Gravity.RIGHT);
                } else if(style.getAlignment().equalsIgnoreCase("center")) {
                    this.setGravity(Gravity.CENTER);
                }
            }


            // A field's own font size overrides the default size set above, using the same height
            // ratio before rounding.
            if (pageMetaData != null && style.getFontSize() > 0) {
                int value = (pageMetaData.getDisplayHeight() * control.getBounds().getHeight()) / pageMetaData.getPdfHeight();
                float fontSize = (value * style.getFontSize()) / (float) control.getBounds().getHeight();
                if (fontSize > 0) {
                    fontSize = Utils.roundUpToTwoDigit(fontSize);
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }
        }

        refreshValue();
        validate();

        if(control.getType() != com.melvovex.trexa.eFormApp.entity.ControlType.DF_CONTROL_TYPE_NUMBER
                || !Utils.validStr(control.getFormatMask())) {
            // Masked number fields get no watcher, so setting their formatted text never schedules
            // a save of that text; they save on focus loss instead.
            addTextChangedListener(textWatcher);
        }

        if(control.getValueTypeDef() != null && control.getValueTypeDef().isBoxFieldInput()) {
            // The box layout needs the view's measured width, so it runs once after the first
            // layout and then removes the listener.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Get view height and width here
                    setBoxInput(control, PDFEditText.this);
                }
            });
        }
    }

    /**
     * Spreads a fixed number of monospace characters evenly across the view's width with letter
     * spacing. The natural width of that many 'W's is measured, the leftover width is split per
     * character and converted to em. Example: 5 characters, 120 px natural width, a 300 px view
     * and 40 px text give 180 / 5 = 36 px, or about 0.9 em after rounding. Input is also capped at
     * that character count. Returns early below Lollipop, where setLetterSpacing does not exist.
     */
    public static void setBoxInput(JsonControl control, EditText editText) {
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        float originalTextSize = editText.getTextSize();
        JsonValueTypeDef valueTypeDef = control.getValueTypeDef();
        int characterLen = valueTypeDef.getNumberOfCharacters();
        Typeface typeface = Typeface.MONOSPACE;

        // Spread the characters over the full width of the editText
        // by letter spacing, based on the width of the widest character.

        char[] chars = new char[characterLen];
        // 'W' is used as the widest glyph, so the spacing leaves room for any character.
        Arrays.fill(chars, 'W');
        String text = new String(chars);

        // Get the width of the text with no spacing
        Rect rect = new Rect();
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(originalTextSize);
        paint.getTextBounds(text, 0, text.length(), rect);
        float originalWidth = rect.width();

        // Width available in the editText
        float editTextWidth = editText.getWidth();

        // Take the difference
        float delta = editTextWidth - originalWidth;

        // Get a spacing value as a proportion of the originalTextSize.
        float spacingEm = delta / characterLen;
        spacingEm = Utils.roundUpToTwoDigit(spacingEm);
        // setLetterSpacing takes em units, so the pixel spacing is divided by the text size.
        spacingEm = spacingEm / originalTextSize;

        // These might need to change if you decide to pad each letter
        editText.setPadding(3, 0, 2, 0);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        editText.setTypeface(typeface);
        // Caps input at the number of boxes, keeping earlier filters.
        InputFilter[] filters = Arrays.copyOf(editText.getFilters(), editText.getFilters().length + 1);
        filters[filters.length - 1] = new InputFilter.LengthFilter(characterLen);
        editText.setFilters(filters);
        editText.setLetterSpacing(spacingEm);
    }

    /**
     * An invalid control shows the error background; otherwise editable fields are highlighted
     * when highlighting is on, and read-only ones get the plain background.
     */
    protected void validate() {
        if(!control.isValidControl()) {
            setBackgroundResource(R.drawable.pdf_edittxt_error_bg);
        } else if(isToHighlightControls && !control.isReadOnly()) {
            setBackgroundResource(R.drawable.pdf_edittxt_highlight_bg);
        } else {
            setBackgroundResource(R.drawable.pdf_edittxt_bg);
        }
    }

    /**
     * When the text watcher is attached, this also schedules a debounced save of the empty value.
     */
    public void clearValue() {
        setText("");
    }
}
