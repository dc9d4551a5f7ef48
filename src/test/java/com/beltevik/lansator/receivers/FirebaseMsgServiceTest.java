/*
 * Delivers Firebase MESSAGING_EVENT intents straight to FirebaseMsgService and reads what it posts
 * to NotificationManager. A push with a title produces one notification, and the tap intent
 * follows SplashScreen on to TabActivity on its ACTIVITY tab. A push without a title produces
 * none. The server is started once for the class.
 */
package com.beltevik.lansator.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.model2.UserProfile;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.SplashScreen;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FirebaseMsgServiceTest {

  @BeforeClass
  public static void server() throws Exception {
    TestServer.start();
  }

  @Test
  public void pushPostsNotificationWhoseTapOpensTheActivityTab() {
    // A profile with a token and username is set before the push arrives.
    UserProfile profile = new UserProfile();
    profile.token = "token";
    profile.username = "someone";
    AppController.instance.setUserProfile(profile);
    // The extras stand for the push's data payload; startCommand hands the intent to the service
    // as a delivery.
    Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
    push.putExtra("title", "anna liked your lansator");
    push.putExtra("message", "tap to see");
    push.putExtra("google.sent_time", "1");
    Robolectric.buildService(FirebaseMsgService.class, push).create().startCommand(0, 1);

    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(manager).getAllNotifications().size());
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    // The saved intent is the one wrapped in the notification's PendingIntent, i.e. what a tap
    // launches.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
    // The "notification" extra keeps the message but not the google.sent_time key.
    String payload = tap.getStringExtra("notification");
    assertTrue(payload.contains("tap to see"));
    assertTrue(!payload.contains("google.sent_time"));

    // Follows the tap: SplashScreen forwards to TabActivity, which must open on Tab.ACTIVITY.
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, tap).setup().get();
    Intent tabs = shadowOf(splash).getNextStartedActivity();
    assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
    assertEquals(TabActivity.Tab.ACTIVITY, Robolectric.buildActivity(TabActivity.class, tabs).setup().get().currentTab);
  }

  @Test
  public void pushWithoutTitleShowsNothing() {
    Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
    push.putExtra("message", "no title");
    Robolectric.buildService(FirebaseMsgService.class, push).create().startCommand(0, 1);

    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // No title means no notification at all, even though a message is present.
    assertEquals(0, shadowOf(manager).getAllNotifications().size());
  }
}
