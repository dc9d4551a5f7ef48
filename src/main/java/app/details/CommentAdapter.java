/*
 * Renders one row per comment, showing the author's name, relative time, linked text and avatar.
 * The row's action button deletes or reports the comment, and both actions first confirm in a
 * dialog and then call LansatorApi. A delete that succeeds removes the entry from the shared list,
 * redraws the list and posts a Toggle on the event bus. The reply button and long presses on the
 * avatar or name pass the author to the listener, while a tap on the avatar opens the author's
 * entry through the Navigator.
 */
package app.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.LansatorApi;
import app.di.AppComponent;
import app.di.Navigator;
import app.feed2.AppLog;
import app.model.Prompt;
import app.model.Toggle;
import app.model2.FeedUserItem;
import app.model2.LansatorRecord;
import app.model2.SpannableEntry;
import app.share.Observer;
import app.ui.UserSelectionListener;
import app.util.AppUtils;
import app.util.TextLinkifier;
import app.util.ViewUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for the comments on one lansator. It keeps the list it was given, so deleteComment
 * removes from the caller's list as well.
 */
public class CommentAdapter extends BaseAdapter {
    public List<SpannableEntry> comments;
    public LayoutInflater inflater;
    /**
     * When true, every row gets the trash button whoever wrote the comment; at the default false,
     * only the signed-in user's own comments can be deleted and all others show a report flag.
     */
    public boolean moderator = false;
    /**
     * Lets the anonymous response listener in deleteComment reach this adapter to call
     * notifyDataSetChanged.
     */
    public CommentAdapter adapter = this;
    /**
     * Cast to UserSelectionListener on reply and long press, so it must implement that interface;
     * while null, those actions do nothing.
     */
    public Observer listener = null;
    public Activity activity;
    public LansatorRecord lansator;

    public TextLinkifier textFormatter = new TextLinkifier();

    /**
     * Resolved from the application component when the adapter is constructed, and used only when
     * an avatar is tapped.
     */
    public Navigator profileRouter = ((AppComponent) AppController.instance.getAppComponent()).navigatorProvider.get();

    public CommentAdapter(Activity activity, List<SpannableEntry> comments, LansatorRecord lansator) {
        this.comments = comments;
        this.activity = activity;
        this.lansator = lansator;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sends comment.subtitle and myComment to the server. The row is removed only when the reply
     * parses as JSON whose integer "success" is above zero. A null body, a "success" of zero or
     * less, or a network error leaves the list unchanged; a parse failure or a missing or
     * non-numeric "success" is logged.
     */
    public final void deleteComment(final SpannableEntry comment, boolean myComment) {
        LansatorApi.deleteComment(comment.subtitle, myComment,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object object) {
                        String stringResponse = (String) object;
                        if (stringResponse != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(stringResponse);
                                if (jsonObject.getInt("success") > 0) {
                                    // Removes by equals from the list the caller passed in, so the
                                    // caller sees the removal too; only the first matching entry
                                    // goes.
                                    comments.remove(comment);
                                    adapter.notifyDataSetChanged();
                                    // Listeners for this lansator get a Toggle with false once the
                                    // local removal is done.
                                    AppController.eventBus.post(new Toggle(lansator.hashCode(), lansator.lansatorId, false));
                                }
                            } catch (JSONException ex) {
                                AppLog.logException(ex);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is created on the first bind and then reused for every row.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = convertView;
        // A recycled row is reused as is, and the code below rebinds its icon, text, image and
        // click listeners for the new position.
        if (convertView == null)
            vi = inflater.inflate(R.layout.comment_item, null);
        final SpannableEntry comment = comments.get(position);

        //delete button
        ImageView deleteBtn = (ImageView) vi.findViewById(R.id.delete_comment_btn);
        View replyBtn = vi.findViewById(R.id.reply_comment_btn);

        // The signed-in check comes first, so getGalleryKey is not reached when nobody is signed
        // in; the comment counts as the user's own only when that key equals the author's
        // userName.
        final boolean myComment = AppController.instance.isUserLoggedIn() && AppController.instance.getGalleryKey().equals(comment.user.userName);
        View.OnClickListener onClickListener;
        // Moderators get the trash icon on every row and authors get it on their own rows; on all
        // other rows the same button shows a flag and opens the report dialog.
        if (moderator || myComment) {
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setImageDrawable(ViewUtils.getTintedDrawable(activity, R.drawable.ico_trash, ContextCompat.getColor(activity, R.color.icon_light)));
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(comment, myComment);
                }
            };
        } else {
            deleteBtn.setImageDrawable(ViewUtils.getTintedDrawable(activity, R.drawable.ico_flag, ContextCompat.getColor(activity, R.color.icon_light)));
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportDialog(comment);
                }
            };
        }
        deleteBtn.setOnClickListener(onClickListener);

        // proportion of item
        LinearLayout contents = (LinearLayout) vi.findViewById(R.id.comment_contents);
        ViewGroup.LayoutParams params = contents.getLayoutParams();
        // Forces the content block to the list's current width.
        params.width = parent.getWidth();

        TextView name = (TextView) vi.findViewById(R.id.name);
        TextView comment_txt = (TextView) vi.findViewById(R.id.comment);
        TextView time_txt = (TextView) vi.findViewById(R.id.timestamp);
        // The timestamp is in seconds and the time helper takes milliseconds; 90 becomes 90000,
        // and the L suffix keeps the product in long arithmetic.
        time_txt.setText(AppUtils.formatRelativeTime(comment.timestamp * 1000L, System.currentTimeMillis(), 1, activity));
        ImageView circular = (ImageView) vi.findViewById(R.id.comment_profile_image);
        final FeedUserItem user = comment.user;
        name.setTag(user);
        name.setText(user.displayName);
        SpannableStringBuilder markdownText = comment.styledText;
        // Uses the styled text when it is present; otherwise the plain title is set and links are
        // found asynchronously.
        if (markdownText != null) {
            textFormatter.setLinkedText(comment_txt, markdownText);
        } else {
            comment_txt.setText(comment.title);
            textFormatter.linkifyAsync(comment_txt);
        }

        // Users cannot reply to their own comments, so the button is hidden on those rows.
        if (myComment)
            replyBtn.setVisibility(View.GONE);
        else {
            replyBtn.setVisibility(View.VISIBLE);
            replyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        ((UserSelectionListener) listener).onUserSelected(user);
                }
            });
        }

        // An empty thumb falls back to the default round image; thumb must be non-null for
        // isEmpty.
        if (!user.thumb.isEmpty()) {
            Glide.with(activity).load(user.thumb).placeholder(ContextCompat.getDrawable(activity, R.drawable.img_profilethumb))
                    .into(circular);
        } else {
            circular.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.profile_round));
        }

        //listener
        circular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates only when the tapped view sits in an Activity context, and posts an
                // empty Prompt first.
                if (v.getContext() instanceof Activity) {
                    AppController.eventBus.post(new Prompt(""));
                    profileRouter.openHistoryEntry(user);
                }
            }
        });

        circular.setLongClickable(true);
        circular.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    ((UserSelectionListener) listener).onUserSelected(user);
                // Returning true consumes the long press, so the avatar's tap listener does not
                // also fire.
                return true;
            }
        });
        name.setLongClickable(true);
        name.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    ((UserSelectionListener) listener).onUserSelected(user);
                return true;
            }
        });
        // Adds the author's link span to the name after its text and listeners are set.
        textFormatter.applyLinkSpan(name, user);
        return vi;
    }

    /**
     * Sends comment.subtitle to be reported; the adapter's list and views stay unchanged whatever
     * the reply, and only JSON failures are logged.
     */
    public final void reportComment(final SpannableEntry comment) {
        LansatorApi.reportComment(comment.subtitle,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object object) {
                        String stringResponse = (String) object;
                        if (stringResponse != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(stringResponse);
                                jsonObject.getInt("success");
                            } catch (JSONException ex) {
                                AppLog.logException(ex);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    /**
     * The dialog can't be cancelled by back or an outside tap, so only Report or Cancel close it;
     * Report calls reportComment.
     */
    public final void showReportDialog(final SpannableEntry comment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.m_ARE_YOU_SURE))
                .setTitle(activity.getResources().getString(R.string.m_REPORT_COMMENT))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.m_REPORT),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                reportComment(comment);
                            }
                        })
                .setNegativeButton(activity.getResources().getString(R.string.m_CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same pattern as the report dialog; the myComment value captured when the row was bound is
     * passed on to deleteComment.
     */
    public final void showDeleteDialog(final SpannableEntry comment, final boolean myComment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.m_ARE_YOU_SURE))
                .setTitle(activity.getResources().getString(R.string.m_COMMENT_DELETE))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.m_DELETE),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteComment(comment, myComment);
                            }
                        })
                .setNegativeButton(activity.getResources().getString(R.string.m_CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
