/*
 * Extends the Twitter SDK API client for a given session and declares an extra Retrofit interface
 * for the friends ids endpoint, paged by an int cursor.
 */
package com.beltevik.lansator.network;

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

    public interface CustomService {
        /**
         * Leading slash makes this path absolute from the client's base host.
         */
        @GET("/1.1/friends/ids.json")
        Call<ResponseBody> list(@Query("user_id") long userId, @Query("cursor") int cursor);
    }
}
