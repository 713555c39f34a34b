/*
 * Draws a row of small filled circles, one for each page in a ViewPager's adapter, and marks the
 * circle for the current page as selected. The colours come from XML attributes read in
 * readProperty. Nothing appears until setPager is called: it reads the adapter count, registers
 * the page-change listener, rebuilds the child views and selects the pager's current page. Each
 * circle's background switches drawables on the view's selected state, so changing the highlight
 * only means flipping the selected flag on two children.
 */
package com.melvovex.trexa.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovex.trexa.R;
import com.melvovex.trexa.utils.Utils;

public class CircleIndicator extends LinearLayout {


    private ViewPager viewPager;
    private int totalItems = 0;
    /**
     * The starting value of 52 never reaches a layout param, because init overwrites size before
     * addItems builds any circle.
     */
    private int size = 52, currentSelectedItem = 0;

    /**
     * Only the one-argument constructor keeps these defaults as they are, since it skips
     * readProperty; readProperty falls back to the same two colours.
     */
    private int normalColor = Color.WHITE;
    private int selectedColor = Color.GRAY;

    public CircleIndicator(Context context) {
        super(context);
    }

    public CircleIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readProperty(attrs);
    }

    public CircleIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readProperty(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readProperty(attrs);
    }


    private void readProperty(AttributeSet attrs) {
        // Passing 0 for both style arguments means only the XML attributes and the theme supply
        // values, not the style arguments given to the constructors.
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CircleIndicator, 0, 0);
        try {
            normalColor = ta.getColor(R.styleable.CircleIndicator_ci_color_unselected, Color.WHITE);
            selectedColor = ta.getColor(R.styleable.CircleIndicator_ci_color_selected, Color.GRAY);
        } catch (Exception e) {
        } finally {
            // Recycling in finally returns the TypedArray even when reading a colour throws.
            ta.recycle();
        }
    }

    private void init() {
        if (viewPager != null) {
            // The count is read once here, so the pager must already have an adapter, and later
            // changes to the adapter don't change the number of circles until setPager runs again.
            totalItems = viewPager.getAdapter().getCount();
            viewPager.addOnPageChangeListener(pageChangeListener);
        }

        size = Utils.convertDpToPixel(8, getContext());

        addItems();

        if (viewPager != null) setCurrentItem(viewPager.getCurrentItem());


    }

    private void addItems() {
        // Clearing the children and the index lets a repeated setPager rebuild the row instead of
        // appending to it. With zero items, setCurrentItem(0) later fails its bound check and does
        // nothing.
        removeAllViews();
        currentSelectedItem = 0;
        for (int i = 0; i < totalItems; i++) {
            View view = new View(getContext());
            view.setSelected(false);
            // A fresh StateListDrawable is built for each circle rather than shared between views.
            view.setBackground(buildDrawable(normalColor, selectedColor));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Every circle, including the last one, gets a 4 dp end margin.
            params.setMarginEnd(Utils.convertDpToPixel(4, getContext()));
            addView(view, params);
        }
    }


    private StateListDrawable buildDrawable(int normal, int selected) {

        StateListDrawable sld = new StateListDrawable();
        // The negated state matches any unselected view. The two entries exclude each other, so
        // their order doesn't change which one is drawn.
        sld.addState(new int[]{-android.R.attr.state_selected}, getCircleDrawable(normal));
        sld.addState(new int[]{android.R.attr.state_selected}, getCircleDrawable(selected));
        return sld;
    }


    private Drawable getCircleDrawable(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setAntiAlias(true);
        return drawable;
    }


    public void setPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        init();
    }

    private void setCurrentItem(int currentSelectedItem) {
        // Only the upper bound is checked. With 3 circles, position 3 is ignored and the old
        // highlight stays. The old child is cleared before the new one is set, so selecting the
        // same index again leaves it selected.
        if (currentSelectedItem < this.getChildCount()) {
            this.getChildAt(this.currentSelectedItem).setSelected(false);
            this.getChildAt(currentSelectedItem).setSelected(true);
            this.currentSelectedItem = currentSelectedItem;

        }

    }

    /**
     * Only onPageSelected acts, so the highlight moves when the pager reports a new page, not
     * while the user drags.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setCurrentItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
