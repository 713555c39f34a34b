/*
 * Provides an EditText with a clear icon and an optional custom font. The font comes from the
 * font_name attribute, or falls back to the Roboto-Light asset. The view registers itself as its
 * own touch, focus and text-change listener. It keeps the caller's touch and focus listeners
 * separately and forwards events to them after its own handling. The clear icon sits in the right
 * compound drawable slot and is shown only while the field is focused and not empty.
 */
package com.melvovex.trexa.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import com.melvovex.trexa.R
import com.melvovex.trexa.utils.Utils

class MyEditText : EditText, View.OnTouchListener, View.OnFocusChangeListener,
    TextWatcherAdapter.TextWatcherListener {

    // Focus listener
    private var focusListener: View.OnFocusChangeListener? = null

    // Touch listener
    private var touchListener: View.OnTouchListener? = null

    /**
     * Gets didClearText after a tap on the clear icon has emptied the text.
     */
    private var listener: Listener? = null
    // Clear icon drawable (right side)
    private var clearIcon: Drawable? = null

    constructor(context: Context): super(context) {
        init()
    }

    /**
     * With XML attributes the font is loaded first, then init sets up the icon and the listeners.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        loadFonts(attrs)
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        loadFonts(attrs)
        init()
    }

    private fun loadFonts(attrs: AttributeSet) {

        // Skipped in the layout editor preview, so asset loading only happens on a device.
        if (!isInEditMode) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyEditText)

            val font = typedArray!!.getString(R.styleable.MyEditText_font_name)

            var typeface: Typeface? = Typeface.createFromAsset(
                context.assets,
                MyEditText.Companion.FONT_DIR_NAME + MyEditText.Companion.FONT_ENG
            )

            // A valid font_name replaces the default, loaded from the fonts/ asset folder.
            if (Utils.validStr(font)) {
                typeface= Typeface.createFromAsset(context.assets, FONT_DIR_NAME + "" + font!!)
            }

            // The chosen typeface is always applied with the BOLD style.
            this.setTypeface(typeface, Typeface.BOLD)
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }
    /**
     * Stores the caller's listener instead of installing it, because the view itself stays
     * installed through super in init and forwards from onTouch.
     */
    override fun setOnTouchListener(l: View.OnTouchListener) {
        this.touchListener = l
    }

    override fun setOnFocusChangeListener(f: View.OnFocusChangeListener) {
        this.focusListener = f
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val x = event.x
        // The icon only counts as a target while it is visible in slot 2. Its hit zone is the
        // strip left of the right padding: with width 400, paddingRight 16 and a 48 wide icon, any
        // x above 336 hits.
        if (compoundDrawables[2] != null) {
            if (x > width - paddingRight - clearIcon!!.intrinsicWidth) {
                if (event.action == MotionEvent.ACTION_UP) {
                    setText("")
                    listener?.didClearText()
                }
                // Every event in the zone is consumed, so DOWN and MOVE never reach the forwarded
                // listener. The text is cleared only on UP.
                return true
            }
        }
        return if (touchListener != null) touchListener!!.onTouch(v, event) else false
    }

    /**
     * Gaining focus shows the icon if there is text; losing focus always hides it.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            setClearIconVisible(!TextUtils.isEmpty(text))
        } else {
            setClearIconVisible(false)
        }
        if (focusListener != null)
            focusListener!!.onFocusChange(v, hasFocus)
    }

    /**
     * Callback from the TextWatcherAdapter added in init; it keeps the icon in step with the text
     * only while focused.
     */
    override fun onTextChanged(view: EditText, text: String) {
        if (isFocused) {
            setClearIconVisible(!TextUtils.isEmpty(text))
        }
    }

    /**
     * Runs after the super constructor, so a right drawable set in XML becomes the clear icon;
     * otherwise a platform drawable is used. Bounds must be set because setCompoundDrawables does
     * not measure drawables itself.
     */
    private fun init() {
        clearIcon = compoundDrawables[2]
        if (clearIcon == null) {
            clearIcon = resources.getDrawable(android.R.drawable.presence_offline)
        }
        clearIcon!!.setBounds(0, 0, clearIcon!!.intrinsicWidth, clearIcon!!.intrinsicHeight)
        setClearIconVisible(false)
        super.setOnTouchListener(this)
        super.setOnFocusChangeListener(this)
        addTextChangedListener(TextWatcherAdapter(this, this))
    }

    /**
     * Rebuilds all four compound drawables so that only the right slot changes.
     */
    protected fun setClearIconVisible(visible: Boolean) {
        setCompoundDrawables(compoundDrawables[0],
            compoundDrawables[1], if (visible) clearIcon else null, compoundDrawables[3])
    }
    interface Listener {
        open fun didClearText()
    }
    companion object {
        val FONT_DIR_NAME = "fonts/"
        val FONT_ENG = "Roboto-Light.ttf"
    }
}
