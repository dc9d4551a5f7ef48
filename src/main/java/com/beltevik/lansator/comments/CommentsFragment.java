/*
 * Shows the comments of one lansator in a dialog and lets the user post a new one with @-mentions.
 * onCreateView reads the id and comment count from the arguments, wires up the list and the input,
 * and calls getComments. getComments pages through the data service 16 entries at a time, and
 * parseJson adds each page and asks for the next one whenever a page comes back full. A
 * TextWatcher on the input drives mentions: '@' starts searchForString, further characters extend
 * or shorten mentioningString, and a text that ends in a "]]" token goes to addNewMention.
 * setTextColors rewrites mention tokens to '@' plus a display name and colors them. postComment
 * turns those names back into tokens through the two parallel mention lists before sending.
 */
package com.beltevik.lansator.comments;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorDescriptor;
import com.beltevik.lansator.R;
import com.beltevik.lansator.events.EventHashTagClicked;
import com.beltevik.lansator.events.EventProfileIconClicked;
import com.beltevik.lansator.feed.CommentItem;
import com.beltevik.lansator.feed.FeedFullScreenActivity;
import com.beltevik.lansator.feed.FeedItem;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.MyClickableSpan;
import com.beltevik.lansator.util.ComponentUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog state lives in fields shared by the text watcher, the network callbacks and the delayed
 * recolor, so each of them reads what the others left behind.
 */
@SuppressWarnings("ResourceType")
public class CommentsFragment extends AppCompatDialogFragment
{
    static final String TAG = CommentsFragment.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * Page size sent with each comments request; a page of exactly this many entries makes
     * parseJson ask for the next one.
     */
    static final int length = 16;
    /**
     * Delay in milliseconds before the input is recolored. Each qualifying keystroke cancels and
     * reposts the runnable, so recoloring waits for a 500 ms pause in typing.
     */
    private static final int pollTime = 500;
    /**
     * Loaded comments backing listAdapter; parseJson inserts each entry at index 0.
     */
    ArrayList<CommentItem> commentItems;
    /**
     * True between typing '@' and ending the mention with a space, a deletion past the '@', or a
     * chosen suggestion; mentioningString holds the text typed after the '@'.
     */
    boolean isMentioning = false;
    String mentioningString = "";
    int currentEditTextPosition = 0;
    AutoCompleteTextView postCommentContent;
    cArrayAdapter searchAdapter;
    private boolean canDisplayFeed = true;
    /**
     * Parallel lists: entry i of the display-name list is what the user sees after '@', and entry
     * i of the replace list is the full token sent in its place.
     */
    private List<String> mentionsDisplaynameList = new ArrayList<>();
    private List<String> mentionsReplaceList = new ArrayList<>();
    private View rootView;
    private int fullHeight = 0;
    private boolean fullHeightSaved = false;
    Handler handler = new Handler();
    /**
     * Debounced recolor posted by the text watcher.
     */
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Drops any further queued copies so one recolor runs, then moves the cursor to the
            // end when setTextColors replaced the text.
            handler.removeCallbacks(this);
            if (setTextColors(postCommentContent, false))
            {
                postCommentContent.setSelection(postCommentContent.getText().length());
            }
        }
    };
    /**
     * Input text as it was just before the latest edit, saved by beforeTextChanged for
     * addNewMention.
     */
    String beforeComment = "";
    /**
     * Number of comments loaded so far, sent as the paging offset; reset to 0 before reloading
     * after a successful post.
     */
    int offset = 0;
    /**
     * Set once a page comes back empty.
     */
    boolean reachedBottom = false;
    private boolean isLoading = false;
    private CommentsListView theListView;
    private CommentListAdapter listAdapter;
    private ProgressBar loadingView;
    /**
     * Lansator id from the arguments, used in every request and in the feed item lookup.
     */
    String id = "";
    private String username = "";
    // The actual number of comments.
    private int comments = 0;

    private View nocomments;
    private boolean isOwnLansator = false;

    // Add new mention and replace the old one if needed.
    final void addNewMention(final String mention, final boolean replace)
    {
        currentEditTextPosition = 0;
        // Cancels a pending recolor, since the text is recolored directly below.
        handler.removeCallbacksAndMessages(null);
        // With replace, the whole input is rebuilt from the text before this edit plus the
        // mention.
        if (replace)
        {
            if (isMentioning)
            {
                // If a search was open, the '@' and the typed query are cut from the saved text
                // first; e.g. beforeComment "hi @bo" with mentioningString "bo" keeps its first 6
                // - 1 - 2 = 3 chars, "hi ". Math.max keeps the end index from going negative.
                beforeComment = beforeComment.substring(0,
                                                        Math.max(0, beforeComment.length() - 1 - mentioningString.length()));
            }
            // The trailing space means the new text no longer ends in "]]", so the watcher's token
            // branch does not fire again on this setText.
            postCommentContent.setText(beforeComment + mention + " ");
        }
        isMentioning = false;
        searchAdapter.setMentioning(isMentioning);
        mentioningString = "";
        mentionsReplaceList.add(mention.toString());
        // Strips two leading and two trailing chars and keeps the part after the first '~'. For
        // "@[bob~Bob]]" (length 11), substring(2, 9) is "bob~Bob" and the display name is "Bob".
        // The mention must contain '~' after its first two chars.
        final String display =
                mention.toString().substring(2, mention.toString().length() + 2 - 4).split("~", -1)[1];
        mentionsDisplaynameList.add(display);
        // Rewrites the token in the input to '@' plus the display name and colors it, then the
        // cursor goes to the end.
        setTextColors(postCommentContent, false);
        postCommentContent.setSelection(postCommentContent.getText().length());
    }

    private void getComments()
    {
        getComments(false);
    }

    // Get the comments for this lansator.
    final void getComments(final Boolean noLoading)
    {
        // The spinner shows only for a normal load of a lansator that had comments when opened;
        // otherwise isLoading is set without showing it.
        if (!noLoading && comments > 0)
        {
            startLoading();
        }
        else
        {
            isLoading = true;
        }
        final Response.Listener<JSONObject> listener = new
                Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(final JSONObject json)
                    {
                        if (json != null)
                        {
                            stopLoading();
                            parseJson(json);
                        }
                    }
                };
        final Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(final VolleyError error)
            {
                stopLoading();
            }
        };
        // The response goes to parseJson, which may call back here for the next page.
        AppController.getInstance().getDataService()
                     .getComments(id, length, offset, listener, errorListener);
    }

    public static CommentsFragment newInstance(final LansatorDescriptor lansatorDescriptor)
    {
        // The username argument is stored only when the descriptor has an owner; onCreateView then
        // falls back to an empty string.
        final CommentsFragment f = new CommentsFragment();
        final Bundle args = new Bundle();
        args.putString("id", lansatorDescriptor.lansatorId);
        args.putInt("comments", lansatorDescriptor.commentsNo);
        if (lansatorDescriptor.getOwner() != null)
        {
            args.putString("username", lansatorDescriptor.getOwner().getUserName());
        }
        f.setArguments(args);
        return f;
    }

    final void parseJson(final JSONObject jsonObject)
    {
        try
        {
            // Getting array of comments
            final JSONArray contacts = jsonObject.getJSONArray("entries");
            if (contacts.length() > 0)
            {
                // offset grows by the page size, and a full page requests the next one. E.g. with
                // 40 comments the pages hold 16, 16 and 8, offset goes 16, 32, 40, and the short
                // page ends the chain.
                offset += contacts.length();
                if (contacts.length() == length)
                {
                    getComments();
                }
            }
            if (contacts.length() == 0)
            {
                reachedBottom = true;
            }
            // The empty-state view shows only when this page is empty and nothing was loaded
            // before it.
            if (contacts.length() > 0 || offset > 0)
            {
                nocomments.setVisibility(View.GONE);
            }
            else
            {
                nocomments.setVisibility(View.VISIBLE);
            }
            if (contacts.length() > 0)
            {
                // looping through all comments and adding them to the list
                for (int i = 0; i < contacts.length(); i++)
                {
                    // Keys: y is the text, d the date, a the comment id, and e, f and g the
                    // author's user name, display name and thumb.
                    final JSONObject c = (JSONObject) contacts.get(i);
                    final CommentItem comment = new CommentItem();
                    final String comm = c.getString("y");
                    comment.setComment(comm);
                    comment.setDate(c.getInt("d"));
                    final String id = c.getString("a");
                    comment.setId(id);
                    final FeedUserItem u = new FeedUserItem();
                    u.setUserName(c.getString("e"));
                    u.setDisplayName(c.getString("f"));
                    u.setThumb(c.getString("g"));
                    comment.setUser(u);
                    // Each entry goes to the front, so within a page the last entry shows first,
                    // and each later page lands above the earlier ones.
                    commentItems.add(0, comment);
                }
            }
            if (canDisplayFeed)
            {
                // notifyDataSetChanged also fires the observer set in onCreateView that syncs the
                // feed item's comment count.
                listAdapter.notifyDataSetChanged();
                theListView.invalidate();
            }
        }
        catch (final JSONException e)
        {
            DLog.printErrorWithStackTrace(e);
        }
    }

    final void parseResponse(final JSONObject jsonObject)
    {
        try
        {
            // Only a positive success field replaces the suggestions; otherwise the old list
            // stays.
            if (jsonObject.getInt("success") > 0)
            {
                searchAdapter.clear();
                final FeedUserItem u = AppController.getCachedUsers().getUser(username);
                // The lansator owner, if cached, is offered only for the bare "@" with no query yet.
                if (u != null && mentioningString.equals(""))
                {
                    searchAdapter.add(u);
                }
                final JSONArray users = jsonObject.getJSONArray("entries");
                // looping through all users and adding them to the list
                for (int i = 0; i < users.length(); i++)
                {
                    final JSONObject c = (JSONObject) users.get(i);
                    final FeedUserItem user = new FeedUserItem();
                    final String displayName = c.getString("f");
                    user.setDisplayName(displayName);
                    final String imageUrl = c.getString("g");
                    user.setThumb(imageUrl);
                    final String userName = c.getString("e");
                    user.setUserName(userName);
                    searchAdapter.add(user);
                }
                searchAdapter.notifyDataSetChanged();
            }
        }
        catch (final Exception e)
        {
            // Any failure, such as a missing key, is logged and leaves the adapter holding
            // whatever was added before it.
            Log.e(TAG, "parseResponse exception: " + e);
            DLog.printErrorWithStackTrace(e);
        }
    }

    // Post a comment.
    final void postComment()
    {
        // Display mentions are turned back into tokens before sending. Text that is empty or only
        // whitespace is not posted. The input is cleared before the request, and the typed text is
        // put back if the post fails.
        final String typed = postCommentContent.getText().toString();
        final String comment = replaceAllMentions(typed);
        if (comment.length() > 0 && !TextUtils.isEmpty(comment.trim()))
        {
            ComponentUtils.hideSoftKeyboard(getActivity(), 2);
            postCommentContent.setText("");
            final Response.Listener<String> responseListener =
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(final String response)
                        {
                            try
                            {
                                // On success the list is reloaded from offset 0 without the
                                // spinner, and a full-screen host gets its comment count raised by
                                // one.
                                if (response != null && new JSONObject(response).getInt("success") > 0)
                                {
                                    offset = 0;
                                    commentItems.clear();
                                    getComments(true);
                                    if (getActivity() instanceof FeedFullScreenActivity)
                                    {
                                        ((FeedFullScreenActivity) getActivity())
                                                .increaseCommentNumber();
                                    }
                                }
                            }
                            catch (final JSONException e)
                            {
                                DLog.printErrorWithStackTrace(e);
                            }
                        }
                    };
            final Response.ErrorListener responseErrorListener =
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(final VolleyError error)
                        {
                            // typed is the display form, so restored mentions read as '@' plus a
                            // name and still map through the mention lists.
                            postCommentContent.setText(typed);
                        }
                    };
            AppController.getInstance().getDataService()
                         .postComment(id, comment, responseListener, responseErrorListener);
        }
    }

    // Replace all @displayName X with their @[username~X]]
    private String replaceAllMentions(final String msg)
    {
        String result = msg;
        // An empty mention list returns the text unchanged.
        if (mentionsReplaceList.size() > 0)
        {
            // Takes the first recorded name present, replaces every occurrence of it, then starts
            // over on the new text, returning once no recorded "@name" is left. E.g. "hi @Bob"
            // with token "@[bob~Bob]]" becomes "hi @[bob~Bob]]", and the next call finds nothing.
            for (int i = 0; i < mentionsReplaceList.size(); i++)
            {
                final String displayName = mentionsDisplaynameList.get(i);
                if (msg.contains("@" + displayName))
                {
                    String msgTemp = msg.replace("@" + displayName, mentionsReplaceList.get(i));
                    return replaceAllMentions(msgTemp);
                }
            }
        }
        return result;
    }

    // Search for a username given the mentionTrigger was pressed.
    final void searchForString(final String searchQuery)
    {
        // Cancels a pending recolor while the user is inside a mention.
        handler.removeCallbacksAndMessages(null);
        // Only an empty query opens a mention; a non-empty one keeps the current flag, which the
        // watcher checks before calling with one.
        if (searchQuery.equals(""))
        {
            isMentioning = true;
        }
        searchAdapter.setMentioning(isMentioning);
        mentioningString = searchQuery;
        String query = searchQuery;
        try
        {
            // If UTF-8 is unsupported, the raw query is used.
            query = URLEncoder.encode(query, "UTF-8");
        }
        catch (final UnsupportedEncodingException ignored)
        {
        }
        final String url = "https://www.service.example/api/1.4/user/search?" +
                "access_token=" + AppController.getToken() + "&key=" +
                RestApi.keyForWeb2(null) + "&commentedon=" + id + "&offset=0&query=" +
                query;
        // The request queue's cache is checked under the search URL first. A cached body that
        // parses as JSON fills the suggestions, and no request is sent.
        final Cache cache =
                AppController.getInstance().getRequestQueue().d();
        final Cache.Entry entry = cache.a(url);
        if (entry != null)
        {
            try
            {
                final String data = new String(entry.a, "UTF-8");
                try
                {
                    final JSONObject response = new JSONObject(data);
                    parseResponse(response);
                    return;
                }
                catch (final JSONException e)
                {
                    // A cached body that fails to parse falls through to a network request.
                    DLog.printErrorWithStackTrace(e);
                }
            }
            catch (final UnsupportedEncodingException ex)
            {
                DLog.printErrorWithStackTrace(ex);
            }
        }
        final Response.Listener<JSONObject> responseListener =
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(final JSONObject json)
                    {
                        if (json != null)
                        {
                            parseResponse(json);
                        }
                    }
                };
        final Response.ErrorListener responseErrorListener =
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(final VolleyError error)
                    {
                    }
                };
        // Errors are ignored, so the current suggestions stay.
        AppController.getInstance().getSearchService()
                     .searchForUserCommentedOn(id, query, responseListener, responseErrorListener);
    }

    private void startLoading()
    {
        // isLoading follows the spinner here, but getComments can also set it without showing the
        // spinner.
        isLoading = true;
        loadingView.setVisibility(View.VISIBLE);
    }

    final void stopLoading()
    {
        isLoading = false;
        loadingView.setVisibility(View.GONE);
    }

    public String getMentioningString()
    {
        return mentioningString;
    }

    public boolean isMentioning()
    {
        return isMentioning;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Dialog without a title bar, using the theme resource given by id.
        final int style = AppCompatDialogFragment.STYLE_NO_TITLE;
        setStyle(style, 2131427548);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // Resize mode keeps the comment input above the soft keyboard.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().setCanceledOnTouchOutside(true);
        final Bundle b = this.getArguments();
        if (b != null)
        {
            id = b.getString("id");
            comments = b.getInt("comments");
            username = b.getString("username", "");
            // Compares the owner's user name with the current user's; the list adapter uses this
            // flag.
            isOwnLansator = username.equals(AppController.getMe().getUsername());
        }
        rootView = inflater.inflate(2130903088, container, false);
        theListView = (CommentsListView) rootView.findViewById(R.id.comments_list_view);
        loadingView = (ProgressBar) rootView.findViewById(R.id.view_loading);
        final ImageView sendComment = (ImageView) rootView.findViewById(R.id.button_send_comment);
        nocomments = rootView.findViewById(R.id.nocomment_info);
        final View close_comments = rootView.findViewById(R.id.close_comments);
        close_comments.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                dismiss();
            }
        });
        // Without comments, the empty-state view shows at once and the spinner is hidden.
        if (comments > 0)
        {
            nocomments.setVisibility(View.GONE);
        }
        else
        {
            nocomments.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        postCommentContent =
                (AutoCompleteTextView) rootView.findViewById(R.id.edit_text_post_comment);
        postCommentContent.setOnDismissListener(new AutoCompleteTextView.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
            }
        });
        // Suggestions adapter; parseResponse fills it, and setMentioning tells it whether a
        // mention is open.
        searchAdapter = new cArrayAdapter(getActivity(), 2130903217);
        postCommentContent.setAdapter(searchAdapter);
        postCommentContent
                .setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view,
                                            final int position, final long id)
                    {
                        Log.d(TAG, position + " " + searchAdapter.getItem(position));
                    }
                });
        postCommentContent
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view,
                                               final int position, final long id)
                    {
                        Log.d(TAG, "onItemSelected() position " + position);
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent)
                    {
                    }
                });
        commentItems = new ArrayList<>();
        listAdapter = new CommentListAdapter(getActivity(), commentItems);
        // Reply puts a full token in the input. The watcher's token branch then sees text starting
        // with '@' and ending in "]]" and calls addNewMention.
        listAdapter.setCallback(new CommentCallback()
        {
            @Override
            public void onReplyBtnPressed(final FeedUserItem feedUserItem)
            {
                String comment = "@[" + feedUserItem.getUserName() + "~" +
                        feedUserItem.getDisplayName() + "]]";
                postCommentContent.setText(comment);
            }
        });
        listAdapter.setOwnLansator(isOwnLansator);
        theListView.setAdapter(listAdapter);
        // Keeps the cached feed item's comment count equal to the loaded list size, and flags the
        // change for the feed.
        listAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                final FeedItem fi = AppController.getFeedItemById(id);
                if (fi != null && commentItems.size() != fi.getNoComments())
                {
                    fi.setNoComments(commentItems.size());
                    AppController.setCommentsChanged(true);
                }
            }
        });
        sendComment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                postComment();
            }
        });
        postCommentContent.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event)
            {
                // Fires on the custom action id set by setImeActionLabel below, or on IME_NULL,
                // which an Enter key press reports.
                if (actionId == 2131755307 || actionId == EditorInfo.IME_NULL)
                {
                    postComment();
                    return true;
                }
                return false;
            }
        });
        postCommentContent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after)
            {
                // Saved for addNewMention, which rebuilds the input from the text before the token
                // arrived.
                beforeComment = s.toString();
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count)
            {
                final String message = s.toString();
                // A multi-char insert that leaves the whole text as a token, e.g. a chosen
                // suggestion or a reply, registers the mention.
                if (s.length() > 2 && count > 1 && s.charAt(0) == '@' &&
                        s.charAt(s.length() - 2) == ']' && s.charAt(s.length() - 1) == ']')
                {
                    addNewMention(message, true);
                }

                else if (count == before + 1)
                {
                    currentEditTextPosition = start;
                    final Character ch = s.charAt(s.length() - 1);
                    handler.removeCallbacksAndMessages(null);
                    if (ch == '@')
                    {
                        // "@" opens a mention search with an empty query, which also offers the
                        // lansator owner first.
                        searchForString("");
                    }
                    else if (ch == ' ')
                    {
                        // A space ends the mention and schedules a recolor after pollTime.
                        isMentioning = false;
                        searchAdapter.setMentioning(isMentioning);
                        handler.postDelayed(runnable, pollTime);
                    }
                    else if (isMentioning)
                    {
                        // Inside a mention, each character extends the query and searches again.
                        searchForString(mentioningString + ch);
                    }
                    else
                    {
                        // Ordinary text schedules a recolor; earlier posts were removed above, so
                        // it runs 500 ms after the last keystroke.
                        handler.postDelayed(runnable, pollTime);
                    }
                }
                else
                {
                    // One character deleted: before is one more than count.
                    if (before == count + 1)
                    {
                        currentEditTextPosition = start;
                        if (message.length() == 0)
                        {
                            isMentioning = false;
                            searchAdapter.setMentioning(isMentioning);
                            return;
                        }
                        final Character ch = s.charAt(s.length() - 1);
                        if (isMentioning && mentioningString.length() > 0)
                        {
                            // Backspace inside the query shortens it by one and searches again,
                            // e.g. "bob" becomes "bo".
                            mentioningString = mentioningString.substring(0, mentioningString.length() -
                                    1);
                            searchForString(mentioningString);
                            return;
                        }
                        else if (isMentioning && mentioningString.length() == 0)
                        {
                            // With an empty query the deleted char was the '@', so the mention
                            // ends.
                            isMentioning = false;
                            searchAdapter.setMentioning(isMentioning);
                            return;
                        }
                    }
                    // An edit at the very start ends mentioning, without updating the adapter
                    // flag.
                    if (start == 0)
                    {
                        isMentioning = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
            }
        });
        // Sets the label for the custom action id checked in the editor listener.
        postCommentContent.setImeActionLabel(getString(2131231244), 2131755307);
        getComments();
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Removes the pending recolor so it cannot touch the input after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        // Drop the cached empty-query mention search for this lansator.
        final String url = "https://www.service.example/api/1.4/user/search?" +
                "access_token=" + AppController.getToken() + "&key=" +
                RestApi.keyForWeb2(null) + "&commentedon=" + id + "&offset=0&query=";
        final Cache cache =
                AppController.getInstance().getRequestQueue().d();
        final Cache.Entry entry = cache.a(url);
        if (entry != null)
        {
            cache.a(url, true);
        }
        super.onDestroy();
    }

    /**
     * Closes the dialog when a hashtag is clicked elsewhere, unless it is already being removed or
     * is not visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final EventHashTagClicked event)
    {
        if (!isRemoving() && isVisible())
        {
            dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final EventProfileIconClicked event)
    {
        if (!isRemoving() && isVisible())
        {
            dismiss();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only while started, so events reach the dialog between onStart and onStop.
        AppController.eventBus.register(CommentsFragment.this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AppController.eventBus.unregister(CommentsFragment.this);
    }

    /**
     * Rewrites user mention tokens in the input to '@' plus a display name and colors every
     * pattern match, returning whether any pattern matched; the runnable uses true to move the
     * cursor to the end.
     */
    public boolean setTextColors(final EditText text, final Boolean recursive)
    {
        boolean hasTagOrMention = false;
        // Set once a token is rewritten in this pass. Later matches are then skipped because their
        // offsets refer to the old text, and a new pass runs at the end.
        Boolean infiniteLoopChecker = false;
        final MyClickableSpan mcs = new MyClickableSpan(text.getContext());
        // Spans are built on a copy and put back into the input with one setText at the end.
        SpannableString writerTextSpannableString = new SpannableString(text.getText());
        for (final String writelinkPattern : HashTags.writelinkPatterns)
        {
            final Matcher matchTaggedUser =
                    Pattern.compile(writelinkPattern).matcher(text.getText());
            while (matchTaggedUser.find())
            {
                hasTagOrMention = true;
                final int start = matchTaggedUser.start();
                int end = matchTaggedUser.end();
                if (!infiniteLoopChecker)
                {
                    try
                    {
                        final String tagOrMention =
                                writerTextSpannableString.toString().substring(start, end);
                        mcs.setType(tagOrMention);
                        // For a user token the input is spliced and the span copy rebuilt, and end
                        // becomes start + 1 + display length; e.g. a match at 3 with a 3-char
                        // display name colors 3 to 7.
                        if (mcs.isUser())
                        {
                            final String fullString = text.getText().toString();
                            final String first = fullString.substring(0, start);
                            final String second = fullString.substring(end);
                            text.setText(first + '@' + mcs.getDisplay() + second);
                            writerTextSpannableString = new SpannableString(text.getText());
                            end = 1 + start + mcs.getDisplay().length();
                            infiniteLoopChecker = true;
                        }
                        final ForegroundColorSpan fcs = new
                                ForegroundColorSpan(ContextCompat.getColor(getActivity(),
                                                                           2131623968));
                        // A range that no longer fits the rebuilt string throws and is caught,
                        // leaving that match uncolored.
                        writerTextSpannableString.setSpan(fcs, start, end, Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    catch (final StringIndexOutOfBoundsException e)
                    {
                    }
                }
            }
        }
        if (hasTagOrMention)
        {
            if (mentionsDisplaynameList.size() > 0)
            {
                for (int i = 0; i < mentionsDisplaynameList.size(); i++)
                {
                    // Each recorded display name is colored at its first occurrence only, since
                    // indexOf finds the first.
                    if (writerTextSpannableString.toString()
                                                 .contains("@" + mentionsDisplaynameList.get(i)))
                    {
                        final int start = writerTextSpannableString.toString()
                                                                   .indexOf("@" +
                                                                                    mentionsDisplaynameList
                                                                                            .get(i));
                        final int end = start + 1 + mentionsDisplaynameList.get(i).length();
                        final ForegroundColorSpan fcs = new
                                ForegroundColorSpan(ContextCompat.getColor(getActivity(),
                                                                           2131623968));
                        writerTextSpannableString.setSpan(fcs, start, end, Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            // The input is set only when a pattern matched, so plain text is left as it is.
            text.setText(writerTextSpannableString);
        }
        if (infiniteLoopChecker)
        {
            // Each pass rewrites at most one user token, so another pass handles the tokens still
            // left.
            setTextColors(text, true);
        }
        return hasTagOrMention;
    }
}
