/*
 * Immutable status and error message of a registration reply.
 */
package models;

public final class RegisterModel {
    public final String status;
    public final String error_msg;

    public String getStatus() {
        return status;
    }

    public String getError_msg() {
        return error_msg;
    }

    public RegisterModel(String status, String error_msg) {
        this.status = status;
        this.error_msg = error_msg;
    }
}
