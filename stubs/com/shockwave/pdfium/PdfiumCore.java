// Plain renderer stand-in of pdfium for this build (no native renderer): page count and page sizes
// are read from the PDF with pdfbox-android; pages render blank (white).
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /**
     * The descriptor stays open until closeDocument.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        PDDocument pdf = PDDocument.load(new FileInputStream(fd.getFileDescriptor()));
        try {
            int count = pdf.getNumberOfPages();
            float[] widths = new float[count];
            float[] heights = new float[count];
            for (int i = 0; i < count; i++) {
                PDPage page = pdf.getPage(i);
                PDRectangle box = page.getMediaBox();
                boolean turned = page.getRotation() % 180 != 0;
                widths[i] = turned ? box.getHeight() : box.getWidth();
                heights[i] = turned ? box.getWidth() : box.getHeight();
            }
            return new PdfDocument(fd, widths, heights);
        } finally {
            pdf.close();
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageWidths.length;
    }

    /**
     * Does nothing here, whereas pdfium loads the page natively before it is measured or rendered.
     */
    public void openPage(PdfDocument doc, int pageIndex) {
    }

    public int getPageWidthPoint(PdfDocument doc, int pageIndex) {
        return (int) doc.pageWidths[pageIndex];
    }

    public int getPageHeightPoint(PdfDocument doc, int pageIndex) {
        return (int) doc.pageHeights[pageIndex];
    }

    /**
     * Fills the target area with white, whereas pdfium draws the page's content into the bitmap.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
