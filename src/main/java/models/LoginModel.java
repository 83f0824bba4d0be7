/*
 * Immutable login reply: Login treats status "1" as success and stores the id of the first data
 * entry, and otherwise shows error_msg.
 */
package models;

public final class LoginModel {
    public final String status;
    public final String error_msg;
    public final Data[] data;

    public String getStatus() {
        return status;
    }

    public String getError_msg() {
        return error_msg;
    }

    public Data[] getData() {
        return data;
    }

    public LoginModel(String status, String error_msg, Data[] data) {
        this.status = status;
        this.error_msg = error_msg;
        this.data = data;
    }

    public static final class Data {
        public final String id;

        public Data(String id) {
            this.id = id;
        }
    }
}
