package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: a call's outcome, code 0 on success.
 */
public class Status implements Result {

    public static final Status SUCCESS = new Status(0, "success");

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public String getStatusMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only 0 succeeds here; the real Status also accepts negative codes.
        return code == 0;
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", message=" + message + "}";
    }
}
