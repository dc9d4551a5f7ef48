package com.beltevik.lansator.activities;

import static com.beltevik.lansator.TestApp.signup;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.api.AuthApi;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Needs the stand-in server on http://127.0.0.1:8089/ (R.string.api_base_url). Sign up, log out, log
 * in and a wrong password, each through LoginActivity's own forms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    static LoginActivity start() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    static Intent mainScreenIntent(LoginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("success", next.getStringExtra("login"));
        return next;
    }

    @Test
    public void signupOpensTheMainScreenLoggedIn() throws Exception {
        LoginActivity activity = start();
        signup(activity, "secret123");

        assertTrue(AppController.isUserLoggedIn());
        mainScreenIntent(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndLoginOpensTheMainScreenAgain() throws Exception {
        String email = signup(start(), "secret123");
        String token = AppController.userProfile.token;

        // what the settings' log-out entry does
        AppController.instance.logout();
        AtomicReference<String> reply = new AtomicReference<>();
        AuthApi.requestLogout(token, reply::set, error -> reply.set("error"));
        waitFor(() -> reply.get() != null);
        assertFalse(AppController.isUserLoggedIn());
        assertTrue(reply.get().contains("\"success\":1"));

        LoginActivity activity = start();
        activity.showLoginFragment();
        activity.loginEmail.setText(email);
        activity.loginPassword.setText("secret123");
        activity.submitLoginForm();
        waitFor(AppController::isUserLoggedIn);

        assertTrue(AppController.isUserLoggedIn());
        assertFalse(token.equals(AppController.userProfile.token));
        mainScreenIntent(activity);
    }

    @Test
    public void wrongPasswordOffersAPasswordReset() throws Exception {
        LoginActivity signupScreen = start();
        String email = signup(signupScreen, "secret123");
        mainScreenIntent(signupScreen);
        AppController.instance.logout();

        LoginActivity activity = start();
        activity.showLoginFragment();
        activity.loginEmail.setText(email);
        activity.loginPassword.setText("wrong-password");
        activity.submitLoginForm();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertFalse(AppController.isUserLoggedIn());
        assertFalse(activity.requestInProgress);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownAccountAsksToSignUp() throws Exception {
        LoginActivity activity = start();
        activity.showLoginFragment();
        activity.loginEmail.setText("nobody" + System.nanoTime() + "@example.org");
        activity.loginPassword.setText("secret123");
        activity.submitLoginForm();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertFalse(AppController.isUserLoggedIn());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, activity.authMethod.type);
    }
}
