/*
 * Runs a single message conversation screen, or a compose screen for a new one when the arguments
 * carry no id. onCreateView wires the views and, for an existing conversation, loads the newest
 * page. While the fragment is resumed and visible, a Timer polls for entries newer than
 * messageLastEntryDate unless paused is set. Scrolling to the top prepends pages older than
 * messageBeforeDate. Sent text and uploads appear at once as local placeholders held in
 * lastMessageSent, and the next parsed server page replaces them. A gallery popup lists local
 * lansator directories, and the fullscreen activity's result starts an upload into this
 * conversation.
 */
package com.beltevik.lansator.messaging;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.CachedUsers;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.FullScreenActivity;
import com.beltevik.lansator.LansatorClass;
import com.beltevik.lansator.LansatorProcessor;
import com.beltevik.lansator.GalleryDataEntry;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.GlobalFlags;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.ImageAdapter;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.UploadLansatorTask;
import com.beltevik.lansator.UploadItemSettings;
import com.beltevik.lansator.data.GalleryLocalItem;
import com.beltevik.lansator.data.Message;
import com.beltevik.lansator.feed.CustomGridView;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.feed.ListView;
import com.beltevik.lansator.feed.OnDetectScrollListener;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.log.LogIndicatorType;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.util.ParseUtils;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one message conversation, or for composing a new one when no id is given. Messages
 * are loaded in pages and polled on a timer, and a lansator can be uploaded into the conversation
 * from a gallery popup.
 */
public class MessagingFragment extends Fragment {

	/**
	 * Base endpoint for message pages. The three URL builders below append the token, the
	 * conversation id, an optional before or after date, and read=1.
	 */
	final String MESSAGE_BASE_URL = "https://www.spin-app.example/api/1.2/user/msg/get";

	private static final boolean VERBOSE = false;
	private static final String TAG = "MessagingFragment";

	/**
	 * Conversation id from the arguments. An empty value marks a new conversation, and
	 * startConversation overwrites it with the uid the server returns.
	 */
	String id = "";
	String conversationName = "";
	boolean receiveNotification;
	/**
	 * Set in onCreateView when there is no id and cleared once startConversation succeeds. setUI
	 * and updateSendLayoutVisibility both branch on it.
	 */
	boolean isNewMessage = false;

	private boolean isLoadingLikes = false;
	private boolean reachedBottomLikes = false;
	private int likesOffset = 0;
	private final int messagesLimit = 32;

	private View infoBtn;
	private TextView titleView;
	private TextView postMessageTextView;

	/**
	 * Non-null only between startTimer and cancelTimer. resumeWithVisibility checks for null so a
	 * second Timer is never started on top of a running one.
	 */
	private Timer timer;

	/**
	 * Static, so it is shared by every instance and outlives a recreated view. It holds the local
	 * echo of the last sent text or upload placeholder, which parseJsonMessages removes before
	 * appending server entries so the message does not appear twice.
	 */
	private static Message lastMessageSent = null;

	private View sendLayout;

	/**
	 * Backing list shared with messagesAdapter. Every change here is followed by
	 * notifyDataSetChanged, either at once or deferred through isPendingDisplay.
	 */
	private List<Message> messages;
	/**
	 * isAfterAnimation becomes true when the transition animator ends. Until then, refreshes are
	 * not issued; isPendingDisplay records that one is owed, and onAnimationEnd flushes it.
	 */
	boolean isAfterAnimation = false;
	boolean isPendingDisplay = false;
	MessageAdapter messagesAdapter;
	private ListView messagingListView;

	/** Items to be dealt with in includeLayout */
	private ImageAdapter imageAdapter;
	/**
	 * Static root of the local lansator directories. initGallery creates it once, and every
	 * instance reuses it afterwards.
	 */
	private static File path_;
	/**
	 * Filled in ascending name order, while the grid shows it reversed. Grid position p therefore
	 * maps to index size - 1 - p.
	 */
	List<GalleryDataEntry> dataEntries_;
	AdapterView.OnItemClickListener clickListener;
	AdapterView.OnItemLongClickListener longClickListener;
	EditText postMessageContent;
	View msgCamera;
	View msgInclude;
	View msgLocal;
	/**
	 * Toggled by the msgInclude button and the popup's dismiss listener, and cleared by
	 * hideKeyboard. It decides whether the next click opens or closes the popup.
	 */
	boolean isIncludeListVisible = false;

	TextView usersTextView;
	NewMessageAutoCompleteTextView searchInput;
	MultipleSelectionSearchAdapter searchAdapter;
	PopupWindow popupMessage;
	/**
	 * When true, a poll tick skips its request. fetchMessages, postMessage and startConversation
	 * set it. startTimer clears it, and so do the reply and creation callbacks.
	 */
	boolean paused;

	/**
	 * Guards against more than one older-page request at a time. Both listeners in
	 * fetchOlderMessages clear it.
	 */
	boolean isLoadingOldMessages;
	/**
	 * Set when an older page comes back empty, which stops onUpdate from requesting more pages.
	 */
	boolean reachedTop;
	/**
	 * Date of the oldest loaded message, sent as before= when fetching older pages.
	 */
	private long messageBeforeDate;
	/**
	 * Date of the newest loaded message, sent as after= by polls and post-reply fetches.
	 */
	long messageLastEntryDate = 0;
	/**
	 * Ensures parseJsonMessages adds at most one upload placeholder per upload. onActivityResult
	 * resets it when a new upload starts.
	 */
	private boolean uploadMessageAdded = false;

	/**
	 * Filled by parseJsonParticipants and read when building the arguments for the info screen.
	 */
	ArrayList<FeedUserItem> participants;

	CustomGridView gridView_ = null;

	int lastNumFiles = 0;
	LansatorProcessor mLansatorProcessor = null;
	LansatorClass lansatorToProcess = null;
	String DEBUG_TAG = "MessagingFragment";

	/**
	 * Stores the grid position, not the dataEntries_ index. startFullscreenActivity applies the
	 * same reversal as the click listener.
	 */
	int selectedIndex = -1;

	/**
	 * The upload started from onActivityResult. parseJsonMessages checks whether it is still
	 * RUNNING and, if so, re-adds a placeholder.
	 */
	UploadLansatorTask uploadLansatorTask = null;

	/**
	 * Stops polling and nulls the field, so the next resumeWithVisibility starts a fresh Timer.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * An initial load clears the list and requests the newest page with no date bound. Otherwise
	 * it requests entries after messageLastEntryDate. Both kinds of response go through
	 * parseJsonMessages.
	 */
	final void fetchMessages(final boolean isInitialLoad) {
		
		if (isInitialLoad && messages.size() > 0) messages.clear();

		// Suppresses poll ticks while this request is outstanding. startTimer clears the flag when
		// polling begins.
		paused = true;
		int method = Request.Method.GET;
		String url;

		if (isInitialLoad) {
			url = getMessageNowURL();
		} else {
			url = getMessageContinueUrl();
		}

		cJsonObjectRequest jsonObjReq = new cJsonObjectRequest(method, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				parseJsonMessages(response, isInitialLoad);

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure only the stack trace is printed, and the list is left unchanged.
				error.printStackTrace();
			}

		});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq);
	}

	final void fetchOlderMessages(final int messagesAdded) {

		// Set before the request is queued, so further onUpdate callbacks don't queue a duplicate
		// while this one is in flight.
		isLoadingOldMessages = true;

		int method = Method.GET;

		String url = getMessageBeforeUrl();

		cJsonObjectRequest jsonObjReq = new cJsonObjectRequest(method, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				parseOlderJsonMessages(response, messagesAdded);
				isLoadingOldMessages = false;

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				isLoadingOldMessages = false;
				error.printStackTrace();
			}

		});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq);

	}

	final void fetchParticipants() {
		final int method = Method.GET;

		// Returns the participant list and optional name for conversation id, read by
		// parseJsonParticipants.
		String url = "https://www.spin-app.example/api/1.2/user/msg/participants?access_token=" + AppController.getInstance().getToken() + "&uid=" + id;

		cJsonObjectRequest jsonObjReq = new cJsonObjectRequest(method, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				parseJsonParticipants(response);

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}

		});

		AppController.getInstance().addToRequestQueue(jsonObjReq);

	}

	/**
	 * Builds the header prefix, a space, and each selected display name followed by ", ". For
	 * selected users Ann and Bob the result is prefix + " Ann, Bob, ", trailing separator
	 * included.
	 */
	final String getDisplayUserNames() {
		StringBuilder userNames = new StringBuilder(getResources().getString(R.string.messaging_header_prefix));
		userNames.append(" ");
		List<FeedUserItem> selectedUsers = searchAdapter.getSelectedUserList();
		for (int i = 0; i < selectedUsers.size(); i++) {
			userNames.append(selectedUsers.get(i).getDisplayName());
			userNames.append(", ");
		}

		return userNames.toString();
	}

	/**
	 * Older-page URL that asks for entries before messageBeforeDate.
	 */
	private String getMessageBeforeUrl() {
		String g_TOKEN = AppController.getInstance().getToken();
		return ( (new StringBuilder()).append(MESSAGE_BASE_URL).append("?access_token=")
				.append(g_TOKEN)
				.append("&uid=")
				.append(id)
				.append("&before=")
				.append(messageBeforeDate)
				.append("&read=1")
				).toString();
	}

	/**
	 * Poll URL that asks for entries after messageLastEntryDate. startConversation sets that date
	 * to 1 before the first real entry arrives.
	 */
	private String getMessageContinueUrl() {
		String g_TOKEN = AppController.getInstance().getToken();
		return ( (new StringBuilder()).append(MESSAGE_BASE_URL).append("?access_token=")
				.append(g_TOKEN)
				.append("&uid=")
				.append(id)
				.append("&after=")
				.append(messageLastEntryDate)
				.append("&read=1")
				).toString();
	}

	/**
	 * Newest-page URL with no date bound, used for initial loads.
	 */
	private String getMessageNowURL() {
		String g_TOKEN = AppController.getInstance().getToken();
		return ( (new StringBuilder()).append(MESSAGE_BASE_URL).append("?access_token=")
				.append(g_TOKEN)
				.append("&uid=")
				.append(id)
				.append("&read=1")
				).toString();
	}

	/**
	 * Joins the selected usernames with "~" and no trailing separator, for example "ann~bob".
	 * startConversation sends the result as the users parameter.
	 */
	final String getUserNames() {
		StringBuilder userNames = new StringBuilder();
		List<FeedUserItem> selectedUsers = searchAdapter.getSelectedUserList();
		for (int i = 0; i < selectedUsers.size(); i++) {
			userNames.append(selectedUsers.get(i).getUserName());
			if (i < selectedUsers.size() - 1) userNames.append("~");
		}

		return userNames.toString();
	}

	/**
	 * Clears the popup flag and hides the soft keyboard. If the view still exists, the gallery
	 * popup is dismissed after 500 ms; otherwise it is dismissed at once.
	 */
	final void hideKeyboard() {
		isIncludeListVisible = false;
		if (getActivity() != null) ComponentUtils.hideSoftKeyboard(getActivity());
		if (popupMessage != null) {
			if(getView() != null) {
				getView().postDelayed(new Runnable() {

					@Override public void run() {
						popupMessage.dismiss();
					}

				}, 500);
			} else {
				popupMessage.dismiss();
			}

		}

	}

	/**
	 * Focuses the recipient field, shows the keyboard, and runs an empty search so the dropdown
	 * lists cached users.
	 */
	final void invite() {
		searchInput.requestFocus();
		searchInput.didTouchFocusSelect();
		ComponentUtils.showSoftKeyboard(getActivity());
		searchForString("");
	}

	/**
	 * Removes any local echo first, then appends the server entries in response order. The code
	 * treats index 0 as the oldest: on an initial load it sets messageBeforeDate, and every entry
	 * overwrites messageLastEntryDate, so that field ends at the last entry's date.
	 */
	final void parseJsonMessages(JSONObject response, final boolean isInitialLoad) {

		if (lastMessageSent != null) {
			messages.remove(lastMessageSent);
			lastMessageSent = null;
			messagesAdapter.notifyDataSetChanged();
		}

		// Any JSONException, including a missing success field, ends parsing silently. Entries
		// appended before the failure stay in the list, but the refresh below is skipped for them.
		try {
			// Parse the response
			int success = response.getInt("success");
			if (success > 0) {
				JSONArray products;
				try {
					products = response.getJSONArray("entries");
				} catch (JSONException e1) {
					// without an entries array the response itself is the single entry
					products = new JSONArray();
					products.put(response);
				}

				// An empty page changes neither date nor the list, so a poll with nothing new
				// costs no refresh.
				if (products.length() > 0) {
					for (int i = 0; i < products.length(); i++) {

						JSONObject entry = (JSONObject) products.get(i);

						Message message = ParseUtils.parseMessage(entry);

						if (isInitialLoad && i == 0) {
							messageBeforeDate = message.getDate();
						}

						messageLastEntryDate = message.getDate();

						messages.add(message);
						
					}

					if (isAfterAnimation) {
						messagesAdapter.notifyDataSetChanged();
						// Only poll results scroll to the newest row. If that row is an
						// information notice about someone being added to the conversation, the
						// participant list is fetched again.
						if(!isInitialLoad) {
							messagingListView.smoothScrollToPosition(messages.size() - 1);
							Message lastMessage = messages.get(messages.size() - 1);
							if (lastMessage.getMessType() == MessType.INFORMATION
									&& lastMessage.getMessageType() == MessageType.ADDED_TO_CONVERSATION) {
								fetchParticipants();
							}
						}
					} else
						isPendingDisplay = true;

				}

				// Adds one LANSATOR_UPLOAD placeholder while an upload is running. uploadMessageAdded
				// keeps later polls from adding another one. Because this runs after the server
				// entries are appended, the placeholder stays at the end of the list.
				if (uploadLansatorTask != null && uploadLansatorTask.getStatus() == AsyncTask.Status.RUNNING && !uploadMessageAdded) {
					uploadMessageAdded = true;
					Message sendingMessage = new Message();
					sendingMessage.setMessType(MessType.LANSATOR_UPLOAD);
					sendingMessage.setUploadLansatorTask(uploadLansatorTask);
					sendingMessage
							.setThumb(IOHelper.getLansatorDirectory() + File.separator + uploadLansatorTask.getLansatorId() + File.separator
									+ GlobalConstants.g_THUMBNAIL_SMALL);
					messages.add(sendingMessage);
					messagesAdapter.notifyDataSetChanged();
				}

			}
		} catch (JSONException e) {
		}

	}

	/**
	 * Runs only while the fragment is attached, because it reads resources. It replaces
	 * participants, pushes each user to the top of the cached users, and builds the header line
	 * from every name except the current user's.
	 */
	final void parseJsonParticipants(JSONObject response) {
		if (isAdded()) {
			try {
				// Parse the response
				int success = response.getInt("success");
				if (success > 0) {
					// "n" carries the conversation name. The title changes only when the response
					// includes it.
					if (response.has("n")) {
						conversationName = response.getString("n");
						setTitle();
					}

					JSONArray protoArray;
					try {
						protoArray = response.getJSONArray("entries");
					} catch (JSONException e1) {
						// without an entries array the response itself is the single entry
						protoArray = new JSONArray();
						protoArray.put(response);
					}

					if (protoArray.length() > 0) {
						// The old list is cleared only when the response has at least one entry,
						// so an empty response keeps the previous participants.
						participants.clear();
						StringBuilder userNames = new StringBuilder(getResources().getString(R.string.messaging_header_prefix));
						userNames.append(" ");
						for (int i = 0; i < protoArray.length(); i++) {
							JSONObject entry = (JSONObject) protoArray.get(i);

							// "d" and "u" are required. If either is missing, the exception
							// abandons the remaining entries and leaves participants partly
							// filled.
							String displayName = entry.getString("d");

							FeedUserItem feedUser = new FeedUserItem();
							feedUser.setDisplayName(displayName);
							feedUser.setUserName(entry.getString("u"));
							if (entry.has("i")) feedUser.setThumb(entry.getString("i"));
							if (entry.has("c")) feedUser.setDescription(entry.getString("c"));
							if (entry.has("fi")) feedUser.setYouFollowing(entry.getInt("fi") > 0);

							participants.add(feedUser);
							AppController.getInstance().getCachedUsers().addToTop(feedUser);

							// append name to header text
							if (!AppController.getInstance().getMe().getName().equals(displayName)) {
								userNames.append(displayName);
								if (i < protoArray.length() - 2) userNames.append(", ");
							}

						}

						// The adapter receives the same list object that this method cleared and
						// refilled.
						messagesAdapter.setParticipants(participants);

						if (isAfterAnimation) {
							messagesAdapter.notifyDataSetChanged();
						} else
							isPendingDisplay = true;

						usersTextView.setText(userNames.toString());

					}
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Walks the page from last to first and inserts each entry at 0, which keeps response order at
	 * the head of the list. With page [m1, m2, m3] and list [x], the list becomes [m3, x], then
	 * [m2, m3, x], then [m1, m2, m3, x]. Index 0, here m1, sets messageBeforeDate.
	 */
	final void parseOlderJsonMessages(JSONObject response, int messagesAdded) {

		try {
			int success = response.getInt("success");
			if (success > 0) {
				JSONArray protoArray;
				try {
					protoArray = response.getJSONArray("entries");
				} catch (JSONException e1) {
					// without an entries array the response itself is the single entry
					protoArray = new JSONArray();
					protoArray.put(response);

				}

				if (protoArray.length() > 0) {
					for (int i = protoArray.length() - 1; i >= 0; i--) {
						JSONObject entry = (JSONObject) protoArray.get(i);

						Message message = ParseUtils.parseMessage(entry);

						if (i == 0) {
							messageBeforeDate = message.getDate();
						}

						messages.add(0, message);

					}

					messagesAdapter.notifyDataSetChanged();
				} else {
					// An empty older page means nothing remains above, and onUpdate stops asking
					// for more.
					reachedTop = true;
				}
			}
		} catch (JSONException e) {
		}

	}

	/**
	 * Accepts two response shapes. A "tags" array fills the adapter with strings. If "tags" is
	 * missing, the exception sends control to the "entries" branch, which builds users from
	 * display, thumb and username plus an optional "v" flag, where 1 means verified.
	 */
	final void parseSearchResponse(JSONObject response) {

		try {
			// Parse the response
			int success = response.getInt("success");
			if (success > 0) {

				try {
					JSONArray tags = response.getJSONArray("tags");

					// Recommended tags
					searchAdapter.clear();

					for (int i = 0; i < tags.length(); i++) {
						searchAdapter.add(tags.getString(i));
					}

					searchAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					searchAdapter.clear();
					JSONArray entries = response.getJSONArray("entries");
					for (int i = 0; i < entries.length(); i++) {
						JSONObject e1 = (JSONObject) entries.get(i);
						FeedUserItem feedUser = new FeedUserItem();
						feedUser.setDisplayName(e1.getString("display"));
						feedUser.setThumb(e1.getString("thumb"));
						feedUser.setUserName(e1.getString("username"));
						// "v" is optional. When it is absent, the user keeps the verified state of
						// a fresh FeedUserItem.
						try {
							int verified = e1.getInt("v");
							feedUser.setVerified(verified == 1);
						} catch (JSONException e2) {}
						// Each found user is also added to the cached users, so later one-letter
						// queries can match it locally.
						AppController.getInstance().getCachedUsers().add(feedUser);
						searchAdapter.add(feedUser);
					}
					searchAdapter.notifyDataSetChanged();

				}

			}
		} catch (JSONException e) {
			// Reached when success or entries is missing, or a user lacks a required field. The
			// adapter may already have been cleared at that point.
			DLog.printErrorWithStackTrace(e);
		}

	}

	/**
	 * Lists the names under path_, sorts them, and keeps only directories that hold a small
	 * thumbnail file. An entry is marked uploaded when uploaded.txt exists beside it. File.list
	 * returns null for a missing or unreadable directory, which leaves the list empty.
	 */
	private void populateGallery() {

		dataEntries_.clear();

		String[] files = path_.list();

		GalleryDataEntry entry;
		if (files != null) {
			Arrays.sort(files);

			for (int i = 0; i < files.length; i++) {

				File filC = new File(path_.getPath() + File.separator + files[i] +File.separator +GlobalConstants.g_THUMBNAIL_SMALL);
				if(filC.exists()) {
					entry = new GalleryDataEntry();

					entry.directory = files[i];

					String uploadedFilePath = path_.getPath() + File.separator + files[i] + File.separator + "uploaded.txt";
					if(new File( uploadedFilePath ).exists()) {
						entry.isUploaded = true;
					}

					dataEntries_.add(entry);
				}

			}
		}

	}

	/**
	 * Shows the text at once as an outgoing echo and clears the input, then posts the reply. On
	 * success it fetches entries after messageLastEntryDate, whose parse replaces the echo. On
	 * failure it removes the echo and puts the text back.
	 */
	final void postMessage() {

		final Message message = new Message();
		message.setTextBody(postMessageContent.getText().toString());

		postMessageContent.setText("");

		message.setMessType(MessType.DIRECTION_OUTGOING);

		messages.add(message);
		lastMessageSent = message;
		messagesAdapter.notifyDataSetChanged();

		// Stops the poll timer from issuing its own fetch while the reply is posted; it is cleared
		// again when the reply returns or fails.
		paused = true;


		String url = "https://www.spin-app.example/api/1.3/user/msg/reply?access_token=" + AppController.getInstance().getToken() + "&key="
				+ RestApi.keyForWeb(null);

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				paused = false;
				// The follow-up fetch runs only while an echo is still pending. If lastMessageSent
				// was already cleared, the next poll tick picks up the server copy instead.
				if(lastMessageSent != null) {
					cJsonObjectRequest jsonObjReq = new cJsonObjectRequest(Method.GET,
							MessagingFragment.this.getMessageContinueUrl(), null,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(final JSONObject response) {
									// Removing and nulling the echo here turns the removal step at
									// the start of parseJsonMessages into a no-op.
									messages.remove(lastMessageSent);
									lastMessageSent = null;
									parseJsonMessages(response,false);

								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});
					paused = false;
					AppController.getInstance().addToRequestQueue(jsonObjReq);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				paused = false;
				// Clears the shared field only if it still points at this message, so an echo from
				// a later send is not lost.
				if (lastMessageSent == message) lastMessageSent = null;
				messages.remove(message);
				messagesAdapter.notifyDataSetChanged();
				// The text is restored only into an empty field, so anything typed since the send
				// is kept.
				if (postMessageContent.length() == 0) postMessageContent.setText(message.getTextBody());
			}
		};

		// Supplies the conversation uid and the text as request parameters for the reply POST.
		cJsonObjectRequest getMsgRequest = new cJsonObjectRequest(Request.Method.POST, url, null, successListener, errorListener)
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();

				params.put("uid", id);
				params.put("text", message.getTextBody());

				return params;
			}
		};

		AppController.getInstance().addToRequestQueue(getMsgRequest);


	}

	/**
	 * Registers the list view with AppController, hides the action bar, starts polling if no Timer
	 * exists, and refreshes participants for an existing conversation.
	 */
	private void resumeWithVisibility() {

		AppController.getInstance().setActiveListView(messagingListView);

		if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.hide();
			if (timer == null) startTimer();
			if (!isNewMessage) fetchParticipants();
		}
	}

	/**
	 * Queries shorter than two characters filter the cached users locally, and the empty string
	 * shows the whole cached list. Longer queries are URL-encoded and sent to the user search at
	 * offset 0. For example, "a" stays local and "an" goes to the server.
	 */
	final void searchForString(String query) {

		setDropDownHeight();

		if (query.length() < 2) {
			// Clear the list
			searchAdapter.clear();
			CachedUsers cachedUsers = AppController.getInstance().getCachedUsers();
			searchAdapter.setUserList(cachedUsers.getFilteredList(query));
		} else {
			// Get the search string
			int method = Method.GET;
			
			String queryEncoded;
			try {
				queryEncoded = URLEncoder.encode(query, "UTF-8");
			} catch(UnsupportedEncodingException uee) {
				// If UTF-8 encoding is unavailable, the raw query is placed in the URL unencoded.
				queryEncoded = query;
			}
			
			String url = "https://www.spin-app.example/api/1.1/" + "user/" + "search?access_token=" + AppController.getInstance().getToken() + "&offset=0&query=" + queryEncoded;

			cJsonObjectRequest jsonObjReq = new cJsonObjectRequest(method, url, null,
					// this is the listener to respond to
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							parseSearchResponse(response);
						}
					}, new Response.ErrorListener() {

				// Search errors are ignored, so the dropdown keeps showing its previous results.
				@Override public void onErrorResponse(VolleyError error) {
				}
			});

			AppController.getInstance().addToRequestQueue(jsonObjReq);

		}
	}

	/**
	 * Sizes the dropdown to the visible window frame minus 96 dp of chrome. Once any recipient has
	 * been selected, a further 48 dp is subtracted.
	 */
	final void setDropDownHeight() {
		Rect rect = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		if (searchAdapter.isSelectedUserListEmpty()) searchInput.setDropDownHeight(rect.height() - UIHelper.convertDpToPixel(96));
		else
			searchInput.setDropDownHeight(rect.height() - UIHelper.convertDpToPixel(96) - UIHelper.convertDpToPixel(48));
		searchInput.setDropDownVerticalOffset(-1);
	}

	/**
	 * Falls back to the default title string when the name is null or empty.
	 */
	private void setTitle() {
		if (conversationName != null && !conversationName.isEmpty()) {
			titleView.setText(conversationName);
		} else {
			titleView.setText(getResources().getString(R.string.messages_conversation_name_default));
		}

	}

	/**
	 * New conversations hide the info button, show the recipient field, and make send create the
	 * conversation. Existing ones hide the field, show the title and info button, and make send
	 * post a reply. Every click checks the access token first and logs out if it is invalid.
	 */
	final void setUI() {

		if (isNewMessage) {
			infoBtn.setVisibility(View.INVISIBLE);
			titleView.setText(getResources().getString(R.string.messaging_header_title).toUpperCase());
			searchInput.setVisibility(View.VISIBLE);

			postMessageTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (IOHelper.verifyAccessToken()) startConversation();
					else
						AppController.getInstance().logout();
				}
			});

		} else {
			searchInput.dismissDropDown();
			searchInput.setVisibility(View.INVISIBLE);
			infoBtn.setVisibility(View.VISIBLE);
			setTitle();

			infoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (IOHelper.verifyAccessToken()) {
						// Open the conversation info
						Bundle data = new Bundle();
						data.putString("name", conversationName);
						// The flag is passed as the string "true" or "false", not as a boolean
						// extra.
						data.putString("receiveNotifications", receiveNotification + "");

						String url = MessagingInfoFragment.getParticipants();
						data.putString("url", url);
						data.putString("conversationId", id);

						// Participant usernames joined with "~", the same format getUserNames
						// produces.
						String nameFlatList = "";
						if (participants != null) {
							for (int i = 0; i < participants.size(); i++) {
								nameFlatList += participants.get(i).getUserName();
								if (i != participants.size() - 1) {
									nameFlatList += "~";
								}
							}
						}
						data.putString("flat_list", nameFlatList);

						MessagingInfoFragment editFragment = new MessagingInfoFragment();
						editFragment.setArguments(data);

						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						// Added over the container with a back-stack entry, so Back returns to
						// this conversation.
						ft.add(R.id.FrameLayout1, editFragment);
						ft.addToBackStack(null);
						ft.commit();
					} else
						AppController.getInstance().logout();
				}
			});

			postMessageTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (IOHelper.verifyAccessToken()) postMessage();
					else
						AppController.getInstance().logout();
				}
			});

		}
	}

	final void startConversation() {

		startConversation(false);

	}

	private void startConversation(final boolean isQuickLansatorSending) {

		// The text is captured before the field is cleared below, because getParams runs later
		// when the request is sent.
		final String conversationStartMsg = postMessageContent.getText().toString();

		// A non-zero marker, so polls before the first real entry send after=1.
		messageLastEntryDate = 1;
		paused = true;

		String url = "https://www.spin-app.example/api/1.3/user/msg/make?access_token=" + AppController.getInstance().getToken() + "&key="
				+ RestApi.keyForWeb(null);

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {
					int status = response.getInt("success");

					if (status > 0) {

						// The new conversation's uid sits inside the "entries" object, not at the
						// top level.
						id = response.getJSONObject("entries").getString("uid");

						// Once the server returns an id the conversation exists, so setUI switches
						// to the existing-conversation layout.
						isNewMessage = false;

						setUI();
						fetchParticipants();

						if (lastMessageSent != null) {
							messages.remove(lastMessageSent);
							lastMessageSent = null;
							messagesAdapter.notifyDataSetChanged();
						}

						// Loads the newest page as an initial load, which sets both
						// messageBeforeDate and messageLastEntryDate from the new conversation.
						cJsonObjectRequest jsonObjReq = new cJsonObjectRequest(Method.GET,
								MessagingFragment.this.getMessageNowURL(), null,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(final JSONObject response) {
										parseJsonMessages(response,true);
									}
								}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {

							}
						});
						paused = false;
						AppController.getInstance().addToRequestQueue(jsonObjReq);

					}
				} catch (JSONException e) {
				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};

		cJsonObjectRequest getMsgRequest = new cJsonObjectRequest(Request.Method.POST, url, null, successListener, errorListener)
		{
			@Override
			protected Map<String, String> getParams()
			{
				// Sends the "~"-joined recipient usernames and the captured first message.
				Map<String, String> params = new HashMap<String, String>();

				params.put("users", getUserNames());
				params.put("msg", conversationStartMsg);

				return params;
			}
		};

		AppController.getInstance().addToRequestQueue(getMsgRequest);

		// The dropdown is closed and the input cleared as soon as the request is queued, without
		// waiting for the response.
		searchInput.dismissDropDown();
		postMessageContent.setText("");

	}

	/**
	 * The Handler binds to the calling thread's looper. The TimerTask runs on the Timer's own
	 * thread and posts each tick to that Handler, so requests and list changes happen on the
	 * thread that created the views. The first tick runs immediately, and later ticks follow every
	 * POLLING_INTERVAL_MESSAGES milliseconds.
	 */
	private void startTimer() {
		final Handler handler = new Handler();
		timer = new Timer();
		paused = false;
		TimerTask pollTask = new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					public void run() {
						if (!paused) {

							cJsonObjectRequest jsonObjReq = new cJsonObjectRequest(Method.GET,
									MessagingFragment.this.getMessageContinueUrl(), null,
									new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(final JSONObject response) {
											parseJsonMessages(response,false);
										}
									}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {

								}
							});
							paused = false;
							AppController.getInstance().addToRequestQueue(jsonObjReq);

						}

					}
				});
			}
		};
		timer.schedule(pollTask, 0, GlobalConstants.POLLING_INTERVAL_MESSAGES);

	}

	/**
	 * While composing, the send bar appears only after at least one recipient is selected. In an
	 * existing conversation it is always visible.
	 */
	final void updateSendLayoutVisibility() {
		if (isNewMessage) {
			sendLayout.setVisibility(searchAdapter.getSelectedUserList().size() > 0 ? View.VISIBLE : View.GONE);
		} else {
			sendLayout.setVisibility(View.VISIBLE);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////// Includes Overlay
	// //////////////////////////////////////////////////////////////////////////////////////////////////////

	public void initGallery() {
		// Clears the gallery-changed flag, then builds a fresh adapter and processor and fills the
		// grid from disk.
		GlobalFlags.galleryChanged = false;

		imageAdapter = new ImageAdapter(getActivity());

		if (path_ == null) path_ = new File(IOHelper.getLansatorDirectory());

		if (dataEntries_ == null) dataEntries_ = new ArrayList<GalleryDataEntry>();

		setImageList(0);

		mLansatorProcessor = new LansatorProcessor(getActivity(), true);

		// set up a clicklistener for called for a single view in the gridview
		clickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

				// Reverses the grid position. With 5 entries, position 0 maps to index 4, the last
				// directory in sorted order.
				final int lansatorIndexSelected = dataEntries_.size() - 1 - position;
				final String selectedLansatorFilename = dataEntries_.get(lansatorIndexSelected).directory;
				final String lansatorLocalDir = IOHelper.getLansatorDirectory();
				
				if(IOHelper.verifyLansatorThenInform(lansatorIndexSelected, lansatorLocalDir, selectedLansatorFilename, getActivity())) {
					
					selectedIndex = position;

					// No other entities can be listening to events on the
					// grid which is being displayed.
					gridView_.setOnItemClickListener(null);
					// The result returns to onActivityResult under request code 100, which also
					// reattaches clickListener.
					startFullscreenActivity();
				}
			}

		};

		gridView_.setOnItemClickListener(clickListener);
		gridView_.setAdapter(imageAdapter);
		gridView_.setChoiceMode(CustomGridView.CHOICE_MODE_MULTIPLE);

	}

	/**
	 * Reattaches the grid listener for every result. For code 100 with RESULT_OK (-1), it reads
	 * the returned directory and slice count (default 1), then starts an UploadLansatorTask tagged
	 * with this conversation's uid on the thread pool.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		gridView_.setOnItemClickListener(clickListener);

		switch (requestCode) {
			//Receiving info back from the fullscreen fragment if returning after an intent to upload
			case 100:
				if (resultCode == -1) {

					final String directoryName = data.getStringExtra("fullscreen_return_upload_lansator_dir");
					final int returnedSlices = data.getIntExtra("fullscreen_return_upload_lansator_slices", 1);

					if (directoryName != null && !directoryName.equals("")) {
						hideKeyboard();

						UploadItemSettings uploadItemSettings = new UploadItemSettings();
						uploadItemSettings.setMessageUID(id);

						int encoderUsedForRecording = IOHelper.BAD_ENCODER_FLAG;

						uploadLansatorTask = new UploadLansatorTask(uploadItemSettings, directoryName,
								returnedSlices,
								IOHelper.calculateTotalBytesToBeUploaded(directoryName, returnedSlices),
								"m",
								encoderUsedForRecording,
								"", 0f, 0f);

						Message sendingMessage = new Message();
						sendingMessage.setMessType(MessType.LANSATOR_UPLOAD);
						sendingMessage.setUploadLansatorTask(uploadLansatorTask);
						sendingMessage.setThumb(IOHelper.getLansatorDirectory() + File.separator + directoryName + File.separator
								+ GlobalConstants.g_THUMBNAIL_SMALL);
						messages.add(sendingMessage);
						// Storing the placeholder as the echo lets the next parsed page remove it.
						// Resetting uploadMessageAdded lets parseJsonMessages add a single fresh
						// placeholder while the task is still RUNNING.
						lastMessageSent = sendingMessage;
						uploadMessageAdded = false;
						uploadLansatorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						messagesAdapter.notifyDataSetChanged();
						
						// For a new conversation the conversation is created first. setUI
						// switches to the existing-conversation layout once the server
						// returns an id.
						if(isNewMessage) startConversation(true);

					}
				}

				break;
			default:
				break;
		}
	}

	/**
	 * When the transition ends, this sets isAfterAnimation and flushes any deferred refresh. On
	 * enter, if the gallery list was never created, it detaches and reattaches the fragment, which
	 * rebuilds its view. If the resource is not found, the method returns null and no end callback
	 * runs.
	 */
	@Override
	public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim)
	{
		// load the animation
		Animator anim = null;

		try {
			anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
			// handle the event in the animation listener
			anim.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animator) {
					isAfterAnimation = true;

					if (isPendingDisplay) {
						messagesAdapter.notifyDataSetChanged();
						isPendingDisplay = false;
					}

					if (enter && dataEntries_ == null) {
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						// The same detach and reattach is committed normally on HONEYCOMB and
						// later, and with commitAllowingStateLoss below that.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							ft.detach(MessagingFragment.this).attach(MessagingFragment.this).commit();
						} else {
							ft.detach(MessagingFragment.this).attach(MessagingFragment.this).commitAllowingStateLoss();
						}
					}
				}
			});
		} catch (Resources.NotFoundException e) {
			// no animation found
			anim = null;
		}
		return anim;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created on every view creation, so parseJsonParticipants and the info button never see
		// null.
		participants = new ArrayList<FeedUserItem>();
		Bundle args = getArguments();
		if (args != null) {
			id = args.getString("id");
			if (id.isEmpty()) isNewMessage = true;

			conversationName = args.getString("conversationName");
			receiveNotification = args.getBoolean("receiveNotification");
		} else
			isNewMessage = true;

		if (isNewMessage) DLog.d("AppEvent", LogIndicatorType.FY_MESSAGING_NEW_CREATED.getMessage());
		else
			DLog.d("AppEvent", LogIndicatorType.FY_MESSAGING_OPENED.getMessage());

		View view = inflater.inflate(R.layout.content_main_msg, container, false);

		sendLayout = view.findViewById(R.id.sendLayout);
		// Without a navigation bar, the extra bottom padding under the send bar is removed.
		if (!UIHelper.hasNavBar(getActivity())) view.findViewById(R.id.sendLayoutBottomPadding).setVisibility(View.GONE);

		// A fresh list is created for each view, and the new adapter wraps this same instance.
		messages = new ArrayList<Message>();

		messagingListView = (ListView) view.findViewById(R.id.messages_list_view);

		// set the adapter
		messagesAdapter = new MessageAdapter((TabActivity) getActivity(), messages);
		messagingListView.setAdapter(messagesAdapter);

		messagingListView
			.setOnDetectScrollListener(new OnDetectScrollListener() {

				@Override
				public void onDown() {

				}

				@Override
				public void onUp() {

				}

				// Requests an older page when the first row is visible, no load is running, the
				// top has not been reached, and the list has at least one message.
				@Override
				public void onUpdate() {
					if (!isLoadingOldMessages) {
						if (!reachedTop && messagingListView.getFirstVisiblePosition() == 0) {
							if (messages.size() > 0) {
								fetchOlderMessages(messages.size());
							}
						}
					}
				}
			});

		postMessageTextView = (TextView) view.findViewById(R.id.postMessage);

		postMessageContent = (EditText) view.findViewById(R.id.postMessageContent);

		postMessageContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Moves the caret to the end of the existing text whenever the input gains
					// focus.
					postMessageContent.setSelection(postMessageContent.getText().length());
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)infoBtn.setAlpha(0.5f);
				} else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)infoBtn.setAlpha(1f);
				}
			}
		});

		msgInclude = (View) view.findViewById(R.id.msgInclude);
		msgInclude.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Opens a popup screen-width minus 32 px wide and 700 px tall. Its grid is looked
				// up and filled only after the layout is inflated, because initGallery needs
				// gridView_. A second click closes the popup through hideKeyboard.
				if (!isIncludeListVisible) {

					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(postMessageContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					View layout = inflater.inflate(R.layout.local_fyuses_layout, null, false);

					layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

					popupMessage = new PopupWindow(layout, getResources().getDisplayMetrics().widthPixels -32, 700);

					popupMessage.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							isIncludeListVisible = false;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)infoBtn.setAlpha(1f);
						}
					});

					popupMessage.setOutsideTouchable(false);
					// The focusable popup takes key and touch input while shown. The dismiss
					// listener resets the toggle flag and the info button's alpha.
					popupMessage.setFocusable(true);
					popupMessage.showAtLocation(v, Gravity.CENTER_HORIZONTAL, 0, 0);
					popupMessage.update(popupMessage.getWidth(), popupMessage.getHeight());

					isIncludeListVisible = true;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) infoBtn.setAlpha(0.1f);

					ComponentUtils.hideSoftKeyboard(getActivity());

					gridView_ = (CustomGridView) layout.findViewById(R.id.grid_view);
					initGallery();

				} else {
					hideKeyboard();
					isIncludeListVisible = false;
				}

			}

		});

		usersTextView = (TextView) view.findViewById(R.id.users);

		// Clicking this view opens the recipient search through invite.
		view.findViewById(2131755301).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invite();
			}
		});

		infoBtn = view.findViewById(R.id.settings);

		titleView = (TextView) view.findViewById(R.id.conversationTitle);

		searchInput = (NewMessageAutoCompleteTextView) view.findViewById(R.id.userSearchField);

		// Turns off suggestions and sets a zero threshold, so the dropdown can show without any
		// typed text.
		int flags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		searchInput.setInputType(searchInput.getInputType() | flags | InputType.TYPE_TEXT_VARIATION_FILTER
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchInput.setThreshold(0);

		searchAdapter = new MultipleSelectionSearchAdapter(getActivity(), R.layout.multi_line_list_item);

		searchInput.setAdapter(searchAdapter);
		searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Moves the tapped user into the selection, clears the field, then resizes the
				// dropdown and the send bar for the new state.
				FeedUserItem feedUserItem = searchAdapter.getItemAt(position);
				searchAdapter.addToSelectedUserList(feedUserItem);
				searchInput.setText("");
				setDropDownHeight();
				updateSendLayoutVisibility();
			}
		});

		// One handler shared by four views to focus the recipient field. The search field's own
		// listener is replaced further down by one that shows the dropdown.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.requestFocus();
				searchInput.didTouchFocusSelect();
				ComponentUtils.showSoftKeyboard(getActivity());
			}
		};

		View titleLayout = (View) view.findViewById(R.id.titleLayout);
		View searchInputLayout = (View) view.findViewById(R.id.searchInputLayout);

		searchInput.setOnClickListener(clickListener);
		titleLayout.setOnClickListener(clickListener);
		usersTextView.setOnClickListener(clickListener);
		searchInputLayout.setOnClickListener(clickListener);

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				// When the field becomes empty and no pending replacement is expected, the last
				// selected user is taken back out of the selection and its username becomes
				// editable text.
				if (!searchInput.willPendingTextBeReplaced() && s.length() == 0) {
					FeedUserItem feedUserItem = searchAdapter.getLastItem();
					if (feedUserItem != null) {
						searchAdapter.removeLastItem();
						searchInput.setText(feedUserItem.getUserName());
						searchInput.setSelection(feedUserItem.getUserName().length());
						updateSendLayoutVisibility();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String userNameText = s.toString();
				// Every text change runs a search, so typing past one character issues a network
				// request per keystroke.
				searchForString(userNameText);
			}
		});

		searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((NewMessageAutoCompleteTextView) v).showDropDown();
			}
		});

		searchInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Handles delete on an empty field that has a pending replacement. It returns
				// false, so the default key handling still runs.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (searchInput.willPendingTextBeReplaced() && searchInput.length() == 0) {
						FeedUserItem feedUserItem = searchAdapter.getLastItem();
						if (feedUserItem != null) {
							searchAdapter.removeLastItem();
							searchInput.setText(feedUserItem.getUserName());
							searchInput.setSelection(feedUserItem.getUserName().length());
							updateSendLayoutVisibility();
						}
					}
				}
				return false;
			}
		});

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done or Search accepts the typed text only when it matches a username in the
				// adapter. On a match the event is consumed; otherwise it is left to default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
					FeedUserItem feedUserItem;
					if ((feedUserItem = searchAdapter.getMatchingUserNameItem(v.getText().toString())) != null) {
						searchAdapter.addToSelectedUserList(feedUserItem);
						searchInput.setText("");
						setDropDownHeight();
						updateSendLayoutVisibility();
						ComponentUtils.hideSoftKeyboard(getActivity());
						return true;
					}
				}
				return false;
			}
		});

		Point windowSize = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(windowSize);
		// The dropdown spans the full display width.
		searchInput.setDropDownWidth(windowSize.x);

		updateSendLayoutVisibility();

		setUI();

		// Composing screens load nothing here, because their history is fetched only after
		// startConversation returns an id.
		if (!isNewMessage) fetchMessages(true);

		return view;
	}

	@Override
	public void onDestroy() {
		// Dismisses the popup and hides the keyboard both here and in onDestroyView.
		hideKeyboard();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		hideKeyboard();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Polling stops here and in onStop. onResume restarts it only while the fragment is
		// visible.
		cancelTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fragment that is hidden when resumed does not start polling or refresh participants.
		if (isVisible()) resumeWithVisibility();
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelTimer();
	}

	/**
	 * Rebuilds the grid adapter from disk in reverse directory order, decoding each small
	 * thumbnail on the calling thread. Thumbnails that fail to decode are skipped, and exceptions
	 * are logged. If path_ does not exist, the adapter is left as it was.
	 */
	public void setImageList(int position) {

		if (path_.exists()) {
			populateGallery();
			lastNumFiles = dataEntries_.size();

			imageAdapter.resetList();

			Bitmap bm = null;
			GalleryLocalItem localLansatorEntry;

			if (dataEntries_.size() > 0) {
				for (int i = dataEntries_.size() - 1; i >= 0; i--) {
					try {
					bm = BitmapFactory.decodeFile(path_.getPath() + File.separator + dataEntries_.get(i).directory + File.separator
							+ GlobalConstants.g_THUMBNAIL_SMALL);
						if(bm != null) {
							//create local entry
							localLansatorEntry = new GalleryLocalItem();
							localLansatorEntry.setBitmap(bm);
							localLansatorEntry.setUploaded(dataEntries_.get(i).isUploaded);
							imageAdapter.addToList(localLansatorEntry);
						}
					} catch (Exception e) {
						DLog.e("setImageList", "Exception: " + e.toString());
					}

				}
			}

		}

		// The adapter is set again even when the directory is missing.
		gridView_.setAdapter(imageAdapter);

	}

	/**
	 * Passes the chosen directory, the lansator root and a "Message" creator tag. Request code 100
	 * is the case onActivityResult handles.
	 */
	void startFullscreenActivity() {
		final Intent startFullscreenActivityIntent = new Intent(getActivity(), FullScreenActivity.class);
		// spot which lansator disk files the fullscreen activity should load
		final String presentlySelectedLansator = dataEntries_.get(dataEntries_.size() - 1 - selectedIndex).directory;
		startFullscreenActivityIntent.putExtra("lansator_id", presentlySelectedLansator);
		startFullscreenActivityIntent.putExtra("lansator_dir", IOHelper.getLansatorDirectory());
		startFullscreenActivityIntent.putExtra("creator", "Message");
		startActivityForResult(startFullscreenActivityIntent, 100);
	}
}
