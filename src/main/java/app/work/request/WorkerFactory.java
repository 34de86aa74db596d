/*
 * Single-method contract for starting the work identified by a WorkSpec id with the given
 * ForegroundInfo, with the outcome reported through a ListenableFuture of Void.
 */
package app.work.request;

import android.content.Context;

import androidx.work.ForegroundInfo;

import app.concurrent.ListenableFuture;

import java.util.UUID;

public interface WorkerFactory {
     ListenableFuture<Void> startWork(final Context context, final UUID workSpecId, ForegroundInfo info);
}
