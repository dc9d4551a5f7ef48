package com.beltevik.lansator;

import android.content.Intent;
import android.os.Bundle;

import app.callbacks.BaseActivity;
import app.config.StartupTask;
import app.di.AppComponent;
import app.feed2.MigrationTask;
import app.util.PreferencesManager;

import com.beltevik.lansator.activities.LoginActivity;
import com.beltevik.lansator.activities.TabActivity;

/**
 * The launcher: initializes the app, runs the start-up task off the UI thread, moves captures of
 * the old storage, counts the start, and routes to the
 * tabs when a user is logged in, else to the login screen, handing on a push payload.
 */
public class SplashScreen extends BaseActivity {

    public PreferencesManager controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.instance.initialize();
        controller = ((AppComponent) AppController.instance.getAppComponent()).preferencesProvider.get();
        new Thread(new StartupTask(this)).start();
        new MigrationTask().execute();
        controller.setApplicationStartUps(controller.getApplicationStartUps() + 1);

        Intent intent = new Intent(this, AppController.isUserLoggedIn() ? TabActivity.class : LoginActivity.class);
        String notification = getIntent().getStringExtra("notification");
        if (notification != null) {
            intent.putExtra("notification", notification);
        }
        startActivity(intent);
        finish();
    }
}
