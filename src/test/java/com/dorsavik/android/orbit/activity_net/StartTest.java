/*
 * Checks what the launcher screen does on a cold start. It covers which screen the launcher routes
 * to from the stored session and permission flag, and how it logs in again with a stored password
 * or a Facebook token. It also covers how lost records kept from older app versions are treated.
 * Other tests cover the permission screen, the update pages and the ready screen. Each test begins
 * in a fresh AppHost process, and credentials are planted in the same preference file the app
 * reads. Server accounts are made through AppHost.server before the app asks for them, and shared
 * steps such as signIn and fill come from AccountTest.
 */
package com.dorsavik.android.orbit.activity_net;

import static com.dorsavik.android.orbit.activity_net.AccountTest.dialog;
import static com.dorsavik.android.orbit.activity_net.AccountTest.facebookLogIn;
import static com.dorsavik.android.orbit.activity_net.AccountTest.fill;
import static com.dorsavik.android.orbit.activity_net.AccountTest.grantPermissions;
import static com.dorsavik.android.orbit.activity_net.AccountTest.open;
import static com.dorsavik.android.orbit.activity_net.AccountTest.signIn;
import static com.dorsavik.android.orbit.activity_net.AccountTest.tapAndFollow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ToggleButton;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.database.ApkVersionDBManager;
import com.dorsavik.android.orbit.database.LostRecordDBManager;
import com.dorsavik.android.orbit.database.LostRecordData;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit creates a new test instance per test, so this field picks up each test's own
     * application.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /** Opens the launcher as Android would and waits for it to route (after Branch's answer). */
    private Activity start() throws Exception {
        // Launched with the MAIN action and LAUNCHER category, as the home screen does.
        Activity screen = AppHost.launch(new Intent(app, StartFlashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The bound of four rounds keeps a launcher that never finishes from hanging the test; the
        // loop also ends as soon as a different screen is returned.
        for (int i = 0; i < 4 && screen instanceof StartFlashActivity && !screen.isFinishing(); i++) {
            AppHost.await(screen::isFinishing);
        }
        // If the launcher itself came back, the screen it opened is returned instead.
        return screen instanceof StartFlashActivity ? AppHost.follow() : screen;
    }

    /** What an earlier run left after a log-in; a new run's service has no session yet. */
    private void storedLogIn(String email, String password) {
        // Uses commit, which writes synchronously, so the values are stored before start reads
        // them.
        app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit()
                .putString("Email", email).putString("Password", password)
                .putString("loginsuccessemail", email).putBoolean("permission flag", true).commit();
    }

    @Test
    public void startRoutesByTheStoredSessionAndPermissionFlag() throws Exception {
        // With nothing stored, the Facebook log-in screen is shown.
        assertEquals(NetFaceBookLogInActivity.class, start().getClass());

        // Creates the account on the server only; the phone knows nothing of it until signIn.
        AppHost.server("POST", "/postEmailSignUp", null, "email=bo%40example.com&password=secret1&firstName=Bo&lastName=");
        signIn("bo@example.com", "secret1");
        // Signed in but without the permission flag, the next start stops at the permission
        // screen.
        Activity permission = start();
        assertEquals(NBPermissionActivity.class, permission.getClass());
        grantPermissions();
        tapAndFollow(permission.findViewById(R.id.nbpermission_next), permission);
        // After the permission step sets the flag, a start goes straight to the main screen.
        assertEquals(NetMainActivity.class, start().getClass());
    }

    @Test
    public void laterStartLogsInWithTheStoredPassword() throws Exception {
        AppHost.server("POST", "/postEmailSignUp", null, "email=bo%40example.com&password=secret1&firstName=Bo&lastName=");
        // Only stored values exist here; the main screen is reached and the service gets a cookie
        // by logging in with the stored password.
        storedLogIn("bo@example.com", "secret1");
        assertEquals(NetMainActivity.class, start().getClass());
        assertTrue(AppHost.await(() -> AppHost.service.getEmailIDCookie() != null));
        assertEquals(-100, AppHost.service.getEmailLogInState());  // signed up, not verified yet
    }

    @Test
    public void storedLogInWithoutPasswordNeedsALiveFacebookToken() throws Exception {
        // An empty password stands for a Facebook session; with no token, the start falls back to
        // the log-in screen.
        storedLogIn("fb-user@facebook.example", "");
        assertEquals(NetFaceBookLogInActivity.class, start().getClass());

        // Stored again before the second start, this time alongside a live token from
        // facebookLogIn.
        storedLogIn("fb-user@facebook.example", "");
        facebookLogIn("fb-token-2");
        assertEquals(NetMainActivity.class, start().getClass());
        assertTrue(AppHost.await(() -> AppHost.service.getEmailIDCookie() != null));
        // State 0 here, unlike the unverified email sign-up in the previous test.
        assertEquals(0, AppHost.service.getEmailLogInState());
    }

    @Test
    public void startKeepsTheRecordsOfTheSameVersionAndClearsThoseFromBefore74() throws Exception {
        ApkVersionDBManager versions = new ApkVersionDBManager(app);
        // 73 is below 74, so the first start must wipe the record kept from that version.
        versions.setApkVersion(73);
        versions.closeDB();
        addLostRecord("AA:BB:CC:DD:EE:01");
        start();
        assertEquals(0, lostRecords("AA:BB:CC:DD:EE:01"));

        addLostRecord("AA:BB:CC:DD:EE:02");
        // A record added after the first start survives the second one; as the test name puts it,
        // records of the same version stay.
        start();
        assertEquals(1, lostRecords("AA:BB:CC:DD:EE:02"));
    }

    private static void addLostRecord(String mac) {
        LostRecordData record = new LostRecordData();
        record.setDevAddress(mac);
        record.setName("Keys");
        // Each helper opens and closes the shared manager around its single call, so the database
        // is left closed afterwards.
        LostRecordDBManager.getInstance().openDatabase();
        LostRecordDBManager.getInstance().addLostRecord(record);
        LostRecordDBManager.getInstance().closeDatabase();
    }

    private static int lostRecords(String mac) {
        LostRecordDBManager.getInstance().openDatabase();
        int count = LostRecordDBManager.getInstance().findAll(mac).size();
        LostRecordDBManager.getInstance().closeDatabase();
        return count;
    }

    @Test
    public void permissionScreenMovesOnWhateverTheAnswerAndIsNotShownAgain() throws Exception {
        Activity permission = AppHost.launch(new Intent(app, NBPermissionActivity.class)
                .putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", "bo@example.com")
                .putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", "secret1"));
        permission.findViewById(R.id.nbpermission_next).performClick();
        AppHost.follow();
        // The last external intent must be the system permission request, checked by its action
        // suffix.
        assertTrue(AppHost.external.get(AppHost.external.size() - 1).getAction().endsWith("REQUEST_PERMISSIONS"));
        // A denial is passed straight in, yet the screen still moves on.
        permission.onRequestPermissionsResult(98, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(NetMainActivity.class, AppHost.follow().getClass());
        // The flag is set even after a denial, so the permission screen is not shown on later
        // starts.
        assertTrue(SharedPreferencesHelper.getInstance().getPermissionFlag());
    }

    @Test
    public void updatedAppPagesStoreTheVersionAndSignUp() throws Exception {
        Activity update = open(UpdateApkFragmentActivity.class);
        // Tapping the third radio button is enough to store the installed version code, which is
        // compared next with the package manager's value.
        update.findViewById(R.id.radiogp_3).performClick();
        ApkVersionDBManager versions = new ApkVersionDBManager(app);
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, versions.getApkVersion());
        versions.closeDB();

        fill(update, "Cy Dee", "cy@example.com", "secret1");
        ((ToggleButton) update.findViewById(R.id.privacypolicy_upate_toggle)).setChecked(true);
        update.findViewById(R.id.button_createaccount).performClick();
        // Account creation is asynchronous; the wait ends once the verify-email dialog text
        // appears.
        assertTrue(AppHost.await(() -> dialog().contains(update.getString(R.string.please_verify_youremail_firstinfo))));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(CreatedAccountActivity.class, AppHost.follow().getClass());
        // Confirms on the server side that the session cookie belongs to the new account.
        assertTrue(AppHost.server("GET", "/users/me", AppHost.service.getEmailIDCookie(), null).contains("cy@example.com"));
    }

    @Test
    public void readyScreenAndUpdatePagesLeadToSignInOrCreate() throws Exception {
        Activity ready = open(NetReadyCreateSignInActivity.class);
        // Each tap is made on a newly opened ready screen rather than reusing the one tapped
        // before.
        assertEquals(NetSignInActivity.class, tapAndFollow(ready.findViewById(R.id.createsignin_signin), ready).getClass());
        Activity again = open(NetReadyCreateSignInActivity.class);
        assertEquals(NetCreateAccountActivity.class, tapAndFollow(again.findViewById(R.id.createsignin_create), again).getClass());
        Activity update = open(UpdateApkFragmentActivity.class);
        update.findViewById(R.id.radiogp_3).performClick();
        assertEquals(NetSignInActivity.class, tapAndFollow(update.findViewById(R.id.button_already_account), update).getClass());
    }
}
