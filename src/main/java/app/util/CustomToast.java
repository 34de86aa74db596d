/*
 * Shows a text message in a toast built from an inflated layout, placed at the top center at a
 * height scaled from the screen height. The static showLong and showShort methods drop null or
 * blank messages. They then post to the main looper, cancel the toast shown last and show a new
 * one. The static currentToast field is what lets each call cancel the toast before it.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenex.geo_quest.geofamily.R;

public final class CustomToast extends android.widget.Toast {

    private final Context context;

    /**
     * Holds the last toast passed to showToast and is shared by all instances. It is only read and
     * written inside runnables that showLong and showShort post to the main looper.
     */
    private static android.widget.Toast currentToast;

    public CustomToast(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Computes the offset as a fraction of AppUtils.getScreenHeightDp: 280/360 for any orientation
     * other than portrait and 500/640 in portrait. A landscape height of 720 gives 720*280/360 =
     * 560, and a portrait height of 1280 gives 1280*500/640 = 1000. Multiplying before dividing
     * means integer truncation happens only once.
     */
    private int computeYOffset() {
        int offset;
        switch (this.context.getResources().getConfiguration().orientation) {
            default:
                offset = AppUtils.getScreenHeightDp(context) * 280 / 360;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                offset = AppUtils.getScreenHeightDp(context) * 500 / 640;
                break;
        }
        return offset;
    }

    private void showToast(android.widget.Toast toast, View toastView, int toastDuration) {

        // The toast is recorded before it is shown so that the next showLong or showShort can
        // cancel it.
        currentToast = toast;
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, computeYOffset());
        toast.setDuration(toastDuration);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Shows the message for a long time on the main thread, replacing the toast shown before.
     * Null or blank messages are ignored.
     *
     * @param context Android context to use for showing the toast.
     * @param message The message to show.
     */
    public static void showLong(final Context context, final String message) {
        // trim() makes whitespace-only messages count as blank, so they show nothing and do not
        // cancel the current toast.
        if (message == null || message.trim().equals("")) return;
        // Posting to the main looper lets callers on any thread use this method; the cancel and
        // the show run later on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                new CustomToast(context).showMessage(message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Works like showLong but with LENGTH_SHORT.
     */
    public static void showShort(final Context context, final String message) {
        if (message == null || message.trim().equals("")) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                new CustomToast(context).showMessage(message, Toast.LENGTH_SHORT);
            }
        });
    }

    private void showMessage(String message, int duration) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = null;
        if (inflater != null) {
            toastView = inflater.inflate(R.layout.toast_common, null);
        }

        // If no inflater is available or inflation yields null, nothing is shown and currentToast
        // keeps its old value.
        if (toastView != null) {
            ((TextView) toastView.findViewById(R.id.TV_TOAST_TEXT)).setText(message);
            showToast(this, toastView, duration);
        }
    }
}
