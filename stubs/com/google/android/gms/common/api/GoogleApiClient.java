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
    public void connect() {
        Log.d(TAG, "connected as " + accountName);
        // Calls onConnected at once and never fails, while the real connect is asynchronous and
        // can reach the failure listener instead.
        callbacks.onConnected(new Bundle());
    }

    public void disconnect() {
        Log.d(TAG, "disconnected");
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private String accountName;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * The listener is dropped here, so it is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(accountName, callbacks);
        }
    }
}
