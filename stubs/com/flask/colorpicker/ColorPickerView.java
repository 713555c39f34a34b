// Small working replacement of the colour picker library's view for this build: a square grid of
// colour swatches (a row of greys, then rows of hues getting darker); a tap selects one.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /**
     * This stub offers only FLOWER; the library's enum also has CIRCLE.
     */
    public enum WHEEL_TYPE {
        FLOWER
    }

    private int density = 5;
    private Integer[] colors;
    private int selectedColor;
    private OnColorSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        super(context);
        setDensity(density);
    }

    public void setDensity(int density) {
        this.density = density;
        colors = new Integer[density * density];
        for (int r = 0; r < density; r++) {
            for (int c = 0; c < density; c++) {
                int color;
                if (r == 0) {
                    int grey = 255 - 255 * c / Math.max(1, density - 1);
                    color = Color.rgb(grey, grey, grey);
                } else {
                    color = Color.HSVToColor(new float[]{360f * c / density, 1f, 1f - (r - 1f) / density});
                }
                colors[r * density + c] = color;
            }
        }
        requestLayout();
        invalidate();
    }

    public void setInitialColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Returns every swatch of the grid, unlike the library, whose array holds the colours of its
     * preview slots.
     */
    public Integer[] getAllColors() {
        return colors;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = resolveSize((int) (density * 48 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / density;
        for (int i = 0; i < colors.length; i++) {
            float x = (i % density) * cell;
            float y = (i / density) * cell;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            canvas.drawRect(x + 2, y + 2, x + cell - 2, y + cell - 2, paint);
            if (colors[i] == selectedColor) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                paint.setColor(Color.DKGRAY);
                canvas.drawRect(x + 2, y + 2, x + cell - 2, y + cell - 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            float cell = (float) getWidth() / density;
            int c = Math.min(density - 1, Math.max(0, (int) (event.getX() / cell)));
            int r = Math.min(density - 1, Math.max(0, (int) (event.getY() / cell)));
            selectedColor = colors[r * density + c];
            invalidate();
            if (listener != null) {
                listener.onColorSelected(selectedColor);
            }
        }
        return true;
    }
}
