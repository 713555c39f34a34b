/*
 * Drawing field that opens the fragment's drawing editor when tapped. An existing image file is
 * opened in edit mode. Otherwise a white JPEG sized from the control's bounds is written to a
 * temporary file and opened in add mode. Both paths start the editor through
 * frag.startDrawingComponent with this view, so the result returns through the fragment.
 */
package com.melvovex.trexa.PDFControls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.melvovex.trexa.ImageEditor;
import com.melvovex.trexa.database.tables.Document;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.fragments.PDFPageFrag;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Drawing field: like PDFImage, but a tap opens ImageEditor, on the stored drawing or on a blank
 * white page of the control's size.
 */
public class PDFDrawings extends PDFImage {

    public PDFDrawings(Context context, Document document, JsonControl control, JsonStyle defaultStyle,
                       PageMetaData pageMetaData, PDFPageFrag frag, boolean isToHighlightControls) {
        super(context, document, control, defaultStyle, pageMetaData, frag, isToHighlightControls);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });
    }

    private void openEditor() {
        // The file field comes from PDFImage; edit mode is used only when it is set and present on
        // disk.
        if (file != null && file.exists()) {
            frag.startDrawingComponent(this, file, ImageEditor.Companion.getMODE_EDIT());
            return;
        }
        try {
            File blank = trexaFileUtils.getTempImageFile();
            // Math.max keeps each side at least 1, since createBitmap rejects a zero size; bounds
            // of 0 by 40 give a 1 by 40 page.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, control.getBounds().getWidth()),
                    Math.max(1, control.getBounds().getHeight()), Bitmap.Config.ARGB_8888);
            // A new ARGB bitmap starts transparent, and JPEG has no alpha, so it is filled with
            // white first.
            bitmap.eraseColor(Color.WHITE);
            FileOutputStream out = new FileOutputStream(blank);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            frag.startDrawingComponent(this, blank, ImageEditor.Companion.getMODE_ADD());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
