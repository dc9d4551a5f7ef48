/*
 * Retrofit declarations for feed, search, profile and per-item user-list endpoints; each returns
 * the raw body. Parameters typed as Integer or Long can be passed as null, and Retrofit then
 * leaves them out of the query. Primitive int parameters are always sent. Each relative path,
 * whether 1.4 or 1.5, resolves against ApiClient's base URL.
 */
package app.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DataApi
{
    @GET("api/1.4/data/")
    public Call<ResponseBody> getFeed(
            @Query("length") Integer length,
            @Query("offset") Integer offset,
            @Query("before") Long before,
            @Query("nofeat") Integer nofeat,
            @Query("rep") Integer rep
    );

    /**
     * Retrofit URL-encodes the lansatorId value and substitutes it into the path.
     */
    @GET("api/1.5/data/refyuse/users/{lansatorId}")
    public Call<ResponseBody> getRefyuseUsers(
            @Path("lansatorId") String lansatorId,
            @Query("length") int length,
            @Query("offset") int offset
    );

    @GET("api/1.4/search/similar/{lansatorId}")
    public Call<ResponseBody> getSimilarFyuses(
            @Path("lansatorId") String lansatorId,
            @Query("length") int length,
            @Query("offset") Integer offset
    );

    @GET("api/1.4/data/category/{categoryId}")
    public Call<ResponseBody> getCategoryFeed(
            @Path("categoryId") String categoryId,
            @Query("length") int length,
            @Query("offset") Integer offset,
            @Query("before") Long beforeLansatorId,
            @Query("nofeat") Integer nofeat,
            @Query("rep") Integer rep
    );

    /**
     * Uses the same path as getFeed; only the query parameter marks the request as a search.
     */
    @GET("api/1.4/data/")
    public Call<ResponseBody> searchFeed(
            @Query("query") String query,
            @Query("length") Integer length,
            @Query("offset") Integer offset,
            @Query("before") Long before,
            @Query("nofeat") Integer nofeat,
            @Query("rep") Integer rep
    );

    @GET("api/1.4/data/user/{userId}")
    public Call<ResponseBody> getUserFeed(
            @Path("userId") String userId,
            @Query("length") Integer length,
            @Query("offset") Integer offset,
            @Query("before") Long before,
            @Query("nofeat") Integer nofeat,
            @Query("rep") Integer rep,
            @Query("echo") Integer echo
    );

    /**
     * lat and lng are strings, so the caller decides their formatting, while the radius is always
     * sent.
     */
    @GET("api/1.4/data/geoloc")
    public Call<ResponseBody> getGeoFeed(
            @Query("lat") String lat,
            @Query("lng") String lng,
            @Query("r") int radius,
            @Query("length") Integer length,
            @Query("offset") Integer offset,
            @Query("nofeat") Integer nofeat,
            @Query("rep") Integer rep
    );

    @GET("api/1.5/data/like/users/{lansatorId}")
    public Call<ResponseBody> getLikeUsers(
            @Path("lansatorId") String lansatorId,
            @Query("length") int length,
            @Query("offset") int offset
    );

    /**
     * lscreen is left out when null, but length is always included.
     */
    @GET("api/1.4/data/profile")
    public Call<ResponseBody> getUserProfile(
            @Query("user") String user,
            @Query("length") int length,
            @Query("lscreen") Integer lscreen
    );
}
