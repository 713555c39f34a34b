/*
 * Holds one document's state as a Serializable plain object: local and server ids, a template
 * link, submission, trash, sharing and approval flags, dates, and a free-form JSON string.
 * getRequest turns most of these fields into a JSON object for a request. The location helpers
 * read and write a location entry nested inside the jsonOtherData string, so that string is the
 * state shared between them and getRequest.
 */
package com.melvovex.trexa.database.tables;

import com.google.gson.Gson;
import com.melvovex.trexa.common.DateUtils;
import com.melvovex.trexa.common.constant.ApprovalStatus;
import com.melvovex.trexa.common.constant.DocumentModes;
import com.melvovex.trexa.eFormApp.entity.LocationData;
import com.melvovex.trexa.utils.Utils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Document implements Serializable {

    /**
     * Local row id; getRequest sends serverId, not this, as "id".
     */
    private long _id;
    private long serverId;
    private String uniqueId;
    private String name;
    private long templateServerId;
    private String templateName;
    private DocumentModes documentModes;
    private boolean isSubmitted;
    private String submissionDetail;
    private boolean isInTrash;
    private boolean isDeletedForeEver;
    private boolean isSharedByMe;
    private boolean isSharedWithMe;
    private long ownerId;
    private String sharePermission;
    private boolean isReceived;
    private boolean isValid;
    private long timeSpent;
    private long userId;
    private long approvalFlowId;
    private ApprovalStatus approvalStatus;

    /**
     * Defaults to false for new objects; backed by the isFilesDownloaded column that the
     * TrexaDocumentIsDownloadFlag migration adds.
     */
    private boolean isFilesDownloaded = false;

    private boolean isForApproval;
    private Date updatedDate;
    private Date createdDate;
    private Date lastContentUpdatedDate;
    /**
     * Raw JSON text that may be null or unparsable, which is why readers go through
     * getJsonOtherDataAsJson.
     */
    private String jsonOtherData;
    private Template template;

    /**
     * Starts at the first page, 0, and is not part of getRequest.
     */
    private int currentPageNum = 0;

    /**
     * isEdited is always sent as true, and isDeleted carries isInTrash, not isDeletedForeEver.
     * Sharing, approval, owner and download fields are not included.
     */
    public JSONObject getRequest() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", serverId);
        data.put("uniqueId", uniqueId);
        data.put("name", name);
        data.put("templateId", templateServerId);
        data.put("isSubmitted", isSubmitted);
        data.put("detail", submissionDetail);
        data.put("timeSpent", timeSpent);
        data.put("isDeleted", isInTrash);
        data.put("isEdited", true);
        data.put("isValid", isValid);

        // Embedded as a nested object, not a string. Unparsable text makes the JSONObject
        // constructor throw JSONException out of this method, unlike getJsonOtherDataAsJson, which
        // catches it.
        if (Utils.validStr(jsonOtherData)) {
            data.put("jsonOtherData", new JSONObject(jsonOtherData));
        }

        // createdDate and updatedDate are always passed to the formatter, while
        // lastContentUpdatedDate is added only when it is set.
        data.put("createdDate", DateUtils.getUTCString(createdDate));
        data.put("updatedDate", DateUtils.getUTCString(updatedDate));
        if (lastContentUpdatedDate != null)
            data.put("lastContentUpdatedDate", DateUtils.getUTCString(lastContentUpdatedDate));
        return data;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTemplateServerId() {
        return templateServerId;
    }

    public void setTemplateServerId(long templateServerId) {
        this.templateServerId = templateServerId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public DocumentModes getDocumentModes() {
        return documentModes;
    }

    public void setDocumentModes(DocumentModes documentModes) {
        this.documentModes = documentModes;
    }

    public boolean isSubmitted() {
        return isSubmitted;
    }

    public void setSubmitted(boolean submitted) {
        isSubmitted = submitted;
    }

    public boolean isInTrash() {
        return isInTrash;
    }

    public void setInTrash(boolean inTrash) {
        isInTrash = inTrash;
    }

    public boolean isDeletedForeEver() {
        return isDeletedForeEver;
    }

    public void setDeletedForeEver(boolean deletedForeEver) {
        isDeletedForeEver = deletedForeEver;
    }

    public boolean isSharedByMe() {
        return isSharedByMe;
    }

    public void setSharedByMe(boolean sharedByMe) {
        isSharedByMe = sharedByMe;
    }

    public boolean isSharedWithMe() {
        return isSharedWithMe;
    }

    public void setSharedWithMe(boolean sharedWithMe) {
        isSharedWithMe = sharedWithMe;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public void setReceived(boolean received) {
        isReceived = received;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public int getCurrentPageNum() {
        return currentPageNum;
    }

    public void setCurrentPageNum(int currentPageNum) {
        this.currentPageNum = currentPageNum;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public boolean isForApproval() {
        return isForApproval;
    }

    public void setForApproval(boolean forApproval) {
        isForApproval = forApproval;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSubmissionDetail() {
        return submissionDetail;
    }

    public void setSubmissionDetail(String submissionDetail) {
        this.submissionDetail = submissionDetail;
    }

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public long getApprovalFlowId() {
        return approvalFlowId;
    }

    public void setApprovalFlowId(long approvalFlowId) {
        this.approvalFlowId = approvalFlowId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long assignedBy) {
        this.ownerId = assignedBy;
    }

    public String getSharePermission() {
        return sharePermission;
    }

    public void setSharePermission(String sharePermission) {
        this.sharePermission = sharePermission;
    }

    /**
     * Parses the string again on every call, so edits to the returned object never change
     * jsonOtherData. Returns null when Utils.validStr rejects the string or parsing fails.
     */
    public JSONObject getJsonOtherDataAsJson() {
        if (Utils.validStr(jsonOtherData)) {
            try {
                return new JSONObject(jsonOtherData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Gson maps the nested location object onto LocationData. The result is null when there is no
     * usable JSON or no location key.
     */
    public LocationData getLocationData() {
        JSONObject jsonOtherDataJson = getJsonOtherDataAsJson();
        if (jsonOtherDataJson != null && jsonOtherDataJson.has("location")) {
            try {
                return new Gson().fromJson(jsonOtherDataJson.getJSONObject("location").toString(), LocationData.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Read, modify, write: other keys in jsonOtherData are kept and only location is replaced. If
     * the existing text cannot be parsed, it is replaced by a fresh object holding only location.
     * Passing null leaves jsonOtherData unchanged, because Gson writes null as the text "null",
     * the JSONObject constructor rejects it, and the exception is caught.
     */
    public void setLocationData(LocationData locationData) {
        JSONObject jsonOtherDataJson = getJsonOtherDataAsJson();
        if (jsonOtherDataJson == null) jsonOtherDataJson = new JSONObject();
        try {
            Gson gson = new Gson();
            jsonOtherDataJson.put("location", new JSONObject(gson.toJson(locationData)));
            jsonOtherData = jsonOtherDataJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getJsonOtherData() {
        return jsonOtherData;
    }

    public void setJsonOtherData(String jsonOtherData) {
        this.jsonOtherData = jsonOtherData;
    }

    public Date getLastContentUpdatedDate() {
        return lastContentUpdatedDate;
    }

    public void setLastContentUpdatedDate(Date lastContentUpdatedDate) {
        this.lastContentUpdatedDate = lastContentUpdatedDate;
    }

    public boolean isFilesDownloaded() {
        return isFilesDownloaded;
    }

    public void setFilesDownloaded(boolean filesDownloaded) {
        isFilesDownloaded = filesDownloaded;
    }
}
