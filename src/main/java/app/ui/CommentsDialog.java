/*
 * Shows a lansator's comments and a comment box with '@' mentions, as a dialog fragment.
 * newInstance packs the record into arguments that onCreateView reads before wiring views,
 * adapters and a TextWatcher, then starts loadComments; appendComments advances loadedCount,
 * chains further pages and hands each batch to JsonItemTask with CommentFactory. The watcher keeps
 * mentionActive and mentionQuery in step with typing and calls searchUsers, whose results reach
 * parseComments from the Volley cache or through CommentsResponseListener. tokenizeMention stores
 * each picked token beside its name, highlightMentions shows it as '@name', and expandMentions
 * puts tokens back before postComment sends the text.
 */
package app.ui;

import app.util.AppUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import app.api.ApiCrypto;
import app.api.LansatorApi;
import app.net.request.JsonRequest;
import app.details.CommentAdapter;
import app.feed2.AppLog;
import app.model.Alert;
import app.model.Prompt;
import app.model2.FeedUserItem;
import app.model2.LansatorRecord;
import app.model2.SpannableEntry;
import app.share.Observer;
import app.util.JsonItemTask;
import app.util.LinkSpan;
import app.util.TextLinkifier;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.views.widgets.CommentsListView;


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
 * Comment sheet for one lansator. It loads comments in pages of 16. Its input offers user suggestions
 * after '@' and turns a picked user into a "@[first~second]]" token.
 */
public class CommentsDialog extends AppCompatDialogFragment {
    public static final String TAG = CommentsDialog.class.getSimpleName();
    public CommentsListView commentsList;
    public boolean mentionsEnabled = true;
    /**
     * True from a typed '@' until a space, an emptied input, deleting back past the '@', or
     * tokenizeMention; while set, typed characters extend mentionQuery and the suggestion adapter
     * filters.
     */
    public boolean mentionActive = false;
    /**
     * Characters typed after the active '@': typing "@", "j", "o" calls searchUsers with "", then
     * "j", then "jo", leaving "jo" here.
     */
    public String mentionQuery = "";
    /**
     * Parallel to mentionTokens: tokenizeMention appends to both, so index i of each list
     * describes the same mention, and expandMentions depends on that pairing. This list holds the
     * part of the token after '~'.
     */
    public List<String> mentionedUsernames = new ArrayList<>();
    public List<String> mentionTokens = new ArrayList<>();
    public int cursorPosition;
    /**
     * Carries the delayed highlight runs; searchUsers, tokenizeMention and every single-character
     * insert clear it, so only a 500 ms pause in typing lets searchRunnable run.
     */
    public Handler handler = new Handler();

    /**
     * Re-highlights the input once typing pauses, after a space or ordinary text.
     */
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy of this runnable so one highlight pass runs per pause.
            handler.removeCallbacks(this);
            highlightMentions(commentInput);
        }
    };

    /**
     * Text as it was before the latest edit, captured in beforeTextChanged; tokenizeMention
     * rebuilds the input from it.
     */
    public String lastText = "";
    /**
     * Created in onCreateView, so getComments returns null before that runs.
     */
    public ArrayList<SpannableEntry> comments;
    public CommentAdapter commentsAdapter;
    /**
     * Offset of the next page request; appendComments adds each page's size, so 16 then 8 entries
     * leave it at 24.
     */
    public int loadedCount = 0;
    public String lansatorId = "";
    public String lansatorOwner = "";
    /**
     * Count taken from the arguments; it sets the initial placeholder and spinner state and gates
     * the spinner in loadComments.
     */
    public int commentsCount = 0;
    public boolean isOwner = false;
    public View noCommentsView;
    public AutoCompleteTextView commentInput;
    public SearchAutoCompleteAdapter searchAdapter;
    public LansatorRecord lansator;

    public TextLinkifier mentionFormatter = new TextLinkifier();
    public ProgressBar progressBar;
    public View rootView;
    /**
     * Set through setDismissListener and called from onDismiss after the fragment's own handling.
     */
    public DialogInterface.OnDismissListener dismissListener;

    /**
     * Fills the suggestion list from a user-search response, and only when "success" > 0. The
     * lansator owner is listed first only for an empty query, right after '@'. Any exception, such as
     * a missing key, is logged. The list may then be left partly filled and without a change
     * notification.
     */
    public final void parseComments(JSONObject response) {
        try {
            int status = response.getInt("success");

            if (status > 0) {
                // Results replace the previous query's list rather than adding to it.
                searchAdapter.items.clear();
                FeedUserItem owner = AppController.userIdentity.getUser(lansatorOwner);
                // The owner lookup may return null, in which case no owner row is added.
                if (owner != null && mentionQuery.equals("")) {
                    searchAdapter.addItem(owner);
                }

                JSONArray feedObj = response.getJSONArray("entries");
                for (int i = 0; i < feedObj.length(); i++) {
                    JSONObject followerObj = (JSONObject) feedObj.get(i);
                    FeedUserItem follower = new FeedUserItem();
                    // Same keys CommentFactory reads, mapped the same way.
                    follower.displayName = followerObj.getString("f");
                    follower.thumb = followerObj.getString("g");
                    follower.userName = followerObj.getString("e");
                    searchAdapter.addItem(follower);
                }
                // notify data changes to list adapter
                searchAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "parseResponse exception: " + e);
            AppLog.logException(e);
        }
    }


    /**
     * Called on every mention keystroke without a delay. It first drops pending highlight runs. An
     * unexpired cached response for the same URL is parsed in place, and the network is used only
     * when there is no unexpired cached entry or it can't be parsed.
     */
    public static void searchUsers(final CommentsDialog caller, final String query) {
        caller.handler.removeCallbacksAndMessages(null);
        // A non-empty query keeps whatever mention state the caller had set.
        if (query.equals(""))
            caller.mentionActive = true;
        caller.searchAdapter.setFilterEnabled(caller.mentionActive);
        caller.mentionQuery = query;
        String q = query;
        try {
            // Spaces and symbols are encoded, so "Ann B" becomes "Ann+B"; if encoding throws, the
            // raw query is used.
            q = URLEncoder.encode(q, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // The cache lookup only hits when this string matches the request URL exactly. It is built
        // the same way as requestUrl below and as the URL that onDestroy invalidates.
        String followUrl = "https://www.app.example/api/1.4/user/search?access_token=" + AppController.getAccessToken() + "&key=" + ApiCrypto.buildSignedQuery(null) + "&commentedon=" + caller.lansatorId + "&offset=0" + "&query=" + q;

        Cache.Entry entry = AppController.instance.getRequestQueue().getCache().get(followUrl);
        if (entry != null && !entry.isExpired()) {
            try {
                // A cached body is decoded as UTF-8; a JSON parse error falls through to a network
                // request.
                String data = new String(entry.data, "UTF-8");
                try {
                    caller.parseComments(new JSONObject(data));
                    return;
                } catch (JSONException e) {
                    AppLog.logException(e);
                }
            } catch (UnsupportedEncodingException e) {
                AppLog.logException(e);
            }
        }
        // not cached (or expired, or unreadable): request it from the server
        String searchedLansatorId = caller.lansatorId;
        // Network results travel CommentsResponseListener, then handleCommentsResponse, then
        // parseComments, ending the same way as a cache hit.
        CommentsResponseListener listener = new CommentsResponseListener(caller);
        ErrorListener errorListener = new ErrorListener(caller);
        String requestUrl = "https://www.app.example/api/1.4/user/search?access_token=" + AppController.getAccessToken() + "&key=" + ApiCrypto.buildSignedQuery(null) + "&commentedon=" + searchedLansatorId + "&offset=0" + "&query=" + q;
        JsonRequest request = new JsonRequest(Request.Method.GET, requestUrl, null, listener, errorListener);
        AppController.instance.addToRequestQueue(request);
    }

    public static void hideProgressBar(CommentsDialog caller) {
        caller.progressBar.setVisibility(View.GONE);
    }

    /**
     * Entry point used by CommentsResponseListener.
     */
    public static void handleCommentsResponse(CommentsDialog caller, JSONObject response) {
        caller.parseComments(response);
    }

    /**
     * Requests up to 16 comments starting at loadedCount. The spinner is shown only when
     * doTruncate is false and the lansator reported comments. A null response leaves the spinner
     * visible.
     */
    public final void loadComments(Boolean doTruncate) {
        if (!doTruncate && commentsCount > 0)
            progressBar.setVisibility(View.VISIBLE);

        // Asks for 16 entries starting at loadedCount, the offset appendComments keeps advancing.
        LansatorApi.getComments(lansatorId, 16, loadedCount, new Response.Listener() {
            @Override
            public void onResponse(Object object) {
                final JSONObject response = (JSONObject) object;
                if (response != null) {
                    hideProgressBar(CommentsDialog.this);
                    appendComments(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure only hides the spinner; loadedCount is left as is, so any later call
                // asks for the same page again.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns this so it can chain after newInstance.
     */
    public CommentsDialog setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public final void appendComments(JSONObject response) {
        try {
            final JSONArray commentsList = response.getJSONArray("entries");


            if (commentsList.length() > 0) {
                // The offset is raised before the follow-up request below, so that request starts
                // after this page.
                loadedCount += commentsList.length();
                // A full page means more may follow: 40 comments come as 16, 16 and 8, and the 8
                // stops the chain; 32 comments need a third, empty page to stop.
                if (commentsList.length() == 16) {
                    loadComments(false);
                }
            }

            // The placeholder shows only when no page has returned anything; an empty follow-up
            // page after earlier ones keeps it hidden because loadedCount is above zero.
            if (commentsList.length() <= 0 && loadedCount <= 0) {
                noCommentsView.setVisibility(View.VISIBLE);
            } else {
                noCommentsView.setVisibility(View.GONE);
            }


            if (commentsList.length() > 0) {
                // Rows are built by JsonItemTask using CommentFactory; an empty page starts no
                // task.
                new JsonItemTask<>(new CommentFactory(this)).execute(commentsList);
            }
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Builds one comment row from a JSON entry. An entry yields null instead of an item while the
     * dialog is being removed or has no context. Keys: "y" is the linkified text, "d" the
     * timestamp, "a" the subtitle, and "e"/"f"/"g" the user name, display name and thumbnail.
     */
    public static class CommentFactory implements JsonItemTask.JsonItemFactory<SpannableEntry> {
        public final CommentsDialog dialog;

        public CommentFactory(CommentsDialog dialog) {
            this.dialog = dialog;
        }

        public SpannableEntry createItem(JSONObject object) throws JSONException {
            SpannableEntry item = null;
            // Returns null for this entry when the dialog is being removed or has no context.
            if (!dialog.isRemoving() && dialog.getContext() != null) {
                item = new SpannableEntry();
                item.title = object.getString("y");
                // links take the light text colour of the rows' dark overlay (comment_item)
                item.styledText = dialog.mentionFormatter.linkify(new ContextThemeWrapper(dialog.getContext(),
                        R.style.ThemeOverlay_AppCompat_Dark), item.getTitle());
                item.timestamp = object.getInt("d");
                item.subtitle = object.getString("a");
                FeedUserItem user = new FeedUserItem();
                user.userName = object.getString("e");
                user.displayName = object.getString("f");
                user.thumb = object.getString("g");
                item.user = user;
            }
            return item;
        }
    }

    /**
     * Packs id, comment count, the whole record and the owner's user name into the arguments that
     * onCreateView reads back.
     */
    public static CommentsDialog newInstance(LansatorRecord lansator) {
        CommentsDialog fragment = new CommentsDialog();
        Bundle args = new Bundle();
        args.putString("id", lansator.lansatorId);
        args.putInt("comments", lansator.commentsNo);
        args.putSerializable("lansator", lansator);
        // With no owner, no "username" key is written and onCreateView falls back to "".
        if (lansator.owner != null) {
            args.putString("username", lansator.owner.userName);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater flater, ViewGroup viewRoot, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            // Resizes the window for the soft keyboard so the input row stays visible while
            // typing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        getDialog().setCanceledOnTouchOutside(true);

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            lansatorId = arguments.getString("id");
            commentsCount = arguments.getInt("comments");
            // The "" default keeps the owner comparison below from failing on a missing name.
            lansatorOwner = arguments.getString("username", "");
            // Owner status compares the lansator's owner name with the signed-in profile's user
            // name.
            isOwner = lansatorOwner.equals(AppController.userProfile.username);
            if (arguments.containsKey("lansator")) {
                this.lansator = (LansatorRecord) arguments.getSerializable("lansator");
            }
        }
        rootView = flater.inflate(R.layout.comments, viewRoot, false);
        commentsList = (CommentsListView) rootView.findViewById(R.id.commentsList);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        final ImageView postCommentBtn = (ImageView) rootView.findViewById(R.id.postButton);
        noCommentsView = rootView.findViewById(R.id.nocomments);

        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // With a zero count the spinner is hidden at once, and loadComments then never shows it,
        // because it also needs commentsCount above zero.
        if (commentsCount > 0) {
            noCommentsView.setVisibility(View.GONE);
        } else {
            noCommentsView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        commentInput = (AutoCompleteTextView) rootView.findViewById(R.id.postCommentContent);
        commentInput.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        searchAdapter = new SearchAutoCompleteAdapter(getActivity(), R.layout.search_result);
        commentInput.setAdapter(searchAdapter);
        commentInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                AppLog.logDebug(TAG, pos + " " + searchAdapter.getItem(pos));
            }
        });
        commentInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                AppLog.logDebug(TAG, "onItemSelected() position " + pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {
            }
        });


        comments = new ArrayList<>();
        commentsAdapter = new CommentAdapter(getActivity(), comments, this.lansator);
        // Picking a user in the list replaces the whole input with a token: user name "ann" and
        // display name "Ann B" give "@[ann~Ann B]]", which the TextWatcher below then passes to
        // tokenizeMention.
        commentsAdapter.listener = new UserSelectionListener() {
            @Override
            public void onUserSelected(FeedUserItem item) {
                String tokenized = "@[" + item.userName + "~";
                tokenized = tokenized + item.displayName + "]]";
                commentInput.setText(tokenized);
            }
        };
        // Only the lansator owner gets moderator rights in the list.
        commentsAdapter.moderator = isOwner;
        commentsList.setAdapter(commentsAdapter);
        postCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment(CommentsDialog.this);
            }
        });
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Posts on the custom action set by setImeActionLabel below or on IME_NULL, which
                // Android reports for the Enter key.
                if (actionId == R.id.postKeyboard || actionId == EditorInfo.IME_NULL) {
                    postComment(CommentsDialog.this);
                    return true;
                }
                return false;
            }
        });
        TextWatcher mentionWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A change of more than one character that leaves text starting with '@' and
                // ending in "]]" is treated as a complete mention token.
                if (s.length() > 2 && count > 1 && s.charAt(0) == '@' && s.charAt(s.length() - 2) == ']' && s.charAt(s.length() - 1) == ']') {
                    tokenizeMention(s.toString());
                } else {
                    String t = s.toString();
                    // One character more than was replaced, typically a single typed character.
                    if (count == before + 1) {
                        cursorPosition = start;
                        // The last character of the whole text is read, which is the typed one
                        // only when typing at the end.
                        Character lastChar = t.charAt(t.length() - 1);
                        handler.removeCallbacksAndMessages(null);
                        // '@' starts a mention with an empty query, which also lists the owner
                        // first.
                        if (lastChar == '@') {
                            searchUsers(CommentsDialog.this, "");
                        } else if (lastChar == ' ') {
                            mentionActive = false;
                            searchAdapter.setFilterEnabled(mentionActive);
                            handler.postDelayed(searchRunnable, 500);
                        } else if (mentionActive) {
                            searchUsers(CommentsDialog.this, mentionQuery + lastChar);
                        } else {
                            handler.postDelayed(searchRunnable, 500);
                        }
                        return;
                    } else if (before == count + 1) {
                        cursorPosition = start;
                        if (t.length() == 0) {
                            mentionActive = false;
                            searchAdapter.setFilterEnabled(mentionActive);
                            return;
                        } else {
                            Character lastChar = t.charAt(t.length() - 1);
                            // Backspace inside a mention shortens the query, "jo" to "j", and
                            // searches again.
                            if (mentionActive && mentionQuery.length() > 0) {
                                mentionQuery = mentionQuery.substring(0, mentionQuery.length() - 1);
                                searchUsers(CommentsDialog.this, mentionQuery);
                                return;
                            } else if (mentionActive && mentionQuery.length() == 0) {
                                mentionActive = false;
                                searchAdapter.setFilterEnabled(mentionActive);
                                return;
                            }
                        }
                    }
                    // Other edits, such as a paste, end mention mode only when they begin at
                    // position 0.
                    if (start == 0)
                        mentionActive = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        commentInput.addTextChangedListener(mentionWatcher);
        commentInput.setImeActionLabel(getString(R.string.m_POST), R.id.postKeyboard);
        // Starts the first page request once the views it touches exist.
        loadComments(false);

        return rootView;
    }

    public static ArrayList getComments(CommentsDialog caller) {
        return caller.comments;
    }

    private void tokenizeMention(String token) {
        handler.removeCallbacksAndMessages(null);
        if (mentionActive) {
            // Cuts the '@' and the query typed so far: "hi @jo" with query "jo" loses 3 characters
            // to "hi ", then the token follows. Math.max keeps the cut from going below 0.
            lastText = lastText.substring(0, Math.max(0, lastText.length() - 1 - mentionQuery.length()));
            // The trailing space means the new text no longer ends in "]]", so the watcher does
            // not take it for a token again.
            commentInput.setText(lastText + token + " ");
        } else {
            commentInput.setText(lastText + token + " ");
        }
        mentionActive = false;
        searchAdapter.setFilterEnabled(mentionActive);
        mentionQuery = "";
        mentionTokens.add(token.toString());
        // Strips "@[" and "]]", so "@[ann~Ann B]]" gives "ann~Ann B".
        String tmp = token.substring(2, token.length() - 2);
        // The token must contain '~'; with none, the split yields one element and index 1 throws.
        String[] elements = tmp.split("~", -1);
        mentionedUsernames.add(elements[1]);

        // Collapses the new token to '@' plus its argument and colours it.
        highlightMentions(commentInput);
    }

    /**
     * Colours pattern matches in the accent colour. The first pair link found is collapsed to '@'
     * plus its argument, and the method then recurses until no pair link remains. It returns
     * whether any pattern matched, and does nothing while getActivity() is null.
     */
    public boolean highlightMentions(EditText input) {
        if (getActivity() == null)
            return false;

        // Selection is saved because the setText calls below move the cursor; it is restored at
        // the end.
        int selStart = input.getSelectionStart();
        int selEnd = input.getSelectionEnd();

        Boolean result = false;
        Context ctx = input.getContext();
        LinkSpan linkSpan = new LinkSpan(ctx);
        Editable text = input.getText();
        // Spans are collected on this copy and applied in one setText once the scan ends.
        SpannableString ostr = new SpannableString(text);
        Pattern[] allPatterns = TextLinkifier.allPatterns;
        boolean found = false;
        for (Pattern pattern : allPatterns) {
            Matcher m = pattern.matcher(input.getText());

            while (m.find()) {
                int start = m.start(), end = m.end();
                // After one pair link is collapsed, later matches still count toward found but are
                // not styled; the recursive call styles them against the rewritten text.
                if (!result) {
                    try {
                        String substr = ostr.toString().substring(start, end);
                        linkSpan.parseLink(substr);
                        if (linkSpan.isPairLink) {
                            String s = input.getText().toString();
                            s = s.substring(0, start) + '@' + linkSpan.linkArgument + s.substring(end);
                            input.setText(s);
                            text = input.getText();
                            ostr = new SpannableString(text);
                            // The match now spans '@' plus the argument: an argument "Ann B" of 5
                            // characters gives end = start + 6.
                            end = start + linkSpan.linkArgument.length() + 1;
                            result = true;
                        }
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                        ostr.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (StringIndexOutOfBoundsException e) {
                        // match outside the current text: leave it unstyled
                    }
                }
                found = true;
            }
        }
        // Also colours the first occurrence of each recorded name; "@Ann B" spans start to start +
        // 6, and any later repeats of that name stay plain.
        if (found) {
            for (int i = 0; i < mentionedUsernames.size(); i++) {
                if (ostr.toString().contains("@" + mentionedUsernames.get(i))) {
                    int start = ostr.toString().indexOf("@" + mentionedUsernames.get(i));
                    int end = start + mentionedUsernames.get(i).length() + 1;
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                    ostr.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            input.setText(ostr);
        }
        // Each pass collapses at most one pair link, so text holding two takes three calls, the
        // last finding none.
        if (result) {
            highlightMentions(input);
        }
        input.setSelection(selStart, selEnd);
        return found;
    }

    public final String expandMentions(String comment) {
        if (mentionTokens.size() > 0) {
            for (int i = 0; i < mentionTokens.size(); i++) {
                String username = mentionedUsernames.get(i);
                if (comment.contains("@" + username)) {
                    return expandMentions(comment.replace("@" + username, mentionTokens.get(i)));
                }
            }
        }
        return comment;
    }

    public static void postComment(CommentsDialog caller) {
        final String typed = caller.commentInput.getText().toString();
        String value = caller.expandMentions(typed);
        // Blank or whitespace-only comments are dropped. The input is cleared before the request
        // completes, and the typed text is put back if the request fails.
        if (value.length() > 0 && !TextUtils.isEmpty(value.trim())) {
            AppUtils.hideKeyboard(caller.getActivity(), InputMethodManager.HIDE_NOT_ALWAYS);
            caller.commentInput.setText("");
            // A failure puts back the typed text with its '@name' forms; the stored tokens remain,
            // so a repeated post expands them again.
            LansatorApi.postComment(caller.lansatorId, value, new LansatorResponseHandler(caller), error -> caller.commentInput.setText(typed));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, drawn with the CustomDialog style.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog);
    }

    @Override
    public void onStart() {
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Set before super.onStart, which is where DialogFragment shows the dialog.
                window.setWindowAnimations(R.style.Animation_ScaleInOut);
            }
        }
        super.onStart();
        // Registered only between onStart and onStop, so Alert and Prompt events close the dialog
        // only while it is started.
        AppController.eventBus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Alert msg) {
        // Skips dismiss while the fragment is already being removed or is not attached.
        if (!isRemoving() && isAdded()) {
            dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Prompt msg) {
        if (!isRemoving() && isAdded()) {
            dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppController.eventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Expires the cached empty-query search for this lansator so the next '@' fetches fresh
     * suggestions. The key must be built exactly as in searchUsers. Volley's invalidate with
     * fullExpire marks the entry expired rather than removing it.
     */
    @Override
    public void onDestroy() {
        String followUrl = "https://www.app.example/api/1.4/user/search?access_token=" + AppController.getAccessToken() + "&key=" + ApiCrypto.buildSignedQuery(null) + "&commentedon=" + lansatorId + "&offset=0" + "&query=";
        if (AppController.instance.getRequestQueue().getCache().get(followUrl) != null) {
            AppController.instance.getRequestQueue().getCache().invalidate(followUrl, true);
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DialogInterface.OnDismissListener listener = dismissListener;
        if (listener != null) {
            // The caller's listener runs after the fragment's own dismiss handling.
            listener.onDismiss(dialog);
        }
    }
}
