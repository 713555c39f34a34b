/*
 * A Button that loads a typeface from the app's assets under fonts/, taking the file name from the
 * font_name attribute of the MyTextView styleable and falling back to Roboto-Light.ttf. Only the
 * constructors that take attributes load a font, and they skip it in the layout editor preview.
 */
package com.melvovex.trexa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.melvovex.trexa.R;
import com.melvovex.trexa.utils.Utils;

public class MyButton extends Button {

    public static final String FONT_DIR_NAME = "fonts/";
    public static final String FONT_ENG = "Roboto-Light.ttf";
    public String defaultFont = "";


    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFonts(attrs);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadFonts(attrs);
    }


    private void loadFonts(AttributeSet attrs) {
        // In the editor preview no asset is read, so the default typeface stays.
        if (!isInEditMode()) {

            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.MyTextView);
            defaultFont = array.getString(R.styleable.MyTextView_font_name);
            array.recycle();
            // When Utils.validStr rejects the attribute value, the Roboto-Light.ttf fallback is
            // used.
            if (!Utils.validStr(defaultFont))
                defaultFont = FONT_ENG;

            // font_name must include the extension: "Foo.ttf" becomes the asset path
            // "fonts/Foo.ttf".
            String fontPath = FONT_DIR_NAME + defaultFont;
            Typeface type = Typeface.createFromAsset(getContext().getAssets(), fontPath);
            // Bold is requested on top of the loaded font; Android simulates bold when the file
            // lacks it.
            setTypeface(type, Typeface.BOLD);
        }
    }
}
