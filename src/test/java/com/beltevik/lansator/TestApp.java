package com.beltevik.lansator;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.AppComponent;
import app.di.Navigator;
import app.model2.UserProfile;
import app.settings.PreferencesFragment;
import app.ui.feed.BaseFeedFragment;
import app.ui.items.FeedItem;

import com.beltevik.lansator.activities.LoginActivity;
import com.beltevik.lansator.activities.TabActivity;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The steps the app's tests share: waiting on the main looper, a signed-in user, the main screen (TabActivity). */
public final class TestApp {

    /** Runs the main looper until done holds or 10 s pass; returns whether it holds. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        return waitFor(10000, done);
    }

    public static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** Signs a new user (prefix and a unique tail) up at the stand-in server as the app's user; returns its name. */
    public static String signIn(String prefix) throws Exception {
        TestServer.start();
        String name = prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
        AppController.userProfile.token = TestServer.signIn(name);
        AppController.userProfile.tokenId = name;
        AppController.userProfile.username = name;
        return name;
    }

    /** Signs up a new account through LoginActivity's signup form; returns its email. */
    public static String signup(LoginActivity activity, String password) throws InterruptedException {
        String name = "u" + Long.toString(System.nanoTime() % 1000000000L, 36);
        activity.showSignupFragment();
        activity.fullNameField.setText("Test User");
        activity.signupUsername.setText(name);
        activity.signupEmail.setText(name + "@example.org");
        activity.signupPassword.setText(password);
        activity.submitSignupForm();
        waitFor(AppController::isUserLoggedIn);
        return name + "@example.org";
    }

    /** A finger's tap at the middle of the view, given through its window, from t to t + 50 ms. */
    public static void tap(View view, long t) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        SystemClock.setCurrentTimeMillis(t + 50);
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static TabActivity openTabs() {
        return Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    /** The settings screen, as the own profile's settings button opens it. */
    public static PreferencesFragment openSettings(TabActivity tabs) throws InterruptedException {
        tabs.navigator.selectTab(4);
        waitFor(() -> tabs.rightButton.isShown());
        tabs.rightButton.performClick();
        waitFor(() -> tabs.navigator.currentFragment() instanceof PreferencesFragment);
        return (PreferencesFragment) tabs.navigator.currentFragment();
    }

    /** As LoginActivity.onProfile leaves it: the profile of this token stored, then the main screen. */
    public static TabActivity openAs(String token) throws Exception {
        UserProfile profile = new UserProfile();
        profile.token = token;
        profile.username = usernameOf(token);
        profile.tokenId = profile.username;
        AppController.instance.setUserProfile(profile);
        return openTabs();
    }

    public static String usernameOf(String token) throws Exception {
        return new JSONObject(TestServer.get(TestServer.API + "user/profile?access_token=" + token)).getString("e");
    }

    public static Navigator navigator() {
        return ((AppComponent) AppController.componentHolder.getComponent()).navigatorProvider.get();
    }

    /** The row the navigator's current feed shows for this item, or null. */
    public static FeedItem.ViewHolder row(Navigator navigator, String id) {
        if (!(navigator.currentFragment() instanceof BaseFeedFragment)) {
            return null;
        }
        RecyclerView list = ((BaseFeedFragment) navigator.currentFragment()).recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof FeedItem.ViewHolder && ((FeedItem.ViewHolder) holder).item != null
                    && id.equals(((FeedItem.ViewHolder) holder).item.lansatorId)) {
                return (FeedItem.ViewHolder) holder;
            }
        }
        return null;
    }
}
