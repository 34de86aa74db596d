/*
 * Lazily creates one RequestQueues per process and, on first use, one Volley queue that every
 * request of the app shares.
 */
package network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the application.
 */
public class RequestQueues {

    private static RequestQueues instance;

    private final Context appContext;
    private RequestQueue requestQueue;

    private RequestQueues(Context context) {
        // Keeps only the application context, so the process-wide instance never holds an
        // Activity.
        appContext = context.getApplicationContext();
    }

    public static synchronized RequestQueues getInstance(Context context) {
        // Once the instance exists, the context passed on later calls is ignored.
        if (instance == null) {
            instance = new RequestQueues(context);
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /** Cancels every request in the queue. */
    public void cancelAll() {
        getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Matches every request, so all pending requests are cancelled, not only the
                // caller's.
                return true;
            }
        });
    }
}
