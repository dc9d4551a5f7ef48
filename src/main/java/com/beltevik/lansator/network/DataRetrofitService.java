/*
 * Declares Retrofit GET calls for feeds, search queries, profile galleries, like lists, user and
 * category feeds, similar items and nearby items, each returning the raw body. Boxed Integer and
 * Long parameters may be passed as null, and Retrofit then leaves that query parameter out of the
 * URL. Primitive int parameters are always sent.
 */
package com.beltevik.lansator.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DataRetrofitService {

    /**
     * before is a Long, so it can carry a full long value or be omitted with null, as can nofeat
     * and rep.
     */
    @GET("api/1.4/data/")
    Call<ResponseBody> fetchFeed(@Query("length") Integer length,
                      @Query("offset") Integer offset,
                      @Query("before") Long before,
                      @Query("nofeat") Integer nofeat,
                      @Query("rep") Integer rep);

    /**
     * Same parameters as fetchFeed with an added query string, which Retrofit URL-encodes.
     */
    @GET("api/1.4/data/")
    Call<ResponseBody> fetchFeedByQuery(@Query("query") String query,
                      @Query("length") Integer length,
                      @Query("offset") Integer offset,
                      @Query("before") Long before,
                      @Query("nofeat") Integer nofeat,
                      @Query("rep") Integer rep);

    /**
     * The Java name subscribed is sent as lscreen and is omitted when null.
     */
    @GET("api/1.4/data/profile")
    Call<ResponseBody> fetchGalleries(@Query("user") String userId,
                           @Query("length") int length,
                           @Query("lscreen") Integer subscribed);

    /**
     * These use version 1.5 paths, and the id is substituted into the path, where Retrofit encodes
     * it as a path segment.
     */
    @GET("api/1.5/data/like/users/{lansatorId}")
    Call<ResponseBody> fetchUsersWhoLiked(@Path("lansatorId") String lansatorId,
                                   @Query("length") int length,
                                   @Query("offset") int offset);
    @GET("api/1.5/data/refyuse/users/{lansatorId}")
    Call<ResponseBody> fetchUsersWhoRefyused(@Path("lansatorId") String lansatorId,
                              @Query("length") int length,
                              @Query("offset") int offset);

    /**
     * Takes the same optional set as fetchFeed plus echo.
     */
    @GET("api/1.4/data/user/{userId}")
    Call<ResponseBody> fetchUserFeed(@Path("userId") String userId,
                          @Query("length") Integer length,
                          @Query("offset") Integer offset,
                          @Query("before") Long before,
                          @Query("nofeat") Integer nofeat,
                          @Query("rep") Integer rep,
                          @Query("echo") Integer echo);

    @GET("api/1.4/data/category/{categoryId}")
    Call<ResponseBody> fetchCategory(@Path("categoryId") String category,
                          @Query("length") int length,
                          @Query("offset") Integer offset,
                          @Query("before") Long before,
                          @Query("nofeat") Integer nofeat,
                          @Query("rep") Integer rep);

    /**
     * Sits under the search path rather than data.
     */
    @GET("api/1.4/search/similar/{lansatorId}")
    Call<ResponseBody> fetchSimilar(@Path("lansatorId") String lansatorId,
                             @Query("length") int length,
                             @Query("offset") Integer offset);
    /**
     * lat and lng are sent exactly as the given strings; radius is an int and so is always
     * present.
     */
    @GET("api/1.4/data/geoloc")
    Call<ResponseBody> fetchNearby(@Query("lat") String lat,
                        @Query("lng") String lng,
                        @Query("r") int radius,
                        @Query("length") Integer length,
                        @Query("offset") Integer offset,
                        @Query("nofeat") Integer nofeat,
                        @Query("rep") Integer rep);

}
