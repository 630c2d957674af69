package com.google.android.gms.drive;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Drive Android API: what the results of the Drive's calls share, a Status and
 * the item they bring.
 */
class DriveResult<T> implements Result {

    private final Status status;
    final T item;

    DriveResult(Status status, T item) {
        this.status = status;
        this.item = item;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
