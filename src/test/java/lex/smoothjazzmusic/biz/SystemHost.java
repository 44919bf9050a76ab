package lex.smoothjazzmusic.biz;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays the Android system for Robolectric, which neither starts nor binds services. Binding:
 * {@link BindHook} (robolectric.properties) hands each bindService the binder of the live service
 * (created with onCreate on first use); Robolectric posts onServiceConnected. Starting: {@link #run()}
 * takes each intent recorded by startService, startForegroundService or PendingIntent.send to the
 * live instance of its class: onStartCommand, then for an IntentService onHandleIntent on the test
 * thread. An IntentService's worker looper is quit at creation, so the enqueue in
 * IntentService.onStartCommand (reached by an override's super call) is dropped: each intent is
 * handled exactly once, in order. As on a device an IntentService is destroyed once the queue is
 * empty; plain services live for the whole test. MediaPlayer gets 30 s of media, prepared at once,
 * for any source a test does not set; AsyncTasks run inline. Managed dialogs: {@link DialogHook}
 * (robolectric.properties) lets Activity's own showDialog, dismissDialog and removeDialog run, so a
 * dialog is prepared each time it is shown, removed dialogs are dismissed, and a recreated activity
 * shows again the dialogs that were showing, as on a device.
 */
public final class SystemHost {

    public static final int DURATION_MILLIS = 30_000;

    private static Application owner;
    private static final Map<Class<?>, Service> live = new HashMap<>();
    /**
     * Keyed by the very Intent object Robolectric records; the value counts the binds made with
     * it.
     */
    private static final Map<Intent, Integer> bindCopies = new IdentityHashMap<>();
    /**
     * Rises by one per delivered start and restarts at 0 for each application.
     */
    private static int startId;

    private SystemHost() {
    }

    /** Call first in each test. */
    public static void install() {
        registry();
        // Every unset source is 30 s long and prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
        // AsyncTask work runs on the calling thread at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Builds the manifest's launcher activity, takes it to visible and runs until quiet. */
    public static ActivityController<Audio44509> launch() {
        Application app = registry();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio44509> controller = Robolectric.buildActivity(Audio44509.class, intent).setup();
        run();
        return controller;
    }

    /** Runs started intents, bindings and main-looper work until nothing is left. */
    public static void run() {
        Application app = registry();
        // Capped so an app that keeps starting services fails the test instead of hanging it.
        for (int round = 0; round < 10_000; round++) {
            // Idles first so posted work, such as onServiceConnected or a broadcast, runs before
            // the next started intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (!stopIdleIntentServices()) {
                return;
            }
        }
        throw new IllegalStateException("the app never got quiet");
    }

    /** Lets the given time pass on the main looper (playback, timers), then {@link #run()}. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** The live instance of a service, created (onCreate) if there is none. */
    public static <T extends Service> T service(Class<T> type) {
        registry();
        Service s = live.get(type);
        if (s == null) {
            s = Robolectric.buildService(type).create().get();
            if (s instanceof IntentService) {
                // With the worker looper quit, the enqueue in IntentService.onStartCommand is
                // dropped, and deliver() alone calls onHandleIntent.
                ReflectionHelpers.<Looper>getField(s, "mServiceLooper").quit();
            }
            live.put(type, s);
        }
        return type.cast(s);
    }

    private static void deliver(Intent intent) {
        // A bound intent also shows up as started; each such copy is skipped once, not delivered.
        Integer copies = bindCopies.remove(intent);
        if (copies != null) {
            if (copies > 1) {
                bindCopies.put(intent, copies - 1);
            }
            return;
        }
        ComponentName component = intent.getComponent();
        // An intent with no component names no service class and is dropped.
        if (component == null) {
            return;
        }
        Service s = service(serviceClass(component));
        s.onStartCommand(intent, 0, ++startId);
        if (s instanceof IntentService) {
            // Called reflectively because onHandleIntent is protected.
            ReflectionHelpers.callInstanceMethod(s, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        }
    }

    private static boolean stopIdleIntentServices() {
        boolean stopped = false;
        // The keys are copied first because services are removed while looping.
        for (Class<?> type : live.keySet().toArray(new Class<?>[0])) {
            if (live.get(type) instanceof IntentService) {
                live.remove(type).onDestroy();
                stopped = true;
            }
        }
        return stopped;
    }

    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new Application (test) forgets the last one's services and LocalBroadcastManager. */
    private static Application registry() {
        Application app = RuntimeEnvironment.getApplication();
        // A different Application means a new test.
        if (owner != app) {
            owner = app;
            live.clear();
            bindCopies.clear();
            startId = 0;
            // Otherwise the LocalBroadcastManager singleton would keep the last test's context and
            // receivers.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        return app;
    }

    /** Gives each bind the live binder; notes the copy Robolectric also records as started. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindHook extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName component = intent.getComponent();
            if (component != null) {
                // onBind runs on every bind, on the live instance created on first use.
                IBinder binder = service(serviceClass(component)).onBind(intent);
                shadowOf(registry()).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
                // Counts binds of the same Intent object, so deliver() skips each recorded copy.
                bindCopies.merge(intent, 1, Integer::sum);
            }
            // Super records the bind and posts onServiceConnected with that binder.
            return super.bindService(intent, connection, flags);
        }
    }

    /** Runs Activity's own managed-dialog code in place of Robolectric's record of the dialogs. */
    @Implements(Activity.class)
    public static class DialogHook extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's real method, not this shadow again.
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface ManagedDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
