/*
 * Holds one page's size in PDF units and its size on screen in pixels. Controls scale PDF bounds
 * by display size over PDF size on each axis, so both PDF sizes must be nonzero before that
 * division.
 */
package com.melvovex.trexa.PDFControls;

public class PageMetaData {

    /**
     * Page width in PDF units; together with the display width it forms the horizontal scale, for
     * example 1080 / 612.
     */
    private int pdfWidth;
    private int pdfHeight;
    private int displayWidth;
    private int displayHeight;

    public PageMetaData(int pdfWidth, int pdfHeight, int displayWidth, int displayHeight) {
        this.pdfWidth = pdfWidth;
        this.pdfHeight = pdfHeight;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    public int getPdfWidth() {
        return pdfWidth;
    }

    public void setPdfWidth(int pdfWidth) {
        this.pdfWidth = pdfWidth;
    }

    public int getPdfHeight() {
        return pdfHeight;
    }

    public void setPdfHeight(int pdfHeight) {
        this.pdfHeight = pdfHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }
}
