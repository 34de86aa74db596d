/*
 * Connects ListenableFuture completion to a FutureCallback. addCallback registers a runnable on
 * the future to run on the caller's executor. When that runnable runs, it reads the outcome and
 * calls either onFailure or onSuccess. getDone reads a finished future's result without waiting,
 * and the runnable relies on it for the normal path.
 */
package app.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

public final class Futures {

    public static <V> void addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        // Checked at registration, so a null callback fails in the caller rather than later on the
        // executor thread.
        Preconditions.checkNotNull(callback);
        future.addListener(new FutureCallbackRunnable<>(future, callback), executor);
    }

    public static <V> V getDone(Future<V> future) throws ExecutionException {
        // An unfinished future gets an IllegalArgumentException naming it, instead of a blocking
        // wait.
        Preconditions.checkArgument(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    private static final class FutureCallbackRunnable<V> implements Runnable {

        final Future<V> inputFuture;
        final FutureCallback<? super V> callback;

        FutureCallbackRunnable(Future<V> inputFuture, FutureCallback<? super V> callback) {
            this.inputFuture = inputFuture;
            this.callback = callback;
        }

        @Override
        public void run() {
            Future<V> future = inputFuture;
            if (future instanceof InternalFutureFailureAccess) {
                // A non-null failure from this fast path goes straight to onFailure; null falls
                // through to the ordinary read below.
                Throwable failure = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) inputFuture);
                if (failure != null) {
                    callback.onFailure(failure);
                    return;
                }
            }
            V value;
            try {
                value = getDone(inputFuture);
            } catch (ExecutionException e) {
                // Passes on the wrapped cause rather than the ExecutionException itself.
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }
}
