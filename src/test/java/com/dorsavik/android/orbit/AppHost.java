package com.dorsavik.android.orbit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsavik.android.orbit.database.BleConnectedRecordDBManager;
import com.dorsavik.android.orbit.database.BleSettingsRecordDBManager;
import com.dorsavik.android.orbit.database.LostRecordDBManager;
import com.dorsavik.android.orbit.server.ApiServer;
import com.dorsavik.android.orbit.server.BranchServer;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.service.LocationService;
import com.dorsavik.android.orbit.utility.LocationHelper;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;
import com.facebook.AccessToken;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.branch.referral.Branch;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xutils.common.Callback;
import org.xutils.common.TaskController;
import org.xutils.common.task.AbsTask;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.HttpTask;
import org.xutils.x;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Does Android's part for the app under Robolectric, and no more: runs the API server stand-in and
 * points the app at it (the "httpflag" preference and the JVM's http proxy), runs the stand-in for
 * Branch's link service and points Branch's SDK at it, starts and binds the
 * services that the app asks for, and launches the activities that it starts.
 * A test's outcome must not hang on when an answer comes: pass() lets the app's clock go on, and
 * stop() ends a test, only once the AsyncTasks (Branch's requests) and the app's requests to the
 * server stand-in have ended.
 */
public class AppHost {
    public static BleProfileService service;
    /** The address of the stand-in for Branch's link service. */
    public static String branchAddress;
    private static ActivityController<? extends Activity> current;
    /** The intents that the app sent to other apps. */
    public static final List<Intent> external = new ArrayList<>();
    /** The app's requests (xUtils tasks) of this test. */
    private static final List<AbsTask<?>> requests = new ArrayList<>();
    /** The AsyncTasks that have not ended, counted as they are handed to Android's pool. */
    private static final AtomicInteger tasksOut = new AtomicInteger();
    private static final ThreadPoolExecutor httpWorkers = findHttpWorkers();
    private static final Executor tasks = task -> {
        tasksOut.incrementAndGet();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                tasksOut.decrementAndGet();
            }
        });
    };

    /** Starts the server stand-in and the service that MyApplication.onCreate asked for. */
    public static void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        countRequests();
        int port = ApiServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        branchAddress = BranchServer.start();
        Branch.setAPIUrl(branchAddress);
        Branch.setCDNBaseUrl(branchAddress);
        HttpsURLConnection.setDefaultSSLSocketFactory(BranchServer.sslContext().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit()
                .putBoolean("httpflag", true).commit();
        runStartedServices();
        LocationService locationService = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), locationService.onBind(null));
    }

    /**
     * Robolectric keeps static fields from one test to the next, where Android starts a new
     * process: the singletons that the app and its SDKs hold are made anew for this test's
     * application, as MyApplication.onCreate would find them, and its databases are this
     * application's.
     */
    public static void freshProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        settled();
        Method shutDown = Branch.class.getDeclaredMethod("shutDown");
        shutDown.setAccessible(true);
        shutDown.invoke(null);
        Branch.getAutoInstance(app);
        for (Class<?> singleton : new Class<?>[]{SharedPreferencesHelper.class, LocationHelper.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AccessToken.setCurrentAccessToken(null);
        for (Class<?> manager : new Class<?>[]{BleConnectedRecordDBManager.class,
                BleSettingsRecordDBManager.class, LostRecordDBManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            manager.getMethod("initializeInstance", Context.class).invoke(null, app);
        }
    }

    /** Sends a request as another phone or a browser would (cookie and body may be null), and returns it to be read. */
    public static HttpURLConnection request(String method, String url, String cookie, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    /** The address of path on the API server stand-in. */
    public static String api(String path) {
        return "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/api" + path;
    }

    /** A request to the API server stand-in that must succeed (200): the session cookie that it sets, else its reply. */
    public static String server(String method, String path, String cookie, String form) throws Exception {
        HttpURLConnection c = request(method, api(path), cookie, form);
        int code = c.getResponseCode();
        String reply;
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(path + ": " + reply, 200, code);
        String setCookie = c.getHeaderField("Set-Cookie");
        return setCookie != null ? setCookie.split(";")[0] : reply;
    }

    /**
     * Lets the app's requests end, then resets what the next test's process would have anew, also
     * after a failed test.
     */
    public static void stop() throws Exception {
        try {
            settled();
        } finally {
            // The screens and the service of this test stay subscribed: the next test's process has its own bus
            // and broadcast manager.
            for (Field instance : new Field[]{EventBus.class.getDeclaredField("defaultInstance"),
                    LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
            ApiServer.stop();
            BranchServer.stop();
            current = null;
            service = null;
            external.clear();
            synchronized (requests) {
                requests.clear();
            }
        }
    }

    /** Ends the service as Android does when the test's process ends, then stop(). */
    public static void endServiceAndStop() throws Exception {
        try {
            if (service != null) {
                service.onDestroy();
            }
        } finally {
            stop();
        }
    }

    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service == null
                    && BleProfileService.class.getName().equals(intent.getComponent().getClassName())) {
                service = Robolectric.buildService(BleProfileService.class, intent).create().startCommand(0, 1).get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(app, BleProfileService.class),
                        new ComponentName(app, BleProfileService.class), service.onBind(intent));
            }
        }
    }

    /** Launches an activity as the launcher or a startActivity would, then follows what it starts. */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (current != null && !current.get().isFinishing()) {
            current.pause().stop();
        } else if (current != null) {
            current.pause().stop().destroy();
        }
        current = Robolectric.buildActivity(cls, intent).setup();
        return follow();
    }

    /** Runs the main looper and the started services, and opens each activity that was started. */
    public static Activity follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                external.add(next);  // another app's screen (browser, settings, SMS)
            } else {
                return launch(next);
            }
        }
        return current.get();
    }

    /**
     * Whether every AsyncTask and request of the app has ended and its callback has run on the main
     * looper: an answer that came after the test would reach the next one. xUtils marks a request
     * ended before its worker posts the callback, so its workers must be idle too.
     */
    private static boolean settle() {
        boolean ended = tasksAndRequestsEnded() && httpWorkers.getActiveCount() == 0;
        shadowOf(Looper.getMainLooper()).idle();
        return ended && tasksAndRequestsEnded();  // and none started by the callbacks
    }

    private static boolean tasksAndRequestsEnded() {
        synchronized (requests) {
            return tasksOut.get() == 0 && requests.stream().allMatch(AbsTask::isFinished);
        }
    }

    /** xUtils' pool for HTTP requests (HttpTask.HTTP_EXECUTOR, a static). */
    private static ThreadPoolExecutor findHttpWorkers() {
        try {
            Field executor = HttpTask.class.getDeclaredField("HTTP_EXECUTOR");
            executor.setAccessible(true);
            return ((PriorityExecutor) executor.get(null)).getThreadPoolExecutor();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the requests that the app starts through xUtils, as xUtils' task controller would run them. */
    private static void countRequests() {
        TaskController app = x.task();
        x.Ext.setTaskController(new TaskController() {
            @Override
            public void autoPost(Runnable runnable) {
                app.autoPost(runnable);
            }

            @Override
            public void post(Runnable runnable) {
                app.post(runnable);
            }

            @Override
            public void postDelayed(Runnable runnable, long delayMillis) {
                app.postDelayed(runnable, delayMillis);
            }

            @Override
            public void run(Runnable runnable) {
                app.run(runnable);
            }

            @Override
            public void removeCallbacks(Runnable runnable) {
                app.removeCallbacks(runnable);
            }

            @Override
            public <T> AbsTask<T> start(AbsTask<T> task) {
                synchronized (requests) {
                    requests.add(task);
                }
                return app.start(task);
            }

            @Override
            public <T> T startSync(AbsTask<T> task) throws Throwable {
                return app.startSync(task);
            }

            @Override
            @SafeVarargs
            public final <T extends AbsTask<?>> Callback.Cancelable startTasks(Callback.GroupCallback<T> group, T... tasks) {
                return app.startTasks(group, tasks);
            }
        });
    }

    /**
     * Lets the app's clock go on once its requests out have been answered, as if the server
     * answered at once: no timer of the app races a reply.
     */
    public static void pass(Duration time) throws Exception {
        settled();
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Waits (up to 10 s) until the app's AsyncTasks and requests have ended and their callbacks have run. */
    private static void settled() throws Exception {
        for (int i = 0; !settle(); i++) {
            if (i == 400) {
                synchronized (requests) {
                    throw new AssertionError("the app's requests did not end: " + tasksOut + " AsyncTasks, "
                            + requests.stream().filter(r -> !r.isFinished()).map(Object::toString).toList());
                }
            }
            Thread.sleep(25);
        }
    }

    /** Waits (on the main looper) until the condition holds, e.g. for a server reply. */
    public static boolean await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    public static Activity current() {
        return current.get();
    }

    /** The texts that the screen shows, top to bottom. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
