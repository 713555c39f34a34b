/*
 * Holds one user's profile, display preferences and sync state, filled from server JSON through
 * Gson and stored as one row of the local TrexaUser table. The local row key `_id` is separate
 * from the server-side `userId`, which Gson fills from the JSON key "id". `copyServerFields` lets
 * an existing stored record take fresh server data while keeping its row key, login state, user
 * name, display flags and sync date. The class is Serializable, so a whole instance can be passed
 * where a Serializable value is expected.
 */
package com.melvovex.trexa.database.tables;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TrexaUser implements Serializable {

    /**
     * Local row key. The table adapter writes it after an insert, and it stays 0 on an object that
     * has never been saved.
     */
    private long _id;
    /**
     * Gson fills this from the JSON key "id", not "userId".
     */
    @SerializedName("id")
    private long userId;
    private String userName;

    private String firstName;

    private String middleName;

    private String lastName;


    private String email;

    private String language;

    private String avatarId;

    private String authorityName;

    private String serverURL;

    /**
     * A new object starts logged out and with both prompts enabled.
     */
    private boolean isLoggedIn = false;

    private boolean isToShowTemplateGallery = true;

    private boolean isToShowPendingSubmitWarning = true;

    private String lastSyncDate;

    /**
     * Overwrites only the server-supplied fields, so a record already in the database keeps its
     * `_id` and its local state (userName, isLoggedIn, both display flags, lastSyncDate). A null
     * argument throws NullPointerException when `user.userId` is read.
     */
    public void copyServerFields( TrexaUser user ) {

        userId      = user.userId;
        firstName   = user.getFirstName();
        middleName  = user.getMiddleName();
        lastName    = user.getLastName();
        email       = user.getEmail();

        language      = user.getLanguage();
        avatarId      = user.getAvatarId();
        authorityName = user.getAuthorityName();
        serverURL     = user.getServerURL();
    }

    /**
     * Builds the name from first and last name only; middleName is never included.
     */
    public String getFullName() {

        String fullName = "";

        // Null and empty parts are skipped. For example, "Ana" and "Ruiz" give "Ana Ruiz", while a
        // null first name with "Ruiz" gives " Ruiz" with a leading space, and two missing parts
        // give "".
        if( firstName != null && firstName.length() > 0 )
            fullName += firstName;

        if( lastName != null && lastName.length() > 0 )
            fullName += " " + lastName;

        return fullName;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }


    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }


    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }


    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }


    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }


    public String getAuthorityName() {
        return authorityName;
    }

    public void setAuthorityName(String authorityName) {
        this.authorityName = authorityName;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(String lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }


    public boolean isToShowTemplateGallery() {
        return isToShowTemplateGallery;
    }

    public void setToShowTemplateGallery(boolean toShowTemplateGallery) {
        isToShowTemplateGallery = toShowTemplateGallery;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isToShowPendingSubmitWarning() {
        return isToShowPendingSubmitWarning;
    }

    public void setToShowPendingSubmitWarning(boolean toShowPendingSubmitWarning) {
        isToShowPendingSubmitWarning = toShowPendingSubmitWarning;
    }

    @Override
    public String toString() {
        // Prints every field, including email and serverURL.
        return "TrexaUser{" +
                "_id=" + _id +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", language='" + language + '\'' +
                ", avatarId='" + avatarId + '\'' +
                ", authorityName='" + authorityName + '\'' +
                ", serverURL='" + serverURL + '\'' +
                ", isLoggedIn=" + isLoggedIn +
                ", isToShowTemplateGallery=" + isToShowTemplateGallery +
                ", isToShowPendingSubmitWarning=" + isToShowPendingSubmitWarning +
                ", lastSyncDate='" + lastSyncDate + '\'' +
                '}';
    }
}
