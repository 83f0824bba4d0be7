/*
 * Immutable profile reply: a status, an error message and a list of entries; getData returns the
 * stored list itself, not a copy.
 */
package models;

import java.util.List;

public final class UserProfileModel {
    public final String status;
    public final String error_msg;
    public final List<UserProfileModelDATA> data;

    public String getStatus() {
        return status;
    }

    public String getError_msg() {
        return error_msg;
    }

    public List<UserProfileModelDATA> getData() {
        return data;
    }

    public UserProfileModel(String status, String error_msg, List<UserProfileModelDATA> data) {
        this.status = status;
        this.error_msg = error_msg;
        this.data = data;
    }
}
