/*
 * Adapts a wrapped e_2 client to the UnsupportedApiClient base, passing task execution and looper
 * lookup straight to that client. The constructor hands the base a fixed message saying the method
 * is not supported by a connectionless client.
 */
package app.connection;

import android.os.Looper;

public final class ConnectionlessClient extends UnsupportedApiClient {

    private final com.google.android.gms.common.api.e_2 client;

    public ConnectionlessClient(com.google.android.gms.common.api.e_2 client) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }

    @Override
    public final <A extends com.google.android.gms.common.api.a_2.b_2, T extends com.google.android.gms.common.api.internal.b_2<? extends com.google.android.gms.common.api.l_2, A>> T execute(T task) {
        // Returns whatever the wrapped client's i returns for the same task, typed as the caller's
        // T.
        return client.i(task);
    }

    @Override
    public final Looper getLooper() {
        return client.n();
    }
}
