/*
 * Shows a form field's picture attachment on a PDF page and lets the user replace, annotate or
 * remove it. The stored field value is just the file name, resolved inside the document's
 * attachment directory. Tapping opens a dialog whose choices are handed to the page fragment;
 * after a picture is set or removed, setImage or deletePicture reloads the view and writes the new
 * file name, or an empty value, back through the fragment. Images load with Picasso, scaled to the
 * view's width.
 */
package com.melvovex.trexa.PDFControls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.melvovex.trexa.R;
import com.melvovex.trexa.common.TrexaFileUtils;
import com.melvovex.trexa.database.tables.Document;
import com.melvovex.trexa.database.tables.DocumentData;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.fragments.PDFPageFrag;
import com.melvovex.trexa.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class PDFImage extends ImageView {
    protected JsonControl control;
    protected JsonStyle defaultStyle;
    protected PageMetaData pageMetaData;
    protected PDFPageFrag frag;
    protected Dialog dialog;
    TrexaFileUtils trexaFileUtils;
    protected File file;
    protected boolean isToHighlightControls;

    public PDFImage(Context context, Document document, JsonControl control, JsonStyle defaultStyle,
                    PageMetaData pageMetaData, PDFPageFrag frag, boolean isToHighlightControls) {
        super(context);
        this.isToHighlightControls = isToHighlightControls;
        trexaFileUtils = new TrexaFileUtils(context);
        this.control = control;
        this.defaultStyle = defaultStyle;
        this.pageMetaData = pageMetaData;
        this.frag = frag;
        setBackgroundResource(R.drawable.pdf_edittxt_bg);
        setOnClickListener(clickListener);
        // The image loads only after the first layout, because the scaling transform needs the
        // view's width.
        if(control.getDataBaseField() != null && Utils.validStr(control.getDataBaseField().getFieldValue())) {
            File mDirectory = trexaFileUtils.getDocAttachmentDir(document);
            file = new File(mDirectory, control.getDataBaseField().getFieldValue());
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    loadImage();
                }
            });
        } else {
            setImageResource(R.drawable.pdf_pic_icon);
        }

        validate();
    }

    public JsonControl getControl() {
        return control;
    }

    public void setControl(JsonControl control) {
        this.control = control;
    }

    /**
     * Unlike the text field, highlighting does not depend on the control being read-only.
     */
    protected void validate() {
        if(!control.isValidControl()) {
            setBackgroundResource(R.drawable.pdf_edittxt_error_bg);
        } else if(isToHighlightControls) {
            setBackgroundResource(R.drawable.pdf_edittxt_highlight_bg);
        } else {
            setBackgroundResource(R.drawable.pdf_edittxt_bg);
        }
    }

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showImageDlg();

        }
    };

    public void showImageDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.TrexaDialog);
        builder.setTitle(R.string.lbl_pick_action);
        ArrayList<String> lst = new ArrayList<>();
        lst.add(getContext().getString(R.string.lbl_take_pic));
        lst.add(getContext().getString(R.string.lbl_pic_from_gallery));
        // Annotate and Remove are added only when a picture exists, so indices 2 and 3 in the
        // switch below occur only in that case.
        if(file != null) {
            lst.add(getContext().getString(R.string.lbl_annotate));
            lst.add(getContext().getString(R.string.lbl_remove));
        }
        builder.setItems(lst.toArray(new String[lst.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        frag.startCapture(PDFImage.this);
                        break;
                    case 1:
                        frag.pickImage(PDFImage.this);
                        break;
                    case 2:
                        frag.annotationBtn(PDFImage.this, file);
                        break;
                    case 3:
                        deletePicture();
                        break;
                }
            }
        });

        builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Deletes the file from disk, shows the placeholder and saves an empty field value.
     */
    private void deletePicture() {
        if ((file != null) && file.exists())
            file.delete();
        file = null;
        loadImage();
        saveValue();
    }

    private void loadImage() {
        if(file != null) {
            Transformation transformation = new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    int targetWidth = PDFImage.this.getWidth();

                    // Keeps the aspect ratio: an 800x600 source in a 400 px wide view gives a
                    // 400x300 bitmap.
                    double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                    int targetHeight = (int) (targetWidth * aspectRatio);
                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                    if (result != source) {
                        // Same bitmap is returned if sizes are the same
                        source.recycle();
                    }
                    return result;
                }

                @Override
                public String key() {
                    // Picasso caches results under this key, which is the same for every width.
                    return "transformation desiredWidth";
                }
            };
            // Drops Picasso's cached copy, so a file rewritten at the same path, for example after
            // annotation, is loaded again.
            Picasso.with(getContext()).invalidate(file);
            Picasso.with(getContext()).load(file).transform(transformation).placeholder(R.drawable.pdf_pic_icon).into(this);
        } else {
            setImageResource(R.drawable.pdf_pic_icon);
        }
    }

    public void setImage(File file) {
        this.file = file;
        loadImage();
        saveValue();
    }

    /**
     * Unlike the text field, this always saves, even when the name has not changed, and marks the
     * data as an attachment.
     */
    private void saveValue() {
        DocumentData data = control.getDataBaseField();
        if(data == null) {
            data = new DocumentData();
            control.setDataBaseField(data);
        }
        data.setAttachment(true);
        data.setFieldName(control.getFieldName());
        if(file != null) {
            data.setFieldValue(file.getName());
        } else {
            data.setFieldValue("");
        }
        frag.saveValue(data, control);
        validate();
    }
}
