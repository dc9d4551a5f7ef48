/*
 * Shows the comments of the item whose "id" arrives in the intent extras and lets the user post a
 * new one. getComments queues a Volley GET that getURL builds from the shared offset and page
 * length. parseJson appends the returned entries to commentItems, advances offset and toggles the
 * empty-state view. Posting sends the text by POST to postURL; on a positive success value the
 * list and offset are reset and the first page is fetched again. startLoading and stopLoading
 * bracket each fetch with the progress spinner.
 */
package com.beltevik.lansator.comments;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.feed.CommentItem;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.feed.OnDetectScrollListener;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends Activity  {
	
	/**
	 * Backing list shared with listAdapter, so entries added or cleared here appear once the
	 * adapter is notified.
	 */
	ArrayList<CommentItem> commentItems;
    private CommentListAdapter listAdapter;
    
    CommentsListView theListView;
	
	private ProgressBar loadingView;
	private RelativeLayout nocomments;
	
	final String BASE_URL = "https://api.sharing-app.example/api/1.1/data/comment/";

	/**
	 * Page size sent with every fetch. offset is the index of the next entry to request and grows
	 * by each page's entry count.
	 */
	final int length = 16;
	int offset = 0;
	final String TAG = "CommentsActivity";
	
	/**
	 * Set once a fetch returns no entries.
	 */
	Boolean reachedBottom = false;	
	
	private Boolean isLoading = false;
	
	String id = "";
		
	public String getId() {
		return id;
	}
	
	final void getComments(){
		getComments(false);		
	}
	
	/**
	 * This method gets the comments
	 * @param isScroll
	 */
    private void getComments(Boolean isScroll){
		// The spinner is shown before queuing; the response and error callbacks both call
		// stopLoading.
		startLoading();
		cJsonObjectRequest jsonObjReq = new cJsonObjectRequest(
				Request.Method.GET, getURL(id), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						
						VolleyLog.b(TAG, "Response: "
								+ response.toString());
												
						if (response != null) {
							stopLoading();
							parseJson(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(
							VolleyError error) {
						VolleyLog.b(TAG, "Error: "
								+ error.getMessage());
						
						stopLoading();
					}
				});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(
				jsonObjReq);
	} 
	
	/**
	 * This method returns the comments URL
	 * @param id
	 * @return
	 */
	private String getURL(String id){
		// With id "42", offset 16 and length 16 this gives base + "get/42?offset=16&length=16",
		// plus "&access_token=" and the token when logged in.
		String url = BASE_URL + "get/" + id;
		url+="?offset="+offset+"&length=" +length;
		
		if(AppController.isLogged())
			url+="&access_token="+AppController.getInstance().getMe().getToken();
		return url;
	}
	
	/**
	 * This method parses through the JSON response to get various
	 * elements such as comments and user details
	 * @param response
	 */
	final void parseJson(JSONObject response){
		try {
			
			JSONArray array = response.getJSONArray("entries");
			// offset grows by the page size, so a first page of 16 entries sets it to 16 and the
			// next fetch starts there.
			if(array.length()>0)
				offset+=array.length();
			
			// An empty page marks the end of the comments and shows the empty-state view.
			if(array.length()==0){
				reachedBottom = true;
			}
			
			if(array.length()>0)			
				nocomments.setVisibility(View.GONE);
			else
				nocomments.setVisibility(View.VISIBLE);

		
			// Parsing json
			if(array.length()>0)
			for (int i = array.length()-1; i>=0; i--) {

					// Entries are walked from last to first, so they are appended in reverse
					// response order. A missing or mistyped field throws JSONException, which ends
					// parsing at that entry and skips notifyDataSetChanged.
					JSONObject commentObj = (JSONObject) array.get(i);
					
					CommentItem comment = new CommentItem();
					comment.setComment(commentObj.getString("content"));
					comment.setDate(commentObj.getInt("date"));
					
					FeedUserItem theUser = new FeedUserItem();
					theUser.setUserName(commentObj.getString("username"));
					theUser.setDisplayName(commentObj.getString("display"));
					theUser.setThumb(commentObj.getString("thumb"));
					comment.setUser(theUser);
										
					commentItems.add(comment);
				
			}
			
			listAdapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
			DLog.printErrorWithStackTrace(e);
		}
		
		
	}
	
	
	/**
	 * Here the token is the first query parameter, so it begins with "?" rather than "&".
	 */
	final String postURL(String id){
		String url = BASE_URL + "post/" + id;

		if(AppController.isLogged())
			url+="?access_token="+AppController.getInstance().getMe().getToken();

		return url;
	}
	
	private void scrollToBottom(){
		// Posting to the list's queue runs the selection after pending layout, so getCount
		// includes items just added.
		theListView.post(new Runnable() {
		    @Override
		    public void run() {
		    	theListView.setSelection(theListView.getCount() - 1);
		    }
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
    
    private void startLoading(){
		isLoading = true;
		loadingView.setVisibility(View.VISIBLE);		
	}
		
	/**
	 * Called from both callbacks of getComments; isLoading mirrors the spinner's visibility.
	 */
	final void stopLoading(){
		isLoading = false;
		loadingView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent();
		
		// Requires extras holding "id"; when getExtras() is null this throws. A missing "comments"
		// reads as 0.
		id = getIntent().getExtras().getString("id");
		int comments = getIntent().getExtras().getInt("comments");
		
		setContentView(R.layout.comments);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		if(inflater!=null){
			View v = inflater.inflate(R.layout.actionbar_light, null);
			// A NullPointerException from a missing action bar or missing custom views leaves the
			// default bar in place.
			try{
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(v);						
			
			findViewById(R.id.actionCommentsSearch);
			findViewById(R.id.hashSearchText);
			
			ImageView comment = (ImageView) findViewById(R.id.commentsActionButton);
			LatoTextView title = (LatoTextView) findViewById(R.id.actionTitle);
			comment.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
			title.setText("COMMENTS");
			}
			catch(NullPointerException e)
			{
				
			}
		}
	
		
		theListView = (CommentsListView) findViewById(R.id.list);
		loadingView = (ProgressBar) findViewById(R.id.data_loading);
		TextView postComment = (TextView) findViewById(R.id.postComment);
		nocomments = (RelativeLayout)findViewById(R.id.nocomments);
		
		// The count passed in picks the first state: zero shows the empty view before any fetch,
		// and parseJson sets it again when the first page arrives.
		if(comments>0)
			nocomments.setVisibility(View.GONE);
		else
		{
			nocomments.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}
		
		final EditText postCommentContent = (EditText) findViewById(R.id.postComment_content);
				
		theListView.setOnDetectScrollListener(new OnDetectScrollListener() {
			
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
			public void onScrolling(int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
				
			}
			
			@Override
			public void onOverScrolledTop() {
				
			}
			
			@Override
			public void onOverScrolled(int oldX) {
				
			}
			
			@Override
			public void onFling() {
				
			}
			
			@Override
			public void onFlingFromPosition(int startPosition) {
				
			}
			
			@Override
			public void onDownScrolling() {
				
			}
			
			@Override
			public void onBottom() {
				
			}
			
			@Override
			public void onAlmostBottom() {
				
			}
		});
		
		// The list and adapter are created before the getComments call at the end, because
		// parseJson adds to commentItems and notifies listAdapter.
		commentItems = new ArrayList<CommentItem>();
		listAdapter = new CommentListAdapter(
				this, commentItems);
		theListView.setAdapter(listAdapter);
		
		postComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String content = postCommentContent.getText().toString();
				// Empty input sends nothing. The field is cleared before the request, and the text
				// is put back if the post fails.
				if(content.length()>0){
					ComponentUtils.hideSoftKeyboard(CommentsActivity.this,2);
					postCommentContent.setText("");

					// Request a string response from the provided URL.
					StringRequest stringRequest = new StringRequest(Request.Method.POST, postURL(id),
					            new Response.Listener<String>() {
					    @Override
					    public void onResponse(String response) {					    	
					        try {
					        	if(response!=null){
					        		JSONObject resp = new JSONObject(response);
					        		// A positive value sets offset back to 0 and empties the list,
					        		// so the refetch rebuilds it from the first page. A zero or
					        		// negative value leaves the list as it is, and the cleared
					        		// text is not put back.
					        		if(resp.getInt("success")>0){
					        			offset = 0;
					        			commentItems.clear();
					        			listAdapter.notifyDataSetChanged();
					        			getComments();
					        		}
					        	}
							} catch (JSONException e) {
								DLog.printErrorWithStackTrace(e);
							}
					    }
					}, new Response.ErrorListener() {
					    @Override
					    public void onErrorResponse(VolleyError error) {
					    	postCommentContent.setText(content);
					    }
					}){
						 @Override
						 protected Map<String,String> getParams(){
						     Map<String,String> params = new HashMap<String, String>();  
						     try {
								// The content is URL-encoded with UTF-8 before being placed in the
								// form map. If encoding throws, the exception is logged and params
								// goes out without a content entry.
								params.put("content", URLEncoder.encode(content, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								DLog.printErrorWithStackTrace(e);
							}
						     
						     return params;
						 }
					};
					// Add the request to the RequestQueue.
					AppController.getInstance().addToRequestQueue(stringRequest);
				}
			}
		});
		
		// First page fetch, made once all views, the adapter and the post listener exist.
		getComments();
		 
	}

	
}
