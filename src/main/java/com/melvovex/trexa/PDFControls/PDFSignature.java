/*
 * Displays a signature image for one form field and lets the user draw it on a pad shown in a
 * dialog docked at the bottom of the screen. The stored field value names a file in the document's
 * attachment folder. After the first layout that file is loaded through Picasso; with no stored
 * value a sign-here placeholder is shown. Gaining focus or a tap opens the pad, and the root view
 * is shortened by the pad's height while it is open so the form stays visible above it. When the
 * pad closes with changes, the drawing is copied and written as PNG on a background thread. The
 * file name is then stored through the page fragment, which also refreshes the validity
 * background.
 */
package com.melvovex.trexa.PDFControls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.melvovex.trexa.BaseActivity;
import com.melvovex.trexa.R;
import com.melvovex.trexa.common.PDFUtils;
import com.melvovex.trexa.common.TrexaFileUtils;
import com.melvovex.trexa.database.tables.Document;
import com.melvovex.trexa.database.tables.DocumentData;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.fragments.PDFPageFrag;
import com.melvovex.trexa.utils.Utils;
import com.melvovex.trexa.view.SignatureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class shows the signature file. onclick of this,
 * showSignatureView() will be called
 */

public class PDFSignature extends ImageView {

    protected JsonControl control;
    protected JsonStyle defaultStyle;
    protected PageMetaData pageMetaData;
    protected PDFPageFrag frag;
    protected Dialog dialog;
    protected boolean isToHighlightControls;

    /**
     * This is cast from the constructor's context, so the control must be created with a
     * BaseActivity or the constructor throws ClassCastException.
     */
    BaseActivity activity;
    private ViewGroup rootView;
    /**
     * Screen width in pixels, used as the pad's width.
     */
    private int screenWidth;
    /**
     * Points at the saved signature. It becomes null when the signature is erased or a write
     * fails, which makes saveValue store an empty value.
     */
    private File signatureFile;
    /**
     * The signature now shown, passed back into the pad so that a reopened pad starts from it.
     */
    private Bitmap bitmap;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, which could
     * otherwise be collected before the image arrives.
     */
    private Target target;
    private int cntrlWidth;
    private int cntrlHeight;
    private TrexaFileUtils trexaFileUtils;
    private Document document;


    public PDFSignature(Context context, Document document, JsonControl control, JsonStyle defaultStyle, PageMetaData pageMetaData, PDFPageFrag frag, ViewGroup rootView,boolean isToHighlightControls) {
        super(context);
        this.activity=(BaseActivity) context;
        this.isToHighlightControls=isToHighlightControls;
        this.trexaFileUtils = new TrexaFileUtils(context);
        this.document = document;
        this.control = control;
        this.defaultStyle = defaultStyle;
        this.pageMetaData = pageMetaData;
        this.frag = frag;
        this.rootView = rootView;
        initControl();
    }

    /**
     * With focusable-in-touch-mode set, the first tap only gives focus and fires no click, so this
     * listener opens the pad for that tap. Losing focus, as when next or prev moves it, closes the
     * pad.
     */
    View.OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (b) {
                showSignatureView();
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

    };

    /**
     * Handles taps while the view already has focus; the guard in showSignatureView stops a second
     * pad from opening.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSignatureView();
        }
    };

    /**
     * Draws the source onto a new ARGB_4444 bitmap of exactly the requested size, scaling each
     * axis on its own, so aspect ratio is not kept: 400x200 into 200x50 scales by 0.5 and 0.25.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
        Canvas scaledCanvas = new Canvas(scaledBitmap);
        Matrix m = new Matrix();
        m.setScale((float) newWidth / (float) bitmapToScale.getWidth(), (float) newHeight / (float) bitmapToScale.getHeight());
        scaledCanvas.drawBitmap(bitmapToScale, m, new Paint());
        return scaledBitmap;
    }

    private void initControl() {
        screenWidth = PDFUtils.getScreenSize(getContext()).x;
        // These bounds are in PDF units, not display pixels.
        cntrlHeight = control.getBounds().getHeight();
        cntrlWidth = control.getBounds().getWidth();
        int padding = Utils.convertDpToPixel(2, getContext());
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.pdf_edittxt_bg);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnFocusChangeListener(focusChangeListener);
        setOnClickListener(clickListener);
        // Only a non-empty stored value names a file; otherwise the placeholder is shown at once.
        if (control.getDataBaseField() != null && Utils.validStr(control.getDataBaseField().getFieldValue())) {
            signatureFile = new File(trexaFileUtils.getDocAttachmentDir(document), control.getDataBaseField().getFieldValue());
            // Loading waits for the first layout pass. Removing the listener inside the callback
            // makes the load run only once.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showSignature();
                }
            });
        } else {
            showEmptyView();
        }
        // Replaces the plain background set above with the error or highlight frame when the
        // stored value calls for it.
        validate();
    }

    private void showEmptyView() {
        setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sign_here));
    }

    private void validate() {
        // The error frame wins over the highlight frame; the plain frame is used only when the
        // control is valid and highlighting is off.
        if (!control.isValidControl()) {
            setBackgroundResource(R.drawable.pdf_edittxt_error_bg);
        }else if(isToHighlightControls){
            setBackgroundResource(R.drawable.pdf_edittxt_highlight_bg);
        } else {
            setBackgroundResource(R.drawable.pdf_edittxt_bg);
        }
    }

    private void showSignature() {
        // Nothing is loaded if the named file is missing.
        if (signatureFile != null && signatureFile.exists()) {
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom loadedFrom) {
                    // Keeping the loaded bitmap lets the pad reopen with this signature.
                    bitmap=b;
                    setImageBitmap(b);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    showEmptyView();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // NO_CACHE skips both reading and writing Picasso's memory cache, so each load reads
            // the file on disk; the placeholder shows while it loads.
            Picasso.with(getContext())
                    .load(signatureFile)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_sign_here)
                    .into(target);
        }
    }

    private void showSignatureView() {
        // Stops a second pad opening when the focused control is tapped again.
        if (dialog != null && dialog.isShowing())
            return;
        Utils.hideKeyBoard(activity);
        // 300 dp converted to pixels. The same value sizes the pad and shortens the root view.
        final int signatureViewHeight=Utils.convertDpToPixel(300,getContext());
        dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.e_form_signature_keyboard);
        dialog.setCancelable(true);
        final SignatureView signatureView = (SignatureView) dialog.findViewById(R.id.signature_view);
        ViewGroup.LayoutParams params = signatureView.getLayoutParams();
        params.height = signatureViewHeight;
        params.width = screenWidth;
        signatureView.setLayoutParams(params);
        // Reopening preloads the current signature so the user edits it rather than starting
        // blank.
        if (bitmap != null) {
            signatureView.setSignature(bitmap);
        }
        dialog.findViewById(R.id.next_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                int sequenceNum = control.getSequenceNum();
                sequenceNum++;
                // Moves focus to the control one sequence number higher. A null result leaves
                // focus unchanged, so only the pad closes.
                View control = frag.getControl(sequenceNum);
                if (control != null) control.requestFocus();
            }
        });

        dialog.findViewById(R.id.prev_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as next, but one sequence number lower.
                int sequenceNum = control.getSequenceNum();
                sequenceNum--;
                dialog.dismiss();
                View control = frag.getControl(sequenceNum);
                if (control != null) control.requestFocus();
            }
        });

        dialog.findViewById(R.id.clear_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Erasing removes the image, the pad drawing, the bitmap and the saved file, then
                // stores an empty value, which validate may mark as an error.
                setImageBitmap(null);
                signatureView.clear();
                if(bitmap !=null){
                    // The image was cleared first, so the view never draws the recycled bitmap.
                    // Setting the field to null keeps it from being reused.
                    bitmap.recycle();
                    bitmap=null;
                }
                if(signatureFile !=null) {
                    signatureFile.delete();
                    signatureFile=null;
                }
                showEmptyView();
                saveValue();
            }
        });

        dialog.findViewById(R.id.close_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    if (rootView != null) {
                        // Undoes the shrinking done by the show listener.
                        rootView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        rootView.requestLayout();
                    }
                    // Unchanged drawings are not saved, so closing without drawing keeps the
                    // stored file.
                    if (signatureView.isModified()) {
                        Bitmap bm = signatureView.getSignature();
                        if(bm != null){
                            Bitmap.Config config = bm.getConfig();
                            // A mutable copy in the same config, separate from the pad's own
                            // bitmap, is what gets saved and shown.
                            bitmap = bm.copy(config,true);
                            saveSignature(bitmap);
                            setImageBitmap(bitmap);
                        }

                    }
                } catch (Exception e) {
                    // Failures here are only logged, and the dialog still closes.
                    e.printStackTrace();
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (rootView != null) {
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A pad already closed has restored the full height.
                            if (!((Dialog) dialogInterface).isShowing()) return;
                            int rootViewHeight = rootView.getHeight();
                            // Example: a 1800 px root and a 900 px pad (300 dp at 3x density)
                            // leave the root 900 px tall, so the form sits above the docked pad.
                            rootViewHeight -= signatureViewHeight;// dialog height
                            rootView.getLayoutParams().height = rootViewHeight;
                            rootView.requestLayout();
                        }
                    }, 200);
                }

            }
        });
        // Touches outside the dialog window pass through to the form behind it, so fields stay
        // usable while the pad is open.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Drops the dimming so the form behind is not darkened.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Full width at the bottom-left, so the pad docks like a keyboard.
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        dialog.show();
    }

    /**
     * Writes the PNG in the background and records the file name once done, or an empty value
     * when the write fails; the return value is always null.
     */
    private File saveSignature(final Bitmap bitmap) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            private Context context;
            private File file;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                context = getContext();
                // Runs on the UI thread before the write, so the target file is resolved from the
                // current field name.
                file = trexaFileUtils.getSignatureFile(document, control.getFieldName());
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality of 100 has no effect. A false result from
                    // compress counts as a failed write.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) file = null;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    file = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    file = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Set on the UI thread after writing; a failed write leaves no file and an empty
                // value.
                signatureFile = file;
                saveValue();
            }
        };
        // execute returns at once; signatureFile changes only later, in onPostExecute.
        task.execute();
        return null;
    }

    private void saveValue() {
        DocumentData data = control.getDataBaseField();
        // The record is created on the first save, and later saves reuse it.
        if (data == null) {
            data = new DocumentData();
            control.setDataBaseField(data);
        }
        // Marks the value as an attachment file name rather than plain text.
        data.setAttachment(true);
        data.setFieldName(control.getFieldName());
        if (signatureFile != null) {
            data.setFieldValue(signatureFile.getName());
        } else {
            data.setFieldValue("");
        }
        frag.saveValue(data, control);
        // Repaints the background against the value just saved.
        validate();
    }

    public JsonControl getControl() {
        return control;
    }

    public void setControl(JsonControl control) {
        this.control = control;
    }
}
