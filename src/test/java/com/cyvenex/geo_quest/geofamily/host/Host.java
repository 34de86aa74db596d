package com.cyvenex.geo_quest.geofamily.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.cyvenex.geo_quest.geofamily.SyncStateShadow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for a run of the app under Robolectric: starts an activity, starts each
 * activity the app starts in turn (the one below is paused and stopped, as Android does), hands
 * results back, destroys what finishes, and runs the main looper meanwhile (with real time for
 * the network threads); with the Jobs shadow it runs the jobs the app enqueues, and
 * deliverPushes does the push transport's part; after runSystem it also runs the app's services,
 * syncs and alarms. The user has allowed every permission the manifest asks for.
 */
public class Host {

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        final Intent requestIntent;
        boolean resumed = true;

        Screen(ActivityController<? extends Activity> controller, Activity parent, Intent requestIntent) {
            this.controller = controller;
            this.parent = parent;
            this.requestIntent = requestIntent;
        }
    }

    private static standin.ParseServer server;

    /**
     * The platform's job queue (a shadow, for the runs that name it in their config): keeps the
     * work that a JobIntentService enqueues, which Host.run then hands to its service as the
     * system does.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Object[] {job.getService(), item.getIntent()});
            return super.enqueue(job, item);
        }

        /**
         * Drops the work kept, and androidx JobIntentService's enqueuers: it keeps them, each
         * holding the job scheduler (and its shadow) of the run that made it, in a static map
         * that outlives a test's application, so that a run's own scheduler takes its work.
         */
        public static void reset() {
            work.clear();
            synchronized (ReflectionHelpers.getStaticField(JobIntentService.class, "sLock")) {
                ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
            }
        }
    }

    /**
     * The Parse stand-in that the app's setting (system property geofamily.server, default
     * http://127.0.0.1:1337/parse) points at, started in this JVM once; a server already
     * listening there is used as it is.
     */
    public static synchronized String server() {
        String url = System.getProperty("geofamily.server", "http://127.0.0.1:1337/parse");
        if (server == null) {
            int port = java.net.URI.create(url).getPort();
            try {
                server = standin.ParseServer.start(port);
            } catch (java.io.IOException alreadyRunning) {
                // another process serves the port
            }
        }
        return url;
    }

    private final List<Screen> stack = new ArrayList<>();
    /** Every activity reached, in order. */
    public final List<Activity> reached = new ArrayList<>();
    /** Intents the app started that name no activity of its own (market links, settings, ...). */
    public final List<Intent> outside = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Services that were stopped (and destroyed). */
    public final Set<Service> stopped = new HashSet<>();
    private boolean system;
    private ISyncAdapter syncAdapter;
    /** The results of the syncs run, as they finish. */
    public final List<SyncResult> synced = Collections.synchronizedList(new ArrayList<>());

    public Host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Jobs.reset();
        SyncStateShadow.requests.clear();
    }

    /**
     * From now on each run also does the rest of the phone system's part: runs the services the
     * app starts (runServices) and the syncs it requests (SyncStateShadow keeps them), and fires
     * each alarm the app sets once its time has come.
     */
    public void runSystem() {
        system = true;
    }

    public Activity start(Class<? extends Activity> type, Intent intent) {
        open(type, intent, null, null);
        return top();
    }

    /** Turns the phone as a rotation does: the top activity is made anew from its saved state. */
    public Activity rotate() {
        stack.get(stack.size() - 1).controller.recreate();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /**
     * Does the push transport's part while the app runs: every few seconds (real time), off the
     * main thread, hands the pushes the Parse stand-in keeps for this phone's installation to the
     * app (PushDelivery); the main looper then dispatches them. Returns the schedule, to cancel.
     */
    public ScheduledFuture<?> deliverPushes(long everyMillis) {
        Application app = RuntimeEnvironment.getApplication();
        ScheduledExecutorService transport = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "push-transport");
            t.setDaemon(true);
            return t;
        });
        return transport.scheduleWithFixedDelay(() -> {
            try {
                standin.PushDelivery.deliver(app);
            } catch (Exception notYet) {
                // Parse or the installation not set up yet, or the server away: next time
            }
        }, everyMillis, everyMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs the app for the given time of its clock, following its activities. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runJobs();
            if (system) {
                runServices();
                runSyncs();
                fireAlarms();
            }
            follow();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs until the top activity is of the type, or the time is up; returns it or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntil(Class<T> type, long millis) {
        for (long t = 0; t < millis; t += 100) {
            run(100);
            Activity a = top();
            if (type.isInstance(a)) {
                return (T) a;
            }
        }
        return null;
    }

    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                Activity parent = null;
                // Robolectric keeps one list of started-for-result intents for all activities;
                // the caller is the screen on top when the app started it.
                Activity caller = top();
                ShadowActivity.IntentForResult r = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
                if (r != null && r.intent == next) {
                    shadowOf(caller).getNextStartedActivityForResult();
                    parent = caller;
                }
                Class<? extends Activity> type = activityClass(next);
                if (type == null) {
                    outside.add(next);
                } else {
                    open(type, next, parent, parent == null ? null : next);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (s.controller.get().isFinishing()) {
                    changed = true;
                    close(s);
                }
            }
            Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (top != null && !top.resumed) {
                top.controller.restart().resume();
                top.resumed = true;
            }
        }
    }

    /** Hands each kept job's work to its service (created for it and destroyed after), as the system does. */
    private void runJobs() {
        while (!Jobs.work.isEmpty()) {
            Object[] job = Jobs.work.remove(0);
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(((ComponentName) job[0]).getClassName());
                ServiceController<? extends Service> c = Robolectric.buildService(type).create();
                Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                handle.invoke(c.get(), job[1]);
                c.destroy();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("job " + job[0], e);
            }
        }
    }

    /**
     * Does the system's part for the services the app starts and stops: creates each once, hands
     * on each start, destroys what stops, and keeps the running-services list ActivityManager gives.
     */
    @SuppressWarnings("unchecked")
    public void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                ServiceController<? extends Service> c = services.get(type);
                if (c == null) {
                    c = Robolectric.buildService(type, next).create();
                    services.put(type, c);
                }
                c.get().onStartCommand(next, 0, ++startId);
            }
            while ((next = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<?> c = services.get(Class.forName(next.getComponent().getClassName()));
                if (c != null) {
                    c.destroy();
                    stopped.add(c.get());
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<? extends Service> c : services.values()) {
            if (shadowOf(c.get()).isStoppedBySelf() && !stopped.contains(c.get())) {
                c.destroy();
                stopped.add(c.get());
            }
            if (!stopped.contains(c.get())) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, c.get().getClass());
                info.foreground = shadowOf(c.get()).getLastForegroundNotification() != null;
                running.add(info);
            }
        }
        services.values().removeIf(c -> stopped.contains(c.get()));
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }

    /** The service of that type that runs, or that ran and was stopped; null if none. */
    public <T extends Service> T service(Class<T> type) {
        for (ServiceController<? extends Service> c : services.values()) {
            if (type.isInstance(c.get())) {
                return type.cast(c.get());
            }
        }
        for (Service s : stopped) {
            if (type.isInstance(s)) {
                return type.cast(s);
            }
        }
        return null;
    }

    /**
     * Runs each sync the app requested as the system's sync manager does: binds the app's sync
     * adapter service once and starts each sync there, which runs on the adapter's own thread.
     */
    @SuppressWarnings("unchecked")
    private void runSyncs() {
        Application app = RuntimeEnvironment.getApplication();
        while (!SyncStateShadow.requests.isEmpty()) {
            Object[] request = SyncStateShadow.requests.remove(0);
            try {
                if (syncAdapter == null) {
                    Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                            app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
                    syncAdapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(type, bind).create().get().onBind(bind));
                }
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                syncAdapter.startSync(new ISyncContext.Stub() {
                    @Override public void sendHeartbeat() { }
                    @Override public void onFinished(SyncResult result) { synced.add(result); }
                }, (String) request[1], (Account) request[0], (Bundle) request[2]);
            } catch (Exception e) {
                throw new IllegalStateException("sync " + request[1], e);
            } finally {
                ShadowBinder.setCallingUid(Process.myUid());
            }
        }
    }

    /**
     * Fires each alarm the app set whose time has come: RTC alarms by the wall clock, which the
     * app reads unshadowed, the others by the app's elapsed-time clock.
     */
    private void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())
                    && alarms.getScheduledAlarms().contains(a)) {
                alarms.fireAlarm(a);
            }
        }
    }

    /** A location fix of the platform's GPS provider, taken ageMillis ago (the app reads its age from the elapsed-time clock). */
    public static void fix(double lat, double lon, long ageMillis) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis() - ageMillis);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000L);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void open(Class<? extends Activity> type, Intent intent, Activity parent, Intent requestIntent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                stack.get(i).controller.get().finish();
                close(stack.get(i));
            }
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        Screen s = new Screen(c, parent, requestIntent);
        stack.add(s);
        reached.add(c.get());
        // As on a phone, an activity that finishes in onCreate is not started, and one that
        // finishes in onStart is stopped, not resumed; follow() then destroys it.
        c.create();
        if (c.get().isFinishing()) {
            s.resumed = false;
        } else {
            c.start().postCreate(null);
            if (c.get().isFinishing()) {
                c.stop();
                s.resumed = false;
            } else {
                c.resume().visible().topActivityResumed(true);
            }
        }
        if (below != null && below.resumed) {
            below.controller.stop();
            below.resumed = false;
        }
    }

    private void close(Screen s) {
        if (!stack.remove(s)) {
            return;
        }
        Activity a = s.controller.get();
        if (s.resumed) {
            s.controller.pause().stop();
        }
        s.controller.destroy();
        if (s.parent != null && s.requestIntent != null && !s.parent.isDestroyed()) {
            ShadowActivity shadow = shadowOf(a);
            shadowOf(s.parent).receiveResult(s.requestIntent, shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    /** The texts of the visible text views of the activity's window, one a line. */
    public static String texts(Activity a) {
        StringBuilder out = new StringBuilder();
        collect(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void shot(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
