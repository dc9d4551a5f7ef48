/*
 * Retrofit interface for user GET calls that return raw response bodies, with paths resolved
 * against the Retrofit base URL. The search path is under 1.5 and the others under 1.4. A null
 * offset in getUserSubscriptions is left out of the query.
 */
package app.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UserApi {

    /**
     * v 1.4
     */
    @GET("api/1.4/user/profile")
    Call<ResponseBody> getUserProfile(
            @Query("user") String uid);

    @GET("api/1.5/user/search")
    Call<ResponseBody> searchUsers(
            @Query("offset") int offset,
            @Query("query") String query);

    @GET("api/1.4/user/subscription")
    Call<ResponseBody> getUserSubscriptions(
            @Query("user") String uid,
            @Query("length") int length,
            @Query("offset") Integer offset,
            @Query("followers") String profileFollowers,
            @Query("following") String profileFollowing);

}
