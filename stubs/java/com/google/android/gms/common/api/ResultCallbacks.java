package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallbacks, written for this project: splits a result
 * into onSuccess and onFailure by its status.
 */
public abstract class ResultCallbacks<R extends Result> implements ResultCallback<R> {

    @Override
    public final void onResult(R result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            onSuccess(result);
        } else {
            onFailure(status);
        }
    }

    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);
}
