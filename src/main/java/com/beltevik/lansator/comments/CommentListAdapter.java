/*
 * Binds a list of comment items to list rows and turns taps on each row into delete, report, reply
 * or profile actions. getView decides for each row whether the logged-in user wrote the comment.
 * Together with the adapter-wide isOwnLansator flag from setOwnLansator, that choice picks a
 * delete or a report badge. Each badge opens a confirmation dialog whose positive button calls
 * deleteComment or reportComment, and both send their request through the app's data service.
 * Reply actions go to the CommentCallback given to setCallback and are dropped while none is set.
 */
package com.beltevik.lansator.comments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.events.EventProfileIconClicked;
import com.beltevik.lansator.feed.CommentItem;
import com.beltevik.lansator.feed.FeedFullScreenActivity;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.CustomDateUtils;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.ViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {
	/**
	 * Used for dialogs, resources and the inflater, and checked with instanceof to tell a
	 * FeedFullScreenActivity host apart.
	 */
	Activity context;

	/**
	 * Holds the caller's list as passed, so a removal in deleteComment also changes the list the
	 * caller holds.
	 */
	List<CommentItem> commentItems;

	private LayoutInflater inflater;

	/**
	 * When true, every row gets the delete badge whoever wrote the comment; stays false until
	 * setOwnLansator is called.
	 */
	private boolean isOwnLansator = false;

	/**
	 * Lets the anonymous Volley listener in deleteComment reach this adapter to call
	 * notifyDataSetChanged.
	 */
	CommentListAdapter self = this;

	/**
	 * Null until setCallback; every reply listener checks for null before forwarding.
	 */
	CommentCallback callback = null;

	public CommentListAdapter(Activity c, List<CommentItem> commentItems) {
		this.commentItems = commentItems;
		context = c;
	}

	/**
	 * The dialog cannot be dismissed by tapping outside it, and only the positive button deletes.
	 * isOwnComment is passed through unchanged to deleteComment.
	 */
	final void createDeleteCommentDialog(final CommentItem item, final boolean isOwnComment){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.is_that_okay) )
				.setTitle(context.getResources().getString(R.string.delete_comment))
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						CommentListAdapter.this.deleteComment(item, isOwnComment);
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	final void createReportCommentDialog(final CommentItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.is_that_okay) )
				.setTitle(context.getResources().getString(R.string.report_comment_dialogue_title))
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.report_comment_dialogue_button),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						CommentListAdapter.this.reportComment(item);
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The row is removed only when the response parses as JSON with an integer "success" above 0.
	 * For example, success 0, a null response, unparsable JSON or a network error all leave the
	 * list as it was. The removal runs in the response callback, so the row stays visible until
	 * the server answers.
	 */
	final void deleteComment(final CommentItem item, final boolean isOwnComment){

		AppController.getInstance().getDataService().deleteComment(item.getId(), isOwnComment, new Response.Listener<String>() {
			@Override
		    public void onResponse(String response) {
				try {
					if (response != null) {
				        JSONObject getResponse = new JSONObject(response);
				        if (getResponse.getInt("success") > 0) {
							commentItems.remove(item);
							self.notifyDataSetChanged();
							// Keeps the comment counter of a full-screen host in step with the
							// shortened list.
							if (context instanceof FeedFullScreenActivity){
								((FeedFullScreenActivity) context).decreaseCommentNumber();
							}
				        }
			        }
				} catch (JSONException e) {
					DLog.printErrorWithStackTrace(e);
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
			}
		});

	}

	/**
	 * The response is only parsed; a report never changes the list or the rows.
	 */
	final void reportComment(CommentItem item) {

		AppController.getInstance().getDataService().reportComment(item.getId(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					try {
				        JSONObject getResponse = new JSONObject(response);
				        getResponse.getInt("success");
			        } catch (JSONException e) {
						DLog.printErrorWithStackTrace(e);
					}
		        }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
			}
		});
		
	}

	@Override
	public int getCount() {
		return commentItems.size();
	}

	@Override
	public Object getItem(int position) {
		return commentItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift down for the rows after a deleted comment.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Created on the first getView call and reused for all later rows.
		if (inflater == null)
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are recycled, so the badge image, click listeners and reply visibility below are
		// assigned in both branches for the current item.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_row_comments, null);
		final CommentItem item = commentItems.get(position);

		View deleteBtn = ViewHolder.get(convertView, R.id.delete_btn);
		ImageView reportOrDeleteBtn = (ImageView) ViewHolder.get(convertView, R.id.report_or_delete_btn);

		View replyBtnContainer = ViewHolder.get(convertView, R.id.reply_btn_container);
		View replyBtn = ViewHolder.get(convertView, R.id.comment_reply_button);

		boolean isOwnComment = false;
		
		// Own comment only when a user is logged in and the stored username equals the author's
		// username exactly (case-sensitive equals).
		if (AppController.isLogged() && AppController.getInstance().getUsernameFromPreferences().
			equals(item.getUser().getUserName())) {
			isOwnComment = true;
		} 
		
		// Delete replaces report when the viewer owns either the lansator or the comment.
		// isOwnComment tells the service which of the two cases applies.
		if (isOwnLansator || isOwnComment) {
			deleteBtn.setVisibility(View.VISIBLE);
			reportOrDeleteBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.delete_badge));
			// The anonymous listener needs an effectively final copy of the flag.
			final boolean finalIsOwnComment = isOwnComment;
			reportOrDeleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createDeleteCommentDialog(item, finalIsOwnComment);
				}
			});
		} else {
			reportOrDeleteBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.report_badge));
			reportOrDeleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createReportCommentDialog(item);
				}
			});
		}

		LinearLayout line = (LinearLayout) ViewHolder.get(convertView, R.id.line);

		// Forces the row line to the parent's current width each time a row is bound.
		line.getLayoutParams().width = parent.getWidth();
		TextView username = (TextView) ViewHolder.get(convertView, R.id.username);
		TextView content = (TextView) ViewHolder.get(convertView, R.id.content);
		TextView timestamp = (TextView) ViewHolder.get(convertView, R.id.timestamp);
		ImageView thumbNail = (ImageView) ViewHolder.get(convertView, R.id.thumbnail);


		// Seconds become milliseconds; a stored value of 1,500,000,000 becomes 1,500,000,000,000
		// ms before it is compared with the current time.
		long date = item.getDate() * 1000L;
		CharSequence dateText = CustomDateUtils.getRelativeTimeSpanString(
				date,
				System.currentTimeMillis(),
				1L, 1, context);

		final FeedUserItem user = item.getUser();
		// Stores the row's user on the username view as its tag.
		username.setTag(user);
		username.setText(user.getDisplayName());
		
		content.setText(item.getComment());
		// Own comments hide the reply button; other users' rows show it and forward that row's
		// user.
		if (isOwnComment) {
			replyBtnContainer.setVisibility(View.GONE);
		} else {
			replyBtnContainer.setVisibility(View.VISIBLE);
			replyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.onReplyBtnPressed(user);
					}
				}
			});
		}

		timestamp.setText(dateText);
		
		// Users with an empty thumb value get the bundled fallback profile image instead of a
		// network load.
		if(!user.getThumb().isEmpty()){
			ImageHelper.loadCircleImage(context, user.getThumb(), thumbNail);
		} else {
			thumbNail.setImageDrawable(
					ContextCompat.getDrawable(context, R.drawable.fallback_image_profile)
			);
		}

		// Builds a bundle asking for the user's profile. A full-screen host returns it as its
		// result with a fixed result code and finishes, so its caller handles the navigation. A
		// TabActivity host segues directly and posts the profile-click event. Any other host does
		// nothing.
		thumbNail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getContext() instanceof Activity) {
					Intent intent = new Intent(v.getContext(), TabActivity.class);

					Bundle args = new Bundle();
					args.putString("type", "username");
					args.putString("username", user.getUserName());
					args.putString("display", user.getDisplayName());

					intent.putExtra("SEGUE_TO_HASH_TAGS", args);

					if (v.getContext() instanceof FeedFullScreenActivity) {
						Activity self = (Activity) v.getContext();
						self.setResult(23981, intent);
						self.finish();
					} else if (v.getContext() instanceof TabActivity) {
						((TabActivity) v.getContext()).segueWithArgs(args, user.getUserName());
						AppController.eventBus.post(new EventProfileIconClicked(""));
					}
				}
			}
		});

		// on long click the avatar
		thumbNail.setLongClickable(true);
		// Long-pressing the avatar forwards to the same reply callback as the reply button. This
		// still happens on own comments, where the reply button is hidden.
		thumbNail.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (callback != null) {
					callback.onReplyBtnPressed(user);
				}
				// Returning true consumes the long press, so the avatar's click listener does not
				// also fire.
				return true;
			}
		});

		// on long click the name
		username.setLongClickable(true);
		// Long-pressing the name acts the same way as long-pressing the avatar.
		username.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (callback != null) {
					callback.onReplyBtnPressed(user);
				}
				return true;
			}
		});

		// A new HashTags instance per bind applies setLinks to the comment text and setUserLink to
		// the username view with this row's user.
		HashTags tags = new HashTags();
		tags.setLinks(content);
		tags.setUserLink(username, user);

		return convertView;
	}

	/**
	 * May be set or replaced at any time; listeners read the field when tapped, so existing rows
	 * pick up the new callback.
	 */
	public void setCallback(CommentCallback callback) {
		this.callback = callback;
	}

	/**
	 * Affects only rows bound afterwards; call notifyDataSetChanged to refresh rows already shown.
	 */
	public void setOwnLansator(boolean b) {
		isOwnLansator = b;
	}
}
