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

import io.branch.referral.Branch;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Does Android's part for the app under Robolectric, and no more: runs the API server stand-in and
 * points the app at it (the "httpflag" preference and the JVM's http proxy), runs the stand-in for
 * Branch's link service and points Branch's SDK at it, starts and binds the
 * services that the app asks for, and launches the activities that it starts.
 */
public class AppHost {
    public static BleProfileService service;
    /** The address of the stand-in for Branch's link service. */
    public static String branchAddress;
    private static ActivityController<? extends Activity> current;
    /** The intents that the app sent to other apps. */
    public static final List<Intent> external = new ArrayList<>();

    /** Starts the server stand-in and the service that MyApplication.onCreate asked for. */
    public static void start() throws Exception {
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
        settleBranch();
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

    public static void stop() throws Exception {
        settleBranch();
        // The screens and the service of this test stay subscribed: the next test's process has its own bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        ApiServer.stop();
        BranchServer.stop();
        current = null;
        service = null;
        external.clear();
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
     * Lets the Branch SDK's requests that are still out end while their session stands: an answer
     * that came after the next test's fresh process would reach a session that is shut down.
     */
    private static void settleBranch() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
        });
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
