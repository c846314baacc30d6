package com.dorsavik.android.orbit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsavik.android.orbit.server.ApiServer;
import com.dorsavik.android.orbit.server.BranchServer;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.service.LocationService;

import io.branch.referral.Branch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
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
        HttpsURLConnection.setDefaultSSLSocketFactory(BranchServer.sslContext().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit()
                .putBoolean("httpflag", true).commit();
        runStartedServices();
        LocationService locationService = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), locationService.onBind(null));
    }

    public static void stop() {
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
