/*
 * Adds one raw follower-ids endpoint to the Twitter Kit API client for a given session. The caller
 * gets a Retrofit call back and parses the body itself.
 */
package com.beltevik.lansator.service;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CustomTwitterApiClient extends TwitterApiClient {

    public CustomTwitterApiClient(TwitterSession session) {
        super(session);
    }

    /**
     * Provide a CustomService with defined endpoints
     */
    public CustomService getCustomService() {
        // The Twitter Kit client builds the service on this client's session, so each request is
        // signed for that session's user.
        return getService(CustomService.class);
    }

    /**
     * The result is a raw ResponseBody, not a typed model, so whoever runs list() must read and
     * parse the JSON.
     */
    public interface CustomService {
        @GET("/1.1/followers/ids.json")
        Call<ResponseBody> list(@Query("user_id") long userId, @Query("cursor") int cursor);
    }

}
