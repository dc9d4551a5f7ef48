/*
 * Declares Retrofit GET calls that all hit the same activity endpoint and differ only in which
 * query parameters they send. Each call returns the raw response body for the caller to parse.
 */
package com.beltevik.lansator.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Interface containing of an Activity service on a REST API
 *
 */
public interface ActivityRetrofitService {

    /**
     * self is sent as an int alongside paging by length and offset.
     */
    @GET("api/1.4/user/activity/")
    Call<ResponseBody> fetchPersonalActivity(@Query("self") int self,
                                  @Query("length") int length,
                                  @Query("offset") int offset);

	/**
	 * This overload leaves out the type parameter entirely, unlike the three-argument
	 * fetchActivity below.
	 */
	@GET("api/1.4/user/activity/")
	Call<ResponseBody> fetchActivity(@Query("length") int length,
						  @Query("offset") int offset);

    @GET("api/1.4/user/activity/")
    Call<ResponseBody> fetchActivity(@Query("type") int type,
                          @Query("length") int length,
                          @Query("offset") int offset);

    @GET("api/1.4/user/activity/")
    Call<ResponseBody> fetchActivityBefore(@Query("type") int type,
                                @Query("length") int length,
                                @Query("offset") int offset,
                                @Query("before") int before);

    /**
     * The Java parameter is named before, but its value is sent as the after query value.
     */
    @GET("api/1.4/user/activity/")
    Call<ResponseBody> fetchActivityAfter(@Query("type") int type,
                                   @Query("length") int length,
                                   @Query("offset") int offset,
                                   @Query("after") int before);
}
