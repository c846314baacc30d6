/*
 * Robolectric tests that drive the app's account screens through AppHost: email sign-up, sign-in,
 * Facebook token log-in, forgotten password and the privacy terms. Each test taps real views,
 * waits with AppHost.await for the replies that arrive asynchronously, and uses AppHost.follow to
 * get the screen the tap started. The static helpers below share AppHost's state: the host itself,
 * the server reached by AppHost.server, AppHost.service and the AppHost.external intents. Results
 * are checked three ways: the class of the next screen, the texts of the dialog showing, and the
 * JSON of /users/me read back from the server with the app's cookie.
 */
package com.dorsavik.android.orbit.activity_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.server.ApiServer;
import com.dorsavik.android.orbit.utility.Constant;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every test begins with setUp's fresh, started host, so one test's accounts and screens do not
 * carry into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * A plain explicit Intent with no action or extras, unlike the launcher intent used by
     * AppStart.
     */
    static Activity open(Class<? extends Activity> cls) throws Exception {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Taps and then opens what the tap started, once the condition (a server reply) holds. */
    static Activity tapAndFollow(View view, Activity screen) throws Exception {
        view.performClick();
        // Fails here when the tap does not finish the screen in time, so follow is never called
        // for a screen that was not started.
        assertTrue(AppHost.await(screen::isFinishing));
        return AppHost.follow();
    }

    /** The texts of the dialog on screen, or none. */
    static List<String> dialog() {
        // The latest dialog may already be dismissed, so isShowing is checked; with no dialog the
        // empty list makes every contains check false instead of throwing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? AppHost.texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    /**
     * Tests that expect NBPermissionActivity after sign-up or log-in call this first.
     */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.openAppRequestPermissionsArray);
    }

    /**
     * All three fields are set on every call, and an empty string clears a field, so each call can
     * leave exactly one field bad.
     */
    static void fill(Activity screen, String name, String email, String password) {
        ((EditText) screen.findViewById(R.id.createaccount_name)).setText(name);
        ((EditText) screen.findViewById(R.id.createaccount_email)).setText(email);
        ((EditText) screen.findViewById(R.id.createaccount_password)).setText(password);
    }

    static Activity createAccount(String name, String email, String password) throws Exception {
        Activity create = open(NetCreateAccountActivity.class);
        fill(create, name, email, password);
        ((ToggleButton) create.findViewById(R.id.privacypolicy_create_toggle)).setChecked(true);
        return tapAndFollow(create.findViewById(R.id.button_createaccount), create);
    }

    static Activity signIn(String email, String password) throws Exception {
        Activity signIn = open(NetSignInActivity.class);
        ((EditText) signIn.findViewById(R.id.createaccount_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.createaccount_password)).setText(password);
        signIn.findViewById(R.id.button_signin).performClick();
        AppHost.await(signIn::isFinishing);
        // Unlike tapAndFollow this does not assert: when the sign-in screen is still open after
        // the wait, it is returned itself, so a caller can read its messages.
        return signIn.isFinishing() ? AppHost.follow() : signIn;
    }

    /** What the Facebook SDK does on a successful log-in before NetFaceBookLogInActivity's callback sends the token on. */
    static void facebookLogIn(String token) {
        // The token expires one hour from now: 3600_000 ms is 3600 s.
        AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user",
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000L), null, null));
    }

    static void sendFacebookToken(Activity screen, String token) {
        Intent intent = new Intent(Constant.BROADCAST_LOGIN_WITH_FACEBOOK_TOKEN);
        intent.putExtra(Constant.EXTRA_LOGIN_WITH_FACEBOOK_TOKEN, token);
        // A local broadcast, so only receivers registered with LocalBroadcastManager in this
        // process get the token.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(intent);
    }

    @Test
    public void createdAccountGoesThroughTheOnboardingPagesToTheMainScreen() throws Exception {
        grantPermissions();
        // The name "Ann Lee" is split at its first space, as the check at the end shows: firstName
        // "Ann" and lastName " Lee", with the space kept.
        Activity next = createAccount("Ann Lee", "ann@example.com", "secret1");
        assertEquals(NBPermissionActivity.class, next.getClass());
        Activity pages = tapAndFollow(next.findViewById(R.id.nbpermission_next), next);
        assertEquals(CreatedAccountActivity.class, pages.getClass());
        // Steps through the three onboarding pages before ok.
        pages.findViewById(R.id.viewpage_1).performClick();
        pages.findViewById(R.id.viewpage_2).performClick();
        pages.findViewById(R.id.viewpage_3).performClick();
        pages.findViewById(R.id.ok).performClick();
        assertTrue(dialog().contains(pages.getString(R.string.please_verify_youremail_firstinfo)));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The verify-your-email dialog's yes button leads to the main screen.
        assertEquals(NetMainActivity.class, AppHost.follow().getClass());

        String user = AppHost.server("GET", "/users/me", AppHost.service.getEmailIDCookie(), null);
        assertTrue(user, user.contains("\"firstName\":\"Ann\"") && user.contains("\"lastName\":\" Lee\"")
                && user.contains("\"privacyPolicyFlag\":true"));
    }

    @Test
    public void createAccountShowsTheMessageForEachBadField() throws Exception {
        AppHost.server("POST", "/postEmailSignUp", null, "email=ann%40example.com&password=secret1&firstName=Ann&lastName=");
        Activity create = open(NetCreateAccountActivity.class);
        View button = create.findViewById(R.id.button_createaccount);
        // Every field is still empty, yet the privacy message is the one shown, so the privacy
        // toggle is checked before any field.
        button.performClick();
        assertTrue(dialog().contains(create.getString(R.string.privacy_accept_msg)));

        ((ToggleButton) create.findViewById(R.id.privacypolicy_create_toggle)).setChecked(true);
        // Each fill below makes exactly one field bad and the others valid.
        fill(create, "", "bo@example.com", "secret1");
        button.performClick();
        assertTrue(dialog().contains(create.getString(R.string.name_format_incorrect)));
        fill(create, "Bo", "", "secret1");
        button.performClick();
        assertTrue(dialog().contains(create.getString(R.string.email_empty)));
        fill(create, "Bo", "bo@", "secret1");
        button.performClick();
        assertTrue(dialog().contains(create.getString(R.string.email_format_incorrect)));
        fill(create, "Bo", "bo@example.com", "");
        button.performClick();
        assertTrue(dialog().contains(create.getString(R.string.password_empty)));
        // "12345" has five characters and fails, while "secret1" has seven and passes, so the
        // minimum length is more than five and at most seven.
        fill(create, "Bo", "bo@example.com", "12345");
        button.performClick();
        assertTrue(dialog().contains(create.getString(R.string.password_less_length)));

        fill(create, "Bo", "ann@example.com", "secret1");
        button.performClick();
        // The existing-email answer comes from the server, so it is awaited rather than checked at
        // once.
        assertTrue(AppHost.await(() -> dialog().contains(create.getString(R.string.createaccount_emailexits))));
        assertFalse(create.isFinishing());
    }

    @Test
    public void signInReachesTheMainScreenAndShowsTheCodesMessages() throws Exception {
        AppHost.server("POST", "/postEmailSignUp", null, "email=bo%40example.com&password=secret1&firstName=Bo&lastName=");
        Activity signIn = open(NetSignInActivity.class);
        TextView message = signIn.findViewById(R.id.signinaccount_message_title);
        signIn.findViewById(R.id.button_signin).performClick();
        // Empty fields are reported in the message title on the screen, not in a dialog.
        AppHost.follow();
        assertEquals(signIn.getString(R.string.email_empty), message.getText().toString());
        ((EditText) signIn.findViewById(R.id.createaccount_email)).setText("bo@example.com");
        signIn.findViewById(R.id.button_signin).performClick();
        AppHost.follow();
        assertEquals(signIn.getString(R.string.password_empty), message.getText().toString());

        ((EditText) signIn.findViewById(R.id.createaccount_password)).setText("wrong-password");
        signIn.findViewById(R.id.button_signin).performClick();
        // The server's own error text ends up in both the title and a dialog.
        assertTrue(AppHost.await(() -> message.getText().toString().contains("invalid password")));
        assertTrue(dialog().toString().contains("invalid password"));

        grantPermissions();
        // The correct password now lets the signIn helper follow to the next screen.
        Activity next = signIn("bo@example.com", "secret1");
        assertEquals(NBPermissionActivity.class, next.getClass());
        assertEquals(NetMainActivity.class, tapAndFollow(next.findViewById(R.id.nbpermission_next), next).getClass());
        assertTrue(AppHost.service.getEmailIDCookie() != null);
    }

    @Test
    public void unreachableServerShowsTheNetworkMessage() throws Exception {
        // The server is stopped before any request, so every call below fails to connect.
        ApiServer.stop();
        Activity create = open(NetCreateAccountActivity.class);
        fill(create, "Bo", "bo@example.com", "secret1");
        ((ToggleButton) create.findViewById(R.id.privacypolicy_create_toggle)).setChecked(true);
        create.findViewById(R.id.button_createaccount).performClick();
        String network = create.getString(R.string.network_not_connected);
        // When the first wait ends without the message, the second wait gives it as long again.
        assertTrue(AppHost.await(() -> dialog().contains(network)) || AppHost.await(() -> dialog().contains(network)));
        // Closes the network dialog before the sign-in screen is opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();

        Activity signIn = open(NetSignInActivity.class);
        ((EditText) signIn.findViewById(R.id.createaccount_email)).setText("bo@example.com");
        ((EditText) signIn.findViewById(R.id.createaccount_password)).setText("secret1");
        signIn.findViewById(R.id.button_signin).performClick();
        assertTrue(AppHost.await(() -> dialog().contains(network)) || AppHost.await(() -> dialog().contains(network)));
        // The sign-in screen stays open after the failure.
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void facebookTokenLogsInAndTheTermsAreAcceptedOnTheWay() throws Exception {
        grantPermissions();
        Activity login = open(NetFaceBookLogInActivity.class);
        // The SDK's current token is set before the broadcast.
        facebookLogIn("fb-token-1");
        sendFacebookToken(login, "fb-token-1");
        assertTrue(AppHost.await(login::isFinishing));
        Activity permission = AppHost.follow();
        assertEquals(NBPermissionActivity.class, permission.getClass());
        Activity pages = tapAndFollow(permission.findViewById(R.id.nbpermission_next), permission);
        assertEquals(CreatedAccountActivity.class, pages.getClass());
        pages.findViewById(R.id.ok).performClick();
        Activity terms = AppHost.follow();
        // After the onboarding pages, a Facebook account is sent to the terms screen instead of
        // the main screen.
        assertEquals(NetPrivacyFacebookActivity.class, terms.getClass());

        // The cookie is taken before the terms are accepted and is later used to read the user
        // back.
        String cookie = AppHost.service.getEmailIDCookie();
        terms.findViewById(R.id.button_facebook_accept).performClick();
        // Accepting with the privacy toggle off only shows the privacy message.
        assertTrue(dialog().contains(terms.getString(R.string.privacy_accept_msg)));
        ((ToggleButton) terms.findViewById(R.id.privacypolicy_facebook_toggle)).setChecked(true);
        ((ToggleButton) terms.findViewById(R.id.newfeatures_facebook_toggle)).setChecked(true);
        assertEquals(NetMainActivity.class, tapAndFollow(terms.findViewById(R.id.button_facebook_accept), terms).getClass());
        // The server is read only once this condition holds.
        assertTrue(AppHost.await(() -> AppHost.service.privacyEmailID() == 0));
        String user = AppHost.server("GET", "/users/me", cookie, null);
        assertTrue(user, user.contains("\"privacyPolicyFlag\":true") && user.contains("\"newFeaturesFlag\":true"));
    }

    @Test
    public void refusedFacebookTokenOffersAnAccountWithEmail() throws Exception {
        Activity login = open(NetFaceBookLogInActivity.class);
        // An empty token is the refused case: the screen offers to create an account with an email
        // instead.
        sendFacebookToken(login, "");
        assertTrue(AppHost.await(() -> dialog().contains(login.getString(R.string.facebook_login_no_email_title))));
        assertEquals(View.VISIBLE, login.findViewById(R.id.how_to_create_facebook_email).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(NetCreateAccountActivity.class, AppHost.follow().getClass());
    }

    @Test
    public void forgotPasswordAsksTheServerAndReturnsToSignIn() throws Exception {
        AppHost.server("POST", "/postEmailSignUp", null, "email=bo%40example.com&password=secret1&firstName=Bo&lastName=");
        Activity signIn = open(NetSignInActivity.class);
        signIn.findViewById(R.id.button_forgotpassword).performClick();
        Activity forgot = AppHost.follow();
        assertEquals(NetForgotpasswordActivity.class, forgot.getClass());
        ((EditText) forgot.findViewById(R.id.forgot_email)).setText("bo@");
        forgot.findViewById(R.id.button_forgot).performClick();
        AppHost.follow();
        assertFalse(forgot.isFinishing());
        ((EditText) forgot.findViewById(R.id.forgot_email)).setText("bo@example.com");
        assertEquals(NetSignInActivity.class, tapAndFollow(forgot.findViewById(R.id.button_forgot), forgot).getClass());
    }

    @Test
    public void acceptedTermsReachTheServerAndTheLinksOpenTheBrowser() throws Exception {
        AppHost.server("POST", "/postEmailSignUp", null, "email=bo%40example.com&password=secret1&firstName=Bo&lastName=");
        // Signing in first gives AppHost.service the cookie used for /users/me at the end.
        signIn("bo@example.com", "secret1");
        Activity terms = open(NetPrivacyAcceptActivity.class);
        TextView text = terms.findViewById(R.id.updateprivacy_msg);
        // Clicks every link span in the terms text; each one should start an outside browser
        // intent.
        for (ClickableSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(text);
        }
        AppHost.follow();
        int links = 0;
        for (Intent intent : AppHost.external) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData().getScheme().equals("https")) {
                links++;
            }
        }
        // Exactly two https view intents must have been sent.
        assertEquals(2, links);

        terms.findViewById(R.id.accept_button).performClick();
        assertTrue(dialog().contains(terms.getString(R.string.privacy_accept_msg)));
        ((ToggleButton) terms.findViewById(R.id.updateprivacy_toggle)).setChecked(true);
        terms.findViewById(R.id.accept_button).performClick();
        // With the toggle on, the tap finishes the screen at once, with no wait.
        assertTrue(terms.isFinishing());
        assertTrue(AppHost.await(() -> AppHost.service.privacyEmailID() == 0));
        String user = AppHost.server("GET", "/users/me", AppHost.service.getEmailIDCookie(), null);
        assertTrue(user, user.contains("\"privacyPolicyFlag\":true"));
    }
}
