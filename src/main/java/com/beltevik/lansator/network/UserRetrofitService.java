/*
 * Declares Retrofit GET calls for a user's profile details, their followers or following list, and
 * user search, each returning the raw response body.
 */
package com.beltevik.lansator.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UserRetrofitService {

    @GET("api/1.4/user/profile")
    Call<ResponseBody> fetchDetails(@Query("user") String id);

    /**
     * followers and following are sent as strings, and a null offset is left out of the URL.
     */
    @GET("api/1.4/user/subscription")
    Call<ResponseBody> fetchFollowers(@Query("user") String id,
                           @Query("length") int length,
                           @Query("offset") Integer offset,
                           @Query("followers") String followers,
                           @Query("following") String following);

    @GET("api/1.5/user/search")
    Call<ResponseBody> search(@Query("offset") int offset, @Query("query") String query);
}
