package com.beltevik.lansator.util.social;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.toolbox.RequestFuture;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.friends.AsyncFeedUserResult;
import com.beltevik.lansator.service.CustomTwitterApiClient;
import com.beltevik.lansator.service.UserSocialService;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Static helpers that fetch friend lists and suggested users. The fetch methods block the calling
 * thread on network calls, so they must run off the main thread.
 */
public class SocialUtil {

  /**
   * The Facebook permission that isAllowedToGetFriends checks for. Pass it to
   * requestAdditionalPermissions to obtain it.
   */
  public static final String PERMISSION_FRIENDS = "user_friends";


  /**
   * Synchronously get the Facebook friends of the current user that also use Lansator.
   *
   * @param accessToken The user's access token from Facebook to get the friends with.
   * @return An object that may hold the result and/or exception.
   */
  public static AsyncFeedUserResult getFriendsSynchronous(AccessToken accessToken) {
    AsyncFeedUserResult result = new AsyncFeedUserResult();

    Bundle params = new Bundle();
    GraphRequest graphRequest = new GraphRequest(accessToken, "/me/friends", params, HttpMethod.GET);
    GraphResponse response = graphRequest.executeAndWait();

    // Extract the ids of the friends that were returned by the request.
    List<String> friendIds = new ArrayList<>();
    // With no response or no JSON body, friendIds stays empty and the find-friends request is
    // still sent with an empty list.
    if (response != null && response.getJSONObject() != null) {
      try {
        // Only the ids in this single response are read; no further pages are requested.
        for (int i = 0; i < response.getJSONObject().getJSONArray("data").length(); ++i) {
          friendIds.add(((JSONObject) response.getJSONObject().getJSONArray("data").get(i)).getString("id"));
        }
      } catch (JSONException e) {
        // A parse error returns before the server request, so a partial id list is never sent.
        result.exception = e;
        return result;
      }
    }

    // Construct Volley request to get Lansator user info of these friends.
    RequestFuture<String> future = RequestFuture.a();
    UserSocialService.buildFindFriendsRequestFb(friendIds, future);

    // Handle the result from the volley request.
    try {
      // Blocks until Volley delivers; request failures arrive as ExecutionException.
      String responseText = future.get();
      try {
        List<FeedUserItem> feedUserItemList = new ArrayList<>();
        JSONArray array = new JSONObject(responseText).getJSONArray("entries");
        for (int i = 0; i < array.length(); i++) {
          feedUserItemList.add(new FeedUserItem((JSONObject) array.get(i)));
        }
        // The list is set only when every entry parses; otherwise only the exception is set.
        result.feedUserItemList = feedUserItemList;
      } catch (JSONException e) {
        result.exception = e;
      }
    } catch (InterruptedException | ExecutionException e) {
      result.exception = e;
    }

    return result;
  }




  /**
   * Synchronously returns the Lansator users among the current user's Twitter friends.
   *
   * @param session takes a valid twitter session.
   * @return An object that may hold the result and/or exception.
   */
  public static AsyncFeedUserResult getFriendsSynchronous(TwitterSession session) {
    AsyncFeedUserResult result = new AsyncFeedUserResult();

    // Initialize the CustomTwitterApiClient and retrieve the friend ids page by page.
    CustomTwitterApiClient client = new CustomTwitterApiClient(session);
    // Twitter cursoring: -1 asks for the first page, and a next_cursor of 0 means no pages remain.
    int cursor = -1;
    List<String> friendsIds = new ArrayList<>();

    try {
      do {
        // Get a list of friend ids.
        Response<ResponseBody> response = client.getCustomService().list(session.c(), cursor).execute();

        StringBuilder stringBuilder = new StringBuilder();
        if (response.body() != null) {
          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.body().byteStream()));

          try {

            // Read errors are only logged. The partial text is still parsed, and if that fails,
            // paging stops.
            String line = bufferedReader.readLine();
            while (line != null) {
              stringBuilder.append(line);
              line = bufferedReader.readLine();
            }
          } catch (IOException e) {
            DLog.printErrorWithStackTrace(e);
          } finally {
            response.body().close();
          }
          String json = stringBuilder.toString();

          try {
            JSONObject jsonData = new JSONObject(json);

            // The cursor is read before the ids. If "ids" is missing, the break still ends paging.
            cursor = jsonData.getInt("next_cursor");
            JSONArray jsonIds = jsonData.getJSONArray("ids");

            for (int i = 0; i < jsonIds.length(); i++) {
              friendsIds.add(jsonIds.get(i).toString());
            }
          } catch (JSONException e) {
            DLog.printErrorWithStackTrace(e);
            // The cursor can't advance anymore, so stop paging.
            break;
          }
        } else {
          // Without a body there is no next cursor, so stop paging.
          break;
        }

      } while (cursor != 0);
    } catch (IOException e) {
      // A network failure stops paging, but the ids gathered so far are still sent. If that
      // request then succeeds, the result holds both a list and this exception.
      result.exception = e;
    }

    // Construct Volley request to get Lansator user info of these friends.
    RequestFuture<String> future = RequestFuture.a();
    UserSocialService.buildFindFriendsRequestTw(friendsIds, future);

    // Handle the result from the Volley request.
    try {
      String responseText = future.get();
      try {
        List<FeedUserItem> feedUserItemList = new ArrayList<>();
        JSONArray array = new JSONObject(responseText).getJSONArray("entries");
        for (int i = 0; i < array.length(); i++) {
          feedUserItemList.add(new FeedUserItem((JSONObject) array.get(i)));
        }
        result.feedUserItemList = feedUserItemList;
      } catch (JSONException e) {
        result.exception = e;
      }
    } catch (InterruptedException | ExecutionException e) {
      result.exception = e;
    }

    return result;
  }

  /**
   * Synchronously get suggested users.
   *
   * @return An object that may hold the suggested users and/or exception.
   */
  public static AsyncFeedUserResult getSuggestedSynchronous() {
    AsyncFeedUserResult result = new AsyncFeedUserResult();

    // Construct Volley request to get the suggested Lansator users.
    RequestFuture<String> future = RequestFuture.a();
    UserSocialService.buildFindSuggestedFriendsRequest(future);

    // Handle the result from the Volley request.
    try {
      String responseText = future.get();
      try {
        List<FeedUserItem> feedUserItemList = new ArrayList<>();
        JSONArray array = new JSONObject(responseText).getJSONArray("entries");
        for (int i = 0; i < array.length(); i++) {
          feedUserItemList.add(new FeedUserItem((JSONObject) array.get(i)));
        }
        result.feedUserItemList = feedUserItemList;
      } catch (JSONException e) {
        result.exception = e;
      }
    } catch (InterruptedException | ExecutionException e) {
      result.exception = e;
    }

    return result;
  }

  /**
   * Requests additional Facebook read permissions by logging in again.
   *
   * @param activity    The activity the request is being made from.
   * @param permissions The permissions required.
   */
  public static void requestAdditionalPermissions(Activity activity, Collection<String> permissions) {
    // Starts a new login. The outcome arrives through the activity's login callback, not through
    // this method.
    LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
  }

  /**
   * Determines if the Facebook user is allowed to get his friends.
   *
   * @param accessToken The current user's Facebook access token.
   * @return True if the user is allowed to get their friend list, false otherwise.
   */
  public static boolean isAllowedToGetFriends(AccessToken accessToken) {
    // A null token or a null permission set counts as not allowed.
    return accessToken != null && accessToken.getPermissions() != null &&
        accessToken.getPermissions().contains(PERMISSION_FRIENDS);
  }

  /**
   * Determines if the user's Twitter session can be used to get friends.
   *
   * @param session The session to get the token and secret for the current user.
   * @return False if the session is invalid.
   */
  public static boolean isAllowedToGetFriends(TwitterSession session) {
    // A null session, or a null a() on it, counts as not allowed.
    return session != null && session.a() != null && !session.a().a();
  }
}
