// Part of the stand-in for Google Play services tasks: a finished Task (every stand-in answers at
// once). Listeners run on the main looper, as with the library's default executor.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

final class TaskImpl<TResult> extends Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TResult result;
    private final Exception exception;

    TaskImpl(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            main.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    @Override
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        // The activity is ignored: the library drops the listener when that activity stops, but
        // here the listener always runs.
        return addOnSuccessListener(listener);
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            main.post(() -> listener.onFailure(exception));
        }
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
