package com.melvovex.trexa.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A finger signature pad. Strokes are drawn in black on a transparent bitmap of the view's size.
 */
public class SignatureView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private Bitmap startSignature;
    private boolean modified;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows an earlier signature, stretched to the pad, to draw on; it does not count as a change.
     */
    public void setSignature(Bitmap signature) {
        startSignature = signature;
        if (canvas != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
            canvas.drawBitmap(signature, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            invalidate();
        }
    }

    public void clear() {
        startSignature = null;
        path.reset();
        if (bitmap != null) bitmap.eraseColor(Color.TRANSPARENT);
        modified = false;
        invalidate();
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Null until the view has been laid out.
     */
    public Bitmap getSignature() {
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        if (old != null) {
            canvas.drawBitmap(old, null, new Rect(0, 0, w, h), null);
        } else if (startSignature != null) {
            setSignature(startSignature);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null) c.drawBitmap(bitmap, 0, 0, null);
        c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (canvas != null) {
                    canvas.drawPath(path, paint);
                    modified = true;
                }
                path.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
