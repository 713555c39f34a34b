/*
 * A serializable data holder for one template record. It keeps a local row id beside a server id,
 * plus a name, dates, status flags and paths to local files. Nearly every member is a plain getter
 * or setter with no checks. isTemplateDataExist is the only method that reads the file system: it
 * reports whether both the template file and its PDF are on disk. toString prints most fields but
 * leaves out the assignment flag and both approval-process permission flags.
 */
package com.melvovex.trexa.database.tables;

import com.google.gson.annotations.SerializedName;
import com.melvovex.trexa.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class Template implements Serializable {
    /**
     * This is the only public field, so it can be read or written directly as well as through
     * isSelected and setSelected.
     */
    public boolean isSelected;
    private long _id;
    /**
     * Gson reads and writes this field under the JSON key "id". A payload's id therefore lands
     * here, and _id keeps whatever value was set locally.
     */
    @SerializedName("id")
    private long serverId;
    private String name;
    private Date updatedDate;
    private boolean isDeleted;
    /**
     * Path string to a local file. isTemplateDataExist only treats the template as present when
     * this file and templatePDFFile both exist.
     */
    private String templateFile;
    private String templatePDFFile;
    private String pdfThumbPath;
    private String dataSourceDir;
    /**
     * Starts false and changes only through setFilesDownloaded. Nothing in this class ties it to
     * the files actually on disk.
     */
    private boolean isFilesDownloaded = false;
    private boolean isTemplateDeleted = false;
    private Date createdDate;
    private Date lastAccessDate;
    private long userId;
    private String publicLink;
    private long publicLinkId;
    /**
     * Unlike the other boolean fields, this one starts true. A freshly built or
     * deserialized-without-value instance counts as assigned until setAssignedToMe(false) is
     * called.
     */
    private boolean isAssignedToMe=true;
    private boolean canEditDuringApprovalProcess;
    private boolean canDeleteDuringApprovalProcess;


    private long approvalFlowId;

    /**
     * Returns true only when both path strings pass Utils.validStr and both files exist. For
     * example, if the template file exists but the PDF path points to a deleted file, the result
     * is false. It is checked live on each call, so it can differ from isFilesDownloaded.
     */
    public boolean isTemplateDataExist() {
        if (Utils.validStr(templateFile) && Utils.validStr(templatePDFFile)) {
            File f = new File(templatePDFFile);
            File f2 = new File(templateFile);
            // Both existence checks must hold. If either file is missing, control falls through to
            // the false return below.
            if (f2.exists() && f.exists()) {
                return true;
            }
        }
        return false;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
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

    public String getTemplateFile() {
        return templateFile;
    }

    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    public String getTemplatePDFFile() {
        return templatePDFFile;
    }

    public void setTemplatePDFFile(String templatePDFFile) {
        this.templatePDFFile = templatePDFFile;
    }

    public String getDataSourceDir() {
        return dataSourceDir;
    }

    public void setDataSourceDir(String dataSourceDir) {
        this.dataSourceDir = dataSourceDir;
    }

    public boolean isFilesDownloaded() {
        return isFilesDownloaded;
    }

    /**
     * Stores the flag as given without touching the file system. Use isTemplateDataExist to learn
     * whether the files are really there.
     */
    public void setFilesDownloaded(boolean filesDownloaded) {
        isFilesDownloaded = filesDownloaded;
    }

    public boolean isTemplateDeleted() {
        return isTemplateDeleted;
    }

    public void setTemplateDeleted(boolean templateDeleted) {
        isTemplateDeleted = templateDeleted;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getPdfThumbPath() {
        return pdfThumbPath;
    }

    public void setPdfThumbPath(String pdfThumbPath) {
        this.pdfThumbPath = pdfThumbPath;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public String getPublicLink() {
        return publicLink;
    }

    public void setPublicLink(String publicLink) {
        this.publicLink = publicLink;
    }

    public long getPublicLinkId() {
        return publicLinkId;
    }

    public void setPublicLinkId(long publicLinkId) {
        this.publicLinkId = publicLinkId;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(Date lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    public long getApprovalFlowId() {
        return approvalFlowId;
    }

    public void setApprovalFlowId(long approvalFlowId) {
        this.approvalFlowId = approvalFlowId;
    }


    /**
     * Lists the fields in declaration order. It skips isAssignedToMe, canEditDuringApprovalProcess
     * and canDeleteDuringApprovalProcess, so log output will not show those flags.
     */
    @Override
    public String toString() {
        return "Template{" +
                "isSelected=" + isSelected +
                ", _id=" + _id +
                ", serverId=" + serverId +
                ", name='" + name + '\'' +
                ", updatedDate=" + updatedDate +
                ", isDeleted=" + isDeleted +
                ", templateFile='" + templateFile + '\'' +
                ", templatePDFFile='" + templatePDFFile + '\'' +
                ", pdfThumbPath='" + pdfThumbPath + '\'' +
                ", dataSourceDir='" + dataSourceDir + '\'' +
                ", isFilesDownloaded=" + isFilesDownloaded +
                ", isTemplateDeleted=" + isTemplateDeleted +
                ", createdDate=" + createdDate +
                ", lastAccessDate=" + lastAccessDate +
                ", userId=" + userId +
                ", publicLink='" + publicLink + '\'' +
                ", publicLinkId=" + publicLinkId +
                ", approvalFlowId=" + approvalFlowId +
                '}';
    }

    public boolean isAssignedToMe() {
        return isAssignedToMe;
    }

    public void setAssignedToMe(boolean assignedToMe) {
        isAssignedToMe = assignedToMe;
    }

    public boolean isCanDeleteDuringApprovalProcess() {
        return canDeleteDuringApprovalProcess;
    }

    public void setCanDeleteDuringApprovalProcess(boolean canDeleteDuringApprovalProcess) {
        this.canDeleteDuringApprovalProcess = canDeleteDuringApprovalProcess;
    }

    public boolean isCanEditDuringApprovalProcess() {
        return canEditDuringApprovalProcess;
    }

    public void setCanEditDuringApprovalProcess(boolean canEditDuringApprovalProcess) {
        this.canEditDuringApprovalProcess = canEditDuringApprovalProcess;
    }
}
