/*
 * Screen that takes its title from a piece of the launching intent's data URI and shows a list
 * backed by a list of strings that starts empty; the action bar's home button navigates up to the
 * parent activity.
 */
package com.beltevik.lansator.feed;

import android.app.Activity;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.beltevik.lansator.R;

import java.util.ArrayList;

public class HashTagActivity extends Activity {

    private ArrayList<String> messagesWithTag;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hashtag_layout);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);


        messagesWithTag = new ArrayList<String>();

        AListView list = (AListView) findViewById(R.id.messages_with_tag);

        String[] hashtagParts = getIntent().getData().toString().split("/");

        setTitle(hashtagParts[3]);

        // The adapter is backed by messagesWithTag, so the list shows only what that list holds.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messagesWithTag));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch (item.getItemId()){
            case android.R.id.home:
                // Navigates up to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
