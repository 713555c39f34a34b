/*
 * Groups one Document with its page count, its parsed JsonTemplate and, once setFrag is called,
 * the PDFPageFrag assigned to it. The fields are public as well as having accessors, so either
 * path changes the same state.
 */
package com.melvovex.trexa.eFormApp.entity;

import com.melvovex.trexa.database.tables.Document;
import com.melvovex.trexa.fragments.PDFPageFrag;

public class PDFItem {

    private int pageCount;
    public JsonTemplate jsonForm;
    public Document document;
    /**
     * Null until setFrag or a direct assignment sets it; the constructor leaves it unset.
     */
    public PDFPageFrag frag;

    public PDFItem(Document document, int pageCount, JsonTemplate jsonForm) {
        this.document = document;
        this.pageCount = pageCount;
        this.jsonForm = jsonForm;
    }

    public JsonTemplate getJsonForm() {
        return jsonForm;
    }

    public void setJsonForm(JsonTemplate jsonForm) {
        this.jsonForm = jsonForm;
    }

    public PDFPageFrag getFrag() {
        return frag;
    }

    public void setFrag(PDFPageFrag frag) {
        this.frag = frag;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

}
