/*
 * Holds one recorded operation on a document: the document's local id and server id, the
 * DocOperationType, the time it was created, optional extra data kept as JSON text, and an error
 * flag with details. The constructors copy the ids from a Document and stamp the current time.
 * getAsJson builds a JSON object from the id, type, date and parsed extra data.
 * DocumentOperations_Table persists every field.
 */
package com.melvovex.trexa.database.tables;

import com.melvovex.trexa.common.DateUtils;
import com.melvovex.trexa.common.constant.DocOperationType;
import com.melvovex.trexa.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentOperations {

    private long _id;

    private long _documentId;
    private long serverId;
    private DocOperationType type;
    private Date date;

    private String otherData;
    private boolean hasError;

    private String errorDetails;

    public DocumentOperations() {
    }

    /**
     * Copies every field except _id, so the copy keeps id 0 and the table's exists reports it as
     * not stored, which makes a save insert a new row. date refers to the same Date object, so
     * changing it affects both.
     */
    public DocumentOperations getCopy() {
        DocumentOperations copy = new DocumentOperations();
        copy._documentId = this._documentId;
        copy.serverId = this.serverId;
        copy.type = this.type;
        copy.date = this.date;
        copy.otherData = this.otherData;
        copy.hasError = this.hasError;
        copy.errorDetails = this.errorDetails;
        return copy;
    }

    /**
     * Takes both ids from the document at this moment, so later changes to the document's server
     * id are not reflected here.
     */
    public DocumentOperations(Document document, DocOperationType documentOperationType) {
        super();
        this._documentId = document.get_id();
        this.serverId = document.getServerId();
        this.type = documentOperationType;
        this.date = new Date();
    }

    public DocumentOperations(Document document, DocOperationType documentOperationType, JSONObject otherData) {
        super();
        this._documentId = document.get_id();
        this.serverId = document.getServerId();
        this.type = documentOperationType;
        this.date = new Date();
        // otherData must not be null, since setOtherDate calls toString on it and keeps only the
        // resulting text.
        this.setOtherDate(otherData);
    }

    public JSONObject getAsJson() throws JSONException {
        JSONObject output = new JSONObject();
        output.put("operationId", _id);
        // type must be set before this is called, because name() is called on it. serverId,
        // _documentId and the error fields are not included in the output.
        output.put("type", type.name());
        output.put("date", DateUtils.getUTCString(date));
        // The otherData key is left out when the stored text is absent, rejected by
        // Utils.validStr, or fails to parse.
        JSONObject otherDataJSON = getOtherDataAsJson();
        if (otherDataJSON != null) {
            output.put("otherData", otherDataJSON);
        }
        return output;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long get_documentId() {
        return _documentId;
    }

    public void set_documentId(long _documentId) {
        this._documentId = _documentId;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public DocOperationType getType() {
        return type;
    }

    public void setType(DocOperationType type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getOtherData() {
        return otherData;
    }

    public void setOtherData(String otherData) {
        this.otherData = otherData;
    }

    public JSONObject getOtherDataAsJson() {
        // Parse failures are printed and turned into null, so callers only need a null check.
        try {
            if (Utils.validStr(otherData)) {
                return new JSONObject(otherData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setOtherDate(JSONObject otherDate) {
        // Only the serialised text is kept; getOtherDataAsJson parses it again on every call.
        this.otherData = otherDate.toString();
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    @Override
    public String toString() {
        return "DocumentOperations{" +
                "_id=" + _id +
                ", _documentId=" + _documentId +
                ", serverId=" + serverId +
                ", type=" + type +
                ", date=" + date +
                ", otherData='" + otherData + '\'' +
                ", hasError=" + hasError +
                ", errorDetails='" + errorDetails + '\'' +
                '}';
    }
}
