/*
 * Drives LoginActivity's sign-up, log-in, log-out and social buttons against the local test
 * server, then checks AppController's login state and the intent the activity starts. Each test
 * builds a new activity with start(). Accounts are created through TestApp.signup or with names
 * made from System.nanoTime, so tests do not clash on the shared server. Replies are awaited with
 * waitFor or by idling the main looper. mainScreenIntent requires that a success leads to
 * TabActivity with a login extra of "success".
 */
package com.beltevik.lansator.activities;

import static com.beltevik.lansator.TestApp.signup;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.api.AuthApi;
import app.callbacks.EmailValidationListener;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;
import com.facebook.login.StandInFacebookLogin;
import com.google.android.gms.auth.api.signin.StandInSignInHub;

import java.time.Duration;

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
 * in and a wrong password, each through LoginActivity's own forms; Facebook and Google sign-in through
 * their buttons, answered by the sign-in services' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LoginActivityTest {

    /**
     * Runs before every test. TestServer.start returns at once when the server is already
     * listening, so only the first test waits for start-up.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * setup takes the activity through create, start and resume, so its forms are ready to fill.
     */
    static LoginActivity start() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    /**
     * Takes the next started intent off Robolectric's queue. A second call for the same activity
     * finds nothing and fails the assertNotNull.
     */
    static Intent mainScreenIntent(LoginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("success", next.getStringExtra("login"));
        return next;
    }

    @Test
    public void signupOpensTheMainScreenWhoseBadgeCountsALike() throws Exception {
        LoginActivity activity = start();
        signup(activity, "secret123");

        assertTrue(AppController.isUserLoggedIn());
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, mainScreenIntent(activity)).setup().get();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the own galleries load, the badge is asked for
        // The signed-up user uploads an item, and a second, newly signed-in account likes it. The
        // Activity tab's badge is expected to become visible after that.
        String item = TestServer.upload(AppController.userProfile.token, "Mine");
        TestServer.post(TestServer.API + "data/like?access_token=" + TestServer.signIn("fan" + System.nanoTime() % 100000), "uid=" + item);
        // Advances 20 seconds of looper time so the badge request has room to run after the like.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Tab index 3 is the fourth tab, Activity.
        View badge = tabs.tabLayout.getTabAt(3).customView.findViewById(R.id.badgeCotainer);
        assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE));
    }

    /** An availability check the server refuses gives the register button back. */
    @Test
    public void refusedAvailabilityCheckEndsTheSignupProgress() {
        LoginActivity activity = start();
        activity.showSignupFragment();
        // The form is put into its in-progress state first, so the assertion shows that the
        // refusal is what brings the register button back.
        activity.setSignupProgress(true);
        // The listener is given a reply with success 0 directly, with no network call.
        new EmailValidationListener(activity, "a@example.org", "secret123", "someone", "Test User").onResponse("{\"success\":0}");
        assertEquals(View.VISIBLE, activity.registerButton.getVisibility());
    }

    /**
     * Robolectric shadows apply only to instrumented classes, so com.facebook is listed in
     * instrumentedPackages for the Graph shadow to take effect.
     */
    @Test
    @Config(shadows = StandInFacebookLogin.Graph.class, instrumentedPackages = "com.facebook")
    public void facebookButtonSignsUpAtTheServer() throws Exception {
        LoginActivity activity = start();
        String name = "fb" + System.nanoTime() % 100000;
        activity.findViewById(R.id.fb_login_button).performClick();
        StandInFacebookLogin.signIn(activity, name);
        assertSignedUpAtTheServer(activity, name);
    }

    @Test
    public void googleButtonSignsUpAtTheServer() throws Exception {
        LoginActivity activity = start();
        String name = "gl" + System.nanoTime() % 100000;
        ((ViewGroup) activity.findViewById(R.id.google_sign_in_button)).getChildAt(0).performClick(); // the button inside
        // Completes the sign-in that the click started, as the user called name.
        StandInSignInHub.signIn(activity, name);
        assertSignedUpAtTheServer(activity, name);
    }

    /** The social sign-in made the account called name at the server, and the main screen opens signed in to it. */
    private static void assertSignedUpAtTheServer(LoginActivity activity, String name) throws Exception {
        // Login state is awaited first because the server sign-up finishes asynchronously. The
        // started intent is read only afterwards.
        waitFor(AppController::isUserLoggedIn);
        mainScreenIntent(activity);
        assertEquals(name, TestApp.usernameOf(AppController.userProfile.token));
        // The gallery key must equal the name the social sign-in used.
        assertEquals(name, AppController.instance.getGalleryKey());
    }

    @Test
    public void logoutEndsTheSessionAndLoginOpensTheMainScreenAgain() throws Exception {
        String email = signup(start(), "secret123");
        // Kept so that the token of the later log-in can be shown to be different.
        String token = AppController.userProfile.token;

        // what the settings' log-out entry does
        AppController.instance.logout();
        // The server log-out is called directly with the old token. Either callback sets the
        // reply, so the wait ends on success or on error, and the "success":1 check tells the two
        // apart.
        AtomicReference<String> reply = new AtomicReference<>();
        AuthApi.requestLogout(token, reply::set, error -> reply.set("error"));
        waitFor(() -> reply.get() != null);
        assertFalse(AppController.isUserLoggedIn());
        assertTrue(reply.get().contains("\"success\":1"));

        // A new activity, so the intent read at the end can only come from this log-in.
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
        // Confirms the sign-up reached the main screen before the account is logged out.
        mainScreenIntent(signupScreen);
        AppController.instance.logout();

        LoginActivity activity = start();
        activity.showLoginFragment();
        activity.loginEmail.setText(email);
        activity.loginPassword.setText("wrong-password");
        activity.submitLoginForm();
        // Waits only for a dialog to appear. The assertions after it check that no login happened,
        // requestInProgress was cleared and no screen was started.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertFalse(AppController.isUserLoggedIn());
        assertFalse(activity.requestInProgress);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // null means the failed log-in started no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownAccountAsksToSignUp() throws Exception {
        LoginActivity activity = start();
        activity.showLoginFragment();
        // nanoTime makes the address unknown to the server on every run.
        activity.loginEmail.setText("nobody" + System.nanoTime() + "@example.org");
        activity.loginPassword.setText("secret123");
        activity.submitLoginForm();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertFalse(AppController.isUserLoggedIn());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After this reply the activity's authMethod type is expected to be 1.
        assertEquals(1, activity.authMethod.type);
    }
}
