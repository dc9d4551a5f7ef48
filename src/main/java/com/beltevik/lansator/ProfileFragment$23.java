/*
 * Opens a conversation screen from the server's reply to a start-conversation request. The raw
 * reply is logged and parsed as JSON. When success is positive, the returned id is passed to a new
 * MessagingFragment.
 */
package com.beltevik.lansator;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.beltevik.lansator.messaging.MessagingFragment;
import com.beltevik.lansator.util.ComponentUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * start Conversation
 */
class ProfileFragment$23 implements Response.Listener<String> {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$23(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onResponse(String response) {
        Log.d(ProfileFragment.TAG, "startConversation " + response);
        // Replies that arrive after the fragment has left its activity are dropped, since
        // getActivity() would then be null.
        if (response != null && this.this$0.isAdded()) {
            try {
                JSONObject result = new JSONObject(response);
                // For example, {"success":1,"id":"42"} opens messaging for 42. A success of 0 or
                // less does nothing, and a missing key throws a JSONException, which is logged.
                if (result.getInt("success") > 0) {
                    String id = result.getString("id");
                    if (id != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id", id);
                        // The bundle carries the id and receiveNotification set to true. The
                        // fragment is shown under the tag messaging.
                        bundle.putBoolean("receiveNotification", true);
                        Fragment mFragment = new MessagingFragment();
                        mFragment.setArguments(bundle);
                        ComponentUtils.transactionToFragment(mFragment, this.this$0.getActivity(), "messaging");
                    }
                }
            } catch (JSONException error) {
                DLog.printErrorWithStackTrace(error);
            }
        }
    }
}
