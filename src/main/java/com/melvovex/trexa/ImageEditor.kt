/*
 * An Android screen that lets the user draw over an image file with pen, line, rectangle and
 * eraser tools, zoom, undo and redo, and then writes the result back into the same file. It is
 * started with an Intent from getInstance, which carries the file path and a mode. onCreate checks
 * that the file exists, loads a screen-width copy into a background image, and sizes the drawing
 * canvas over it. The toolbar buttons switch the canvas mode or drawer and tint their icons.
 * Saving runs off the main thread and hands back the path and mode as the activity result.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerClickListener
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.drawing.CanvasView

import kotlinx.android.synthetic.main.activity_img_editor.*

import java.io.File

class ImageEditor : BaseActivity() {

    /**
     * The path is read from the "FILE" extra on first use, so the launching Intent must carry it,
     * as getInstance does.
     */
    private val imgFile: File by lazy { File(intent.getStringExtra("FILE")) }
    /**
     * Defaults to 0 when the extra is absent; it is not interpreted here, only echoed back in the
     * save result.
     */
    private val mode: Int by lazy { intent.getIntExtra("MODE", 0) }

    companion object {
        val MODE_ADD: Int = 1
        val MODE_EDIT: Int = 2

        /**
         * Uses the same extra keys that imgFile and mode read, and passes the file's absolute path
         * rather than the File itself.
         */
        fun getInstance(context: Context, file: File, mode: Int): Intent {
            val intent = Intent(context, ImageEditor::class.java)
            intent.putExtra("FILE", file.absolutePath)
            intent.putExtra("MODE", mode)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_img_editor)
        // Only non-tablets are held to portrait; tablets keep free rotation.
        if (!Utils.isTablet(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
        }

        // With no file, the activity returns a cancelled result and the early return stops any
        // listeners from being wired.
        if (!imgFile.exists()) {
            u.msgUtils.showToast("file not available.")
            backButton()
            return
        }

        // penBtn is called once up front so the pen is the starting tool, with its icon tinted.
        loadImage()
        selectedColor = ContextCompat.getColor(this, R.color.default_strok_color)
        penBtn()


        pen_btn.setOnClickListener {
            penBtn()
        }

        eraser_btn.setOnClickListener {
            eraseBtn()
        }
        txt_btn.setOnClickListener {
            txtBtn()
        }
        txt_sele_btn.setOnClickListener {
            txtSelBtn()
        }
        line_btn.setOnClickListener {
            lineBtn()
        }
        rect_btn.setOnClickListener {
            rectBtn()
        }
        draw_color_btn.setOnClickListener {
            showColorDialog()
        }

        zoom_btn.setOnClickListener {
            zoomBtn()
        }

        undo_btn.setOnClickListener {
            undoBtn()
        }

        redo_btn.setOnClickListener {
            redoBtn()
        }

        save_btn.setOnClickListener{
            saveBtn()
        }

        close_btn.setOnClickListener {
            backButton()
        }
    }

    /**
     * Kept in a field because Picasso holds targets only weakly, so a local target could be
     * collected before the load finishes.
     */
    private lateinit var target: Target

    private fun loadImage() {
        target = object : com.squareup.picasso.Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                progress_view.visibility = View.VISIBLE
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {
                progress_view.visibility = View.GONE
            }

            // The canvas and the background get the same pixel size and are both centred, so
            // strokes land over the matching image pixels.
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (bitmap != null) {
                    val params = RelativeLayout.LayoutParams(bitmap.width, bitmap.height)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    canvas_view.layoutParams = params
                    canvas_view.setDimen(bitmap.width, bitmap.height)
                    background_imgvw.setImageBitmap(bitmap)
                    background_imgvw.layoutParams = params
                }
                progress_view.visibility = View.GONE
            }
        }


        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        // Read only the image bounds to scale it to the screen width, keeping its aspect ratio
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        if (imgFile.exists()) AppLogger.infoLog("Exist")

        BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options)
        val width = options.outWidth
        val height = options.outHeight

        // Integer math keeps the aspect ratio, multiplying before dividing: a 2000x1500 image on a
        // 1080-pixel-wide screen gives 1500*1080/2000 = 810.
        val finalHeight = (height * metrics.widthPixels / width)

        // With NO_CACHE the bitmap is neither read from nor stored in Picasso's memory cache, so
        // each load decodes the file as it is now on disk.
        val creator = Picasso
                .with(this)
                .load(imgFile)
                .resize(metrics.widthPixels, finalHeight)
                .memoryPolicy(MemoryPolicy.NO_CACHE)

        creator.into(target)
    }

    /**
     * Shared by the pen, line and rectangle tools before they pick their drawer, so each tool
     * starts in DRAW mode with the current colour.
     */
    private fun setDrawingMode() {
        canvas_view.setMode(CanvasView.Mode.DRAW)
        canvas_view.setPaintStrokeColor(selectedColor)
    }

    /**
     * Tints the icon's drawable in place, orange when selected and black otherwise.
     */
    private fun changeStatus(button: ImageView, selected: Boolean) {
        if (selected) {
            DrawableCompat.setTint(button.drawable, ContextCompat.getColor(this, R.color.docOrange))
        } else {
            DrawableCompat.setTint(button.drawable, ContextCompat.getColor(this, R.color.trexaBlack))
        }
    }

    /**
     * Clears the zoom selection and untints the six tool icons; each tool calls this before
     * tinting its own icon, so that order must be kept.
     */
    private fun reset() {
        val zoomBtn = zoom_btn
        zoomBtn.isSelected = false
        changeStatus(pen_btn, false)
        changeStatus(txt_btn, false)
        changeStatus(line_btn, false)
        changeStatus(rect_btn, false)
        changeStatus(eraser_btn, false)
        changeStatus(txt_sele_btn, false)
    }

    private fun penBtn() {
        setDrawingMode()
        reset()
        changeStatus(pen_btn, true)
        canvas_view.setDrawer(CanvasView.Drawer.PEN)
    }

    /**
     * The zoom button shows its state through isSelected rather than through a tint.
     */
    private fun zoomBtn() {
        reset()
        val zoomBtn = zoom_btn
        zoomBtn.isSelected = true
        canvas_view.setMode(CanvasView.Mode.ZOOM_MODE)
    }

    /**
     * Undo and redo history is kept entirely by the canvas.
     */
    private fun undoBtn() {
        canvas_view.undo()
    }

    private fun redoBtn() {
        canvas_view.redo()
    }

    private fun eraseBtn() {
        canvas_view.setMode(CanvasView.Mode.ERASER)
        reset()
        changeStatus(eraser_btn, true)
    }

    /**
     * The stroke colour that setDrawingMode reapplies whenever a drawing tool is chosen.
     */
    private var selectedColor: Int = 0

    /**
     * Receives the ARGB int from the picker, draws it as a 32dp oval swatch on the colour button,
     * and pushes it to the canvas at once so the active tool uses it.
     */
    private fun setSelectedColor(color: Int) {
        selectedColor = color
        val sd = ShapeDrawable(OvalShape())
        sd.intrinsicHeight = Utils.convertDpToPixel(32f, this)
        sd.intrinsicWidth = Utils.convertDpToPixel(32f, this)
        sd.paint.color = color
        draw_color_btn.background = sd
        canvas_view.setPaintStrokeColor(selectedColor)
    }


    /**
     * Only the positive button applies a colour, because the selection listener does nothing;
     * cancelling leaves the current colour unchanged.
     */
    private fun showColorDialog() {
        ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(Color.RED)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(5)
                .setOnColorSelectedListener({ })
                .setPositiveButton(R.string.lbl_ok, ColorPickerClickListener { dialog, selectedColor, allColors ->
                    setSelectedColor(selectedColor)
                })
                .setNegativeButton(R.string.lbl_cancel, null)
                .build()
                .show()
    }

    /**
     * Switches the canvas to text selection and tints the text-selection icon.
     */
    private fun txtSelBtn() {
        reset()
        changeStatus(txt_sele_btn, true)
        canvas_view.setMode(CanvasView.Mode.TEXT_SELECTION)
    }

    private fun txtBtn() {
    }

    /**
     * Like penBtn, but the drawer is a straight line.
     */
    private fun lineBtn() {
        setDrawingMode()
        reset()
        changeStatus(line_btn, true)
        canvas_view.setDrawer(CanvasView.Drawer.LINE)
    }

    /**
     * Like penBtn, but the drawer is a rectangle.
     */
    private fun rectBtn() {
        setDrawingMode()
        reset()
        changeStatus(rect_btn, true)
        canvas_view.setDrawer(CanvasView.Drawer.RECTANGLE)
    }

    /**
     * doInBackground returns the File on success or the caught exception on failure. onPostExecute
     * tells the two apart by type: on a File it sets RESULT_OK with the path and mode and
     * finishes; otherwise it only hides the progress and the screen stays open.
     */
    private fun saveBtn() {
        object : AsyncTask<Void, Void, Any>() {
            override fun onPreExecute() {
                super.onPreExecute()
                u.msgUtils.showPrg("")
            }

            override fun doInBackground(vararg params: Void?): Any {
                try {
                    canvas_view.saveImageToActualFile(imgFile)
                    return imgFile
                } catch (e: Exception) {
                    e.printStackTrace()
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                u.msgUtils.hidePrg()
                if (result is File) {
                    val intent = Intent()
                    intent.putExtra("FILE", imgFile.absolutePath)
                    intent.putExtra("MODE", mode)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }.execute()
    }

    /**
     * Used by both the close button and the missing-file case, so the caller always gets
     * RESULT_CANCELED with no data.
     */
    private fun backButton() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
