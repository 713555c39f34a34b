package com.melvovex.trexa.view.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Transparent drawing layer over an image: pen, line and rectangle strokes, an eraser that clears
 * strokes, undo and redo. In ZOOM_MODE a pinch scales and a drag moves the parent, so the image
 * below moves with the strokes. saveImageToActualFile burns the strokes into the image file.
 */
public class CanvasView extends View {

    public enum Mode {
        DRAW, ZOOM_MODE, ERASER, TEXT_SELECTION
    }

    public enum Drawer {
        PEN, LINE, RECTANGLE
    }

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    private Stroke current;
    private Mode mode = Mode.DRAW;
    private Drawer drawer = Drawer.PEN;
    private int strokeColor = Color.BLACK;
    private int dimenWidth;
    private int dimenHeight;
    private float startX, startY, lastX, lastY;
    private int lastPointerCount;
    private final ScaleGestureDetector scaleDetector;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                View parent = (View) getParent();
                float scale = Math.max(1f, Math.min(4f, parent.getScaleX() * detector.getScaleFactor()));
                parent.setScaleX(scale);
                parent.setScaleY(scale);
                return true;
            }
        });
    }

    /**
     * The size the strokes are drawn at, i.e. the size of the image shown below.
     */
    public void setDimen(int width, int height) {
        dimenWidth = width;
        dimenHeight = height;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawer(Drawer drawer) {
        this.drawer = drawer;
    }

    public void setPaintStrokeColor(int color) {
        strokeColor = color;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    /**
     * Loads the image, draws the strokes on it scaled from the drawing size to the image size, and
     * writes it back as PNG or JPEG according to the file extension.
     */
    public void saveImageToActualFile(File file) throws IOException {
        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (image == null) throw new IOException("cannot read image " + file);
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap layer = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);
        layerCanvas.scale((float) result.getWidth() / dimenWidth, (float) result.getHeight() / dimenHeight);
        drawStrokes(layerCanvas);
        new Canvas(result).drawBitmap(layer, 0, 0, null);
        boolean png = file.getName().toLowerCase().endsWith(".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            result.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        if (current != null) canvas.drawPath(current.path, current.paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A layer of its own, so that eraser strokes clear strokes only and not the image below.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        drawStrokes(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.ZOOM_MODE) {
            zoom(event);
            return true;
        }
        if (mode != Mode.DRAW && mode != Mode.ERASER) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(newPaint());
                startX = x;
                startY = y;
                current.path.moveTo(x, y);
                current.path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current == null) return false;
                if (mode == Mode.ERASER || drawer == Drawer.PEN) {
                    current.path.lineTo(x, y);
                } else {
                    current.path.reset();
                    if (drawer == Drawer.LINE) {
                        current.path.moveTo(startX, startY);
                        current.path.lineTo(x, y);
                    } else {
                        current.path.addRect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y), Path.Direction.CW);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current == null) return false;
                strokes.add(current);
                undone.clear();
                current = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private Paint newPaint() {
        float density = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (mode == Mode.ERASER) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setStrokeWidth(20 * density);
        } else {
            paint.setColor(strokeColor);
            paint.setStrokeWidth(3 * density);
        }
        return paint;
    }

    /**
     * The event is taken to coordinates outside the parent, which do not change while the parent is
     * scaled or moved. A drag moves only after a one-finger event, so lifting a finger makes no jump.
     */
    private void zoom(MotionEvent event) {
        View parent = (View) getParent();
        MotionEvent steady = MotionEvent.obtain(event);
        steady.offsetLocation(getLeft(), getTop());
        steady.transform(parent.getMatrix());
        scaleDetector.onTouchEvent(steady);
        float x = steady.getX();
        float y = steady.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && lastPointerCount == 1) {
            parent.setTranslationX(parent.getTranslationX() + x - lastX);
            parent.setTranslationY(parent.getTranslationY() + y - lastY);
        }
        lastX = x;
        lastY = y;
        lastPointerCount = event.getPointerCount();
        steady.recycle();
    }
}
