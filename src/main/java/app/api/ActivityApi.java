/*
 * Retrofit interface for the user activity endpoint. All three methods call the same path and
 * differ only in their query parameters. Each returns the raw response body, and the caller parses
 * it.
 */
package app.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ActivityApi
{
    @GET("api/1.4/user/activity/")
    public Call<ResponseBody> getActivity(
            @Query("length") int length,
            @Query("offset") int offset
    );

    /**
     * Sends the self flag together with the usual length and offset paging values.
     */
    @GET("api/1.4/user/activity/")
    public Call<ResponseBody> getSelfActivity(
            @Query("self") int self,
            @Query("length") int length,
            @Query("offset") int offset
    );

    @GET("api/1.4/user/activity/")
    public Call<ResponseBody> getActivityByType(
            @Query("type") int type,
            @Query("length") int length,
            @Query("offset") int offset
    );
}
