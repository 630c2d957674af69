package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: a call's result. The stand-in does each call's work when
 * it is made, so the result reaches its callback as soon as the callback is set.
 */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Calls back at once, in the caller's thread; Play services delivers results later on the
        // main thread.
        callback.onResult(result);
    }
}
