// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks): a result that is
// handed to the listeners on the main thread once it is there.
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Unlike the library, no getResult, isSuccessful or continuation methods here.
 */
public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener);
}
