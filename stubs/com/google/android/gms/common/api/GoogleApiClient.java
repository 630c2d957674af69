package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services: the client of the Drive API. Its Drive is a local directory
 * that needs no sign-in, so connecting always succeeds.
 */
public class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";

    private final String accountName;
    private final ConnectionCallbacks callbacks;

    private GoogleApiClient(String accountName, ConnectionCallbacks callbacks) {
        this.accountName = accountName;
        this.callbacks = callbacks;
    }

    /**
     * Connects, then tells the connection callbacks.
     */
    public void e() {
        Log.d(TAG, "connected as " + accountName);
        callbacks.a(new Bundle());
    }

    /**
     * Disconnects.
     */
    public void g() {
        Log.d(TAG, "disconnected");
    }

    public interface ConnectionCallbacks {
        void a(Bundle bundle);

        void a(int cause);
    }

    public interface OnConnectionFailedListener {
        void a(ConnectionResult result);
    }

    public static class Builder {

        private String accountName;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
        }

        public Builder a(Api api) {
            return this;
        }

        public Builder a(Scope scope) {
            return this;
        }

        public Builder a(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder a(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder a(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient b() {
            return new GoogleApiClient(accountName, callbacks);
        }
    }
}
