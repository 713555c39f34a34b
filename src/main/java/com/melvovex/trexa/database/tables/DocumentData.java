/*
 * Holds one field entry of a document: name, value, type, an attachment flag and an optional
 * location kept as JSON text. parse fills it from JSON, and getJSON writes the name, value, type
 * and location back out.
 */
package com.melvovex.trexa.database.tables;

import com.melvovex.trexa.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentData {

    public DocumentData() {

    }

    public DocumentData(JSONObject jsonData) throws JSONException {
        parse(jsonData);
    }

    /**
     * The copy leaves out _id, _documentId and fieldType, so these keep their defaults, 0 and
     * null.
     */
    public DocumentData copy() {
        DocumentData documentData = new DocumentData();
        documentData.setAttachment(this.isAttachment());
        documentData.setFieldName(this.getFieldName());
        documentData.setFieldValue(this.getFieldValue());
        documentData.setLocation(getLocation());
        return documentData;
    }

    /**
     * Only keys that are present are read, so absent keys keep their current values, and a null
     * argument changes nothing. getString turns a nested location object into its JSON text, which
     * getJSON parses back. attachment is never set here.
     */
    public void parse(JSONObject data) throws JSONException {

        if (data != null) {
            if (data.has("fieldName")) {
                fieldName = data.getString("fieldName");
            }
            if (data.has("fieldValue")) {
                fieldValue = data.getString("fieldValue");
            }
            if (data.has("fieldType")) {
                fieldType = data.getString("fieldType");
            }
            if (data.has("location")) {
                location = data.getString("location");
            }
        }

    }

    /**
     * Ids and the attachment flag are not written. location goes out as a nested object when
     * Utils.validStr accepts it, and unparsable location text makes this throw JSONException.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fieldName", fieldName);
        jsonObject.put("fieldValue", fieldValue);
        jsonObject.put("fieldType", fieldType);

        if (Utils.validStr(location)) {
            jsonObject.put("location", new JSONObject(location));
        }

        return jsonObject;
    }

    private long _id;
    private long _documentId;
    private boolean attachment;
    private String fieldName;
    private String fieldValue;
    private String fieldType;
    private String location;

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


    public boolean isAttachment() {
        return attachment;
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
