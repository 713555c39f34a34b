package com.melvovex.trexa.web;

import com.melvovex.trexa.web.response.ShareDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * A document's share entries as the server sends them; removedItems carries entries to delete on save.
 * The save sends the fetched object back, so documentId tells the server which document it is for.
 */
public class DocumentShareDetailsResponse {
    private long documentId;
    private List<ShareDetail> shareDetails = new ArrayList<>();
    private List<ShareDetail> removedItems = new ArrayList<>();

    public List<ShareDetail> getShareDetails() {
        return shareDetails;
    }

    public void setShareDetails(List<ShareDetail> shareDetails) {
        this.shareDetails = shareDetails;
    }

    public List<ShareDetail> getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(List<ShareDetail> removedItems) {
        this.removedItems = removedItems;
    }
}
