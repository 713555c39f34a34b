// Plain stand-in of pdfium's PdfDocument for this build: the open file and each page's size in points.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

public class PdfDocument {

    final ParcelFileDescriptor fileDescriptor;
    final float[] pageWidths;
    final float[] pageHeights;

    PdfDocument(ParcelFileDescriptor fileDescriptor, float[] pageWidths, float[] pageHeights) {
        this.fileDescriptor = fileDescriptor;
        this.pageWidths = pageWidths;
        this.pageHeights = pageHeights;
    }
}
