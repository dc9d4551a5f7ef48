/*
 * Shows a paged list of users fetched for the "id" argument from the URL given by getDataUrl.
 * onCreateView builds the list and its adapter, attaches the scroll listener and requests the
 * first page. Each response is parsed, appended to likeItems and advances likesOffset. Scroll
 * events ask for the next page while no request is running and the end has not been reached.
 * Subclasses change only getDataUrl and getFragmentTitle, and the title is applied in onResume.
 */
package com.beltevik.lansator;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.feed.ListView;
import com.beltevik.lansator.feed.OnDetectScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLikesFragment extends Fragment {

    private static final String DEBUG_TAG = "UserLikesFragment";
    private final boolean VERBOSE = false;
    private boolean isAfterAnimation = false;
    private boolean isPendingDisplay = false;
    /**
     * Stays empty when no arguments are set, and becomes null if the arguments lack the "id" key,
     * because Bundle.getString returns null then.
     */
    private String id = "";
    private View view = null;
    ArrayList<FeedUserItem> likeItems;
    /**
     * Set for the duration of a request so that repeated scroll callbacks start no second request.
     */
    boolean isLoadingLikes = false;
    /**
     * Once true, no further page is requested for the life of this view.
     */
    boolean reachedBottomLikes = false;
    /**
     * Counts the entries received so far, including entries later skipped while parsing, and is
     * sent as the next request's offset.
     */
    int likesOffset = 0;
    /**
     * Page size sent as the request limit.
     */
    private final int likesLimit = 16;
    private ListView likesListView;
    private FollowersListAdapter likesListAdapter;
    private LatoTextView userLikesTV;

    public UserLikesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args!=null) {
            id = args.getString("id");
        }
        view = inflater.inflate(R.layout.fragment_user_likes, container, false);

        View back = view.findViewById(R.id.fullscreen_done_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment off the back stack at once.
                getFragmentManager().popBackStackImmediate();
            }
        });

        likesListView = (ListView) view.findViewById(R.id.likesList);
        likeItems = new ArrayList<FeedUserItem>();
        // The adapter shares likeItems, so items appended in parsing appear after
        // notifyDataSetChanged.
        likesListAdapter = new FollowersListAdapter(getActivity(), likeItems);
        likesListView.setAdapter(likesListAdapter);
        userLikesTV = (LatoTextView) view.findViewById(R.id.user_likes_tv);

        setListListener();
        fetchLikes();

        return view;
    }

    final void fetchLikes() {
        // Set before the request goes out, because the scroll callbacks read it to avoid duplicate
        // fetches.
        isLoadingLikes = true;
        AppController.getInstance().getDataService()
                .fetchLikesOrEchos(getDataUrl(), id, likesLimit, likesOffset, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        // Cleared on both success and error; an error leaves the offset unchanged,
                        // so the next scroll retries the same page.
                        isLoadingLikes = false;
                        if (result != null) {
                            if (likesOffset == 0) {
                            }
                            parseJsonLikes(result);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isLoadingLikes = false;
                    }
                });
    }

    final void parseJsonLikes(JSONObject response) {
        try {
            // A missing or non-integer "success" field lands in the outer catch, and the response
            // is ignored.
            int success = response.getInt("success");
            if (success > 0) {
                JSONArray array = null;
                try {
                    // When "entries" is absent, the whole response is treated as a single entry
                    // and paging stops after it.
                    array = response.getJSONArray("entries");
                } catch (JSONException e) {
                    array = new JSONArray();
                    array.put(response);
                    reachedBottomLikes = true;
                }
                if (array.length() > 0) {
                    // The offset grows by the full page length before parsing, so malformed
                    // entries still count: from offset 16, a page of 16 with 2 bad entries gives
                    // offset 32 and 14 new rows.
                    if (array.length() > 0) likesOffset += array.length();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                        JSONObject obj = (JSONObject) array.get(i);
                        FeedUserItem item = new FeedUserItem();

                        // A missing required field skips only this entry, and the rest of the
                        // page is still added.
                        item.setUserName(obj.getString("e"));
                        item.setThumb(obj.getString("g"));
                        item.setDisplayName(obj.getString("f"));
                        item.setDescription(obj.getString("o"));
                        // Any positive value marks the user verified.
                        boolean verified = obj.getInt("h") > 0;
                        item.setVerified(verified);

                        // These two flags are optional, and a missing one leaves the item's
                        // default value in place.
                        try {
                            boolean youFollowing = obj.getInt("j") > 0;
                            item.setYouFollowing(youFollowing);
                        } catch (JSONException e) {
                        }
                        try {
                            boolean folowingYou = obj.getInt("k") > 0;
                            item.setFollowingYou(folowingYou);
                        } catch (JSONException e)  { /* no-op */
                        }

                        likeItems.add(item);
                        } catch (JSONException e) {
                        }
                    }
                    // One notification per page rather than per item.
                    likesListAdapter.notifyDataSetChanged();

                } else {
                    // An empty page marks the end of the list.
                    reachedBottomLikes = true;
                }
            }
        } catch (JSONException e) {
        }
    }

    private void setListListener() {
        likesListView.setOnDetectScrollListener(new OnDetectScrollListener() {
            @Override
            public void onUpScrolling() {
            }

            @Override
            public void onTouching() {
            }

            @Override
            public void onTop() {
            }

            @Override
            public void onScrollStopped() {
            }

            @Override
            public void onScrollSlow() {
            }

            @Override
            public void onScrolling(int visibleItemsCount, int pastVisibleItems, int totalItemCount) {
            }

            @Override
            public void onOverScrolledTop() {
            }

            @Override
            public void onOverScrolled(int totalDy) {
            }

            @Override
            public void onFlingFromPosition(int pos) {
                // Fetches when the fling target is within 24 rows of the end: with 32 items,
                // position 10 triggers (32 <= 34) but position 5 does not (32 <= 29 is false).
                if (!isLoadingLikes && !reachedBottomLikes && likeItems.size() <= pos + 24)
                    fetchLikes();
            }

            @Override
            public void onFling() {
            }

            @Override
            public void onDownScrolling() {
            }

            @Override
            public void onBottom() {
                // onBottom and onAlmostBottom may both fire, but isLoadingLikes lets only the
                // first start a request.
                if (!isLoadingLikes && !reachedBottomLikes)
                    fetchLikes();
            }

            @Override
            public void onAlmostBottom() {
                if (!isLoadingLikes && !reachedBottomLikes)
                    fetchLikes();
            }

        });
    }

    /**
     * The default endpoint; subclasses override this and getFragmentTitle to list other users.
     */
    protected String getDataUrl() {
        return "https://www.photoapp.example/api/1.4/data/like/users/";
    }

    protected String getFragmentTitle() {
        return getResources().getString(R.string.likes).toUpperCase();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume, not once at creation.
        userLikesTV.setText(getFragmentTitle());
    }

}
