/*
 * Shows a screen titled with one segment of the intent's data URI, with an up button in the action
 * bar and a list view bound to a string list through a simple adapter. Pressing home navigates up
 * through UpNavigation, and any other menu item goes to the default handling.
 */
package com.beltevik.lansator.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.beltevik.lansator.R;
import com.beltevik.lansator.views.widgets.AListView;

import java.util.ArrayList;

import unnamed.UpNavigation;

/**
 * Activity titled with the hash tag taken from the intent's data URI.
 */

public class HashTagActivity extends Activity {

    /**
     * Backing list handed to the adapter in onCreate.
     */
    private ArrayList<String> hashTags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903148);
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        hashTags = new ArrayList<String>();
        AListView alv = (AListView) findViewById(R.id.listview);

        Uri data = getIntent().getData();
        String[] segments = data.toString().split("/");
        setTitle(segments[3]);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, hashTags);
        alv.setAdapter(arrayAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so a home press is reported as consumed.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                UpNavigation.navigateUp(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
