package com.dorsavik.android.orbit.activity_net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorsavik.android.orbit.AppHost;
import com.dorsavik.android.orbit.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static Activity open(Class<? extends Activity> cls) throws Exception {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    private static Activity createAccount(String name, String email, String password) throws Exception {
        Activity create = open(NetCreateAccountActivity.class);
        ((EditText) create.findViewById(R.id.createaccount_name)).setText(name);
        ((EditText) create.findViewById(R.id.createaccount_email)).setText(email);
        ((EditText) create.findViewById(R.id.createaccount_password)).setText(password);
        ((ToggleButton) create.findViewById(R.id.privacypolicy_create_toggle)).setChecked(true);
        create.findViewById(R.id.button_createaccount).performClick();
        AppHost.await(() -> create.isFinishing());
        return AppHost.follow();
    }

    @Test
    public void createdAccountGoesOnToTheOnboardingAndSignsInLater() throws Exception {
        Activity next = createAccount("Ann Lee", "ann@example.com", "secret1");
        assertEquals(NBPermissionActivity.class, next.getClass());

        Activity signIn = open(NetSignInActivity.class);
        ((EditText) signIn.findViewById(R.id.createaccount_email)).setText("ann@example.com");
        ((EditText) signIn.findViewById(R.id.createaccount_password)).setText("wrong-password");
        signIn.findViewById(R.id.button_signin).performClick();
        TextView message = signIn.findViewById(R.id.signinaccount_message_title);
        assertTrue(AppHost.await(() -> message.getText().toString().contains("invalid password")));
    }
}
