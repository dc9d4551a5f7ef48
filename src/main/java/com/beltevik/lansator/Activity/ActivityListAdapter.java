/*
 * Binds a list of ActivityItem records to rows of an Android list, building each row in getView
 * from either a recycled or a newly inflated layout. For each item it loads the avatar. When th is
 * non-empty it also shows a thumbnail, a type badge and a row click-through. Follow items get
 * follow/unfollow buttons, every row toggles an unread dot, and every row gets a styled text line
 * of name, action, optional comment and relative time. Follow buttons flip their own visibility
 * and the item's following flag at once, then hand the network call to doFollow. Click handlers
 * cast the list's context to TabActivity, so the adapter must be hosted by one.
 */
package com.beltevik.lansator.Activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.FontCache;
import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.CustomDateUtils;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.MyClickableSpan;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.helpers.ViewHolder;
import com.beltevik.lansator.util.StringUtils;
import com.beltevik.lansator.util.spannable.CustomTypefaceSpan;

import java.util.List;

class ActivityListAdapter extends BaseAdapter {

    private static final boolean VERBOSE = false;
    static final String TAG = ActivityListAdapter.class.getSimpleName();


    /**
     * Obtained lazily from the parent's context on the first getView call and reused for later
     * rows.
     */
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so changes to the caller's list show up in getCount and
     * getView.
     */
    private List<ActivityItem> commentItems;
    private final int            textColorPrimary;
    private final int            textColorSecondary;
    /**
     * Built once with the primary text color and applied to each row's text view at the end of
     * getView.
     */
    private       HashTags       hashTags;

    /**
     * Create an ActivityListAdapter for these activity items
     *
     * @param context context
     * @param items activity list
     */
    public ActivityListAdapter(Context context, List<ActivityItem> items) {
        commentItems = items;
        // Primary and secondary theme colors are resolved once from the constructing context. The
        // primary one also colors the name span and the hashtag helper.
        textColorPrimary = UIHelper.getThemeColor(context, android.R.attr.textColorPrimary);
        textColorSecondary = UIHelper.getThemeColor(context, android.R.attr.textColorSecondary);
        hashTags = new HashTags(textColorPrimary);
    }

    /**
     * follow/unfollow a user
     *
     * @param item activity item
     * @param isFollow true/false
     */
    static void doFollow(final ActivityItem item, boolean isFollow) {
        // Sends the subscribe or unsubscribe request for item.userName. On success it only raises
        // AppController.refreshOwnUser, and on failure it only logs, so callers update the row
        // themselves.
        AppController.getInstance().getUserService().subscribeToUser(item.userName, isFollow,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppController.refreshOwnUser = true;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DLog.i(TAG, "doFollow onErrorResponse " + error);
                    }
                }
        );
    }

    @Override
    public int getCount() {
        return commentItems.size();
    }

    @Override
    public Object getItem(int location) {
        return commentItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not stay with an item if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        final Context context = parent.getContext();
        System.currentTimeMillis();
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation happens only when the list offers no recycled row. A recycled row keeps every
        // visibility and listener from its previous item, which is why each branch below sets both
        // states explicitly.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.activity_list_row_view, null);

        // With an empty list there is no item to read at this position, so the bare row is
        // returned unbound.
        if (commentItems.size() == 0)
            return convertView;

        final ActivityItem item = commentItems.get(position);

        final TextView comment = (TextView) ViewHolder.get(convertView, R.id.activity_comment);
        final View unreadIndicator = ViewHolder.get(convertView, R.id.activity_unread_indicator);

        ViewGroup remixThumbContainer = ViewHolder.get(convertView, R.id.activity_remixthumb_container);
        ImageView remixThumb = ViewHolder.get(convertView, R.id.activity_remixthumb);
        View avatarContainer = ViewHolder.get(convertView, R.id.activity_avatar_container);
        View followContainer = ViewHolder.get(convertView, R.id.activity_follow_container);

        // set profile pic
        ImageView avatar = (ImageView) ViewHolder.get(convertView, R.id.activity_avatar);
        ImageHelper.loadCircleImage(context, item.userThumbURL, avatar);

        final View verifiedAvatar = ViewHolder.get(convertView, R.id.activity_avatar_verified);
        verifiedAvatar.setVisibility(item.verified ? View.VISIBLE : View.INVISIBLE);

        // name
        final FeedUserItem ownerItem = new FeedUserItem();
        ownerItem.setUserName(item.userName);
        ownerItem.setDisplayName(item.displayName);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards only against a null context; a host that is not a TabActivity would still
                // fail the cast with ClassCastException.
                if (parent.getContext() != null)
                    ((TabActivity) parent.getContext()).segueWithUser(ownerItem);
            }
        });

        // A non-empty th switches the row into its content form. It gets a visible avatar
        // container, a thumbnail loaded from th plus the thumbnail suffix, a row click handler and
        // at most one type badge.
        if (item.th != null && !item.th.isEmpty()) {
            if (avatarContainer.getVisibility() != View.VISIBLE) {
                avatarContainer.setVisibility(View.VISIBLE);
            }

            remixThumbContainer.setVisibility(View.VISIBLE);
            ImageHelper.loadGlideImage(context, item.th + GlobalConstants.g_THUMBNAIL, remixThumb);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // Gallery items open with type "gallery" and first register a GalleryItem,
                    // built from the uid and description, as the active item. Every other type
                    // passes the uid under "id".
                    if (item.type == ActivityType.ActivityGallery) {
                        bundle.putString("type", "gallery");
                        bundle.putString("uid", item.uid);

                        GalleryItem g = new GalleryItem();
                        g.setUid(item.uid);
                        g.setCategoryPublic(true);
                        g.setDescription(item.description);

                        ((TabActivity) parent.getContext()).setActiveGalleryItem(g);
                    } else {
                        bundle.putString("type", "id");
                        bundle.putString("id", item.uid);
                    }
                    ((TabActivity) parent.getContext()).segueWithArgs(bundle, item.uid);
                }
            });

            View activityTypeCommented = ViewHolder.get(convertView, R.id.activity_type_commented);
            View activityTypeLiked = ViewHolder.get(convertView, R.id.activity_type_liked);
            View activityTypeMentioned = ViewHolder.get(convertView, R.id.activity_type_mentioned);
            View activityTypeRefyused = ViewHolder.get(convertView, R.id.activity_type_refyused);

            // activity type version
            activityTypeCommented.setVisibility(item.type == ActivityType.ActivityCommented ? View.VISIBLE
                    : View.INVISIBLE);
            activityTypeLiked.setVisibility(item.type == ActivityType.ActivityLiked ? View.VISIBLE
                    : View.INVISIBLE);

            activityTypeMentioned.setVisibility((item.type == ActivityType.ActivityMentionComment || item.type == ActivityType.ActivityMentionLansator) ? View.VISIBLE
                    : View.INVISIBLE);

            activityTypeRefyused.setVisibility(item.type == ActivityType.ActivityRefyused ? View.VISIBLE
                    : View.INVISIBLE);
        } else {

            // Without th the row drops the thumbnail and clears the row click listener, so a
            // recycled row cannot still open the previous item.
            if (avatarContainer.getVisibility() != View.INVISIBLE) {
                avatarContainer.setVisibility(View.INVISIBLE);
            }
            remixThumbContainer.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
        }

        if (item.type == ActivityType.ActivityFollow) {
            followContainer.setVisibility(View.VISIBLE);
            final View followButton = ViewHolder.get(convertView, R.id.activity_follow);
            final View unfollowButton = ViewHolder.get(convertView, R.id.activity_unfollow);

            // A following value above zero means already followed: 1 shows the unfollow button,
            // while 0 shows follow.
            if (item.following > 0) {
                followButton.setVisibility(View.INVISIBLE);
                unfollowButton.setVisibility(View.VISIBLE);
            } else {
                followButton.setVisibility(View.VISIBLE);
                unfollowButton.setVisibility(View.INVISIBLE);
            }

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The buttons and item.following change before the request returns. Because
                    // the flag is stored on the item, a later rebind of this row shows the new
                    // state.
                    followButton.setVisibility(View.INVISIBLE);
                    unfollowButton.setVisibility(View.VISIBLE);

                    doFollow(item, true);

                    item.following = 1;
                }
            });

            unfollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    followButton.setVisibility(View.VISIBLE);
                    unfollowButton.setVisibility(View.INVISIBLE);

                    doFollow(item, false);

                    item.following = 0;
                }
            });
        } else {
            // Non-follow rows hide the whole follow container, so button listeners left from a
            // recycled follow row cannot be reached.
            followContainer.setVisibility(View.INVISIBLE);
        }


        // Only seen equal to 1 counts as read; 0, 2 or any other value shows the unread dot.
        if (item.seen != 1) {
            if (unreadIndicator.getVisibility() != View.VISIBLE)
                unreadIndicator.setVisibility(View.VISIBLE);

        } else {
            if (unreadIndicator.getVisibility() != View.GONE) {
                unreadIndicator.setVisibility(View.GONE);
            }
        }

        FeedUserItem userItem = new FeedUserItem();
        userItem.setDisplayName(item.displayName);
        userItem.setUserName(item.userName);

        String actionText;
        // Switching on a null type throws NullPointerException, so every item needs a type.
        // ActivityUpload, ActivityUpgraded and unlisted types get empty action text, and the
        // gallery string is formatted with an empty argument.
        switch (item.type) {
            case ActivityLiked:
                actionText = context.getResources().getString(R.string.activity_type_liked);
                break;
            case ActivityCommented:
                actionText = context.getResources().getString(R.string.activity_type_commented);
                break;
            case ActivityRefyused:
                actionText = context.getResources().getString(R.string.activity_type_refyused);
                break;
            case ActivityMentionComment:
                actionText = context.getResources().getString(R.string.activity_type_mentioned_comment);
                break;
            case ActivityMentionLansator:
                actionText = context.getResources().getString(R.string.activity_type_mentioned_lansator);
                break;
            case ActivityFollow:
                actionText = context.getResources().getString(R.string.activity_type_follow);
                break;
            case ActivityUpload:
                actionText = "";
                break;
            case ActivityUpgraded:
                actionText = "";
                break;
            case ActivityMessaged:
                actionText = context.getResources().getString(R.string.activity_type_messaged);
                break;
            case ActivityFeatured:
                actionText = context.getResources().getString(R.string.activity_type_featured);
                break;
            case ActivityGallery:
                actionText = String.format(context.getResources().getString(R.string.activity_type_added_fyuses), "");
                break;
            default:
                actionText = "";
                break;
        }

        // date holds seconds, and multiplying by the long 1000L makes the product long. A date of
        // 2,000,000,000 therefore becomes 2,000,000,000,000 ms instead of overflowing int.
        CharSequence timeString = CustomDateUtils.getRelativeTimeSpanString(item.date * 1000L, System.currentTimeMillis(),
                1L, 1, context);

        SpannableStringBuilder comment_sb = new SpannableStringBuilder();

        // The name span carries the user, so tapping the name can act on that user. The same name
        // is also rendered in the Lato Black typeface.
        final ClickableSpan clickableSpan = new MyClickableSpan(context, textColorPrimary);
        ((MyClickableSpan) clickableSpan).setUser(userItem.getUserName(), userItem.getDisplayName());

        StringUtils.append(comment_sb, item.displayName,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, clickableSpan, new CustomTypefaceSpan("Black",
                        FontCache.get("fonts/Lato-Black.ttf", context)));
        comment_sb.append(" ");

        // A commented item with comment text reads "<name> <action>\n<comment> <time>", with the
        // action smaller and in the secondary color. Any other item reads "<name> <action>
        // <time>", with the action only smaller.
        if (item.comment != null && item.type == ActivityType.ActivityCommented) {
            StringUtils.append(comment_sb, actionText,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, new RelativeSizeSpan(0.9f),
                    new ForegroundColorSpan(UIHelper.getThemeColor(context, android.R.attr.textColorSecondary)));
            comment_sb.append("\n");
            StringUtils.append(comment_sb, item.comment, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            StringUtils.append(comment_sb, actionText,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, new RelativeSizeSpan(0.9f));
        }
        comment_sb.append(" ");

        // The relative time is always appended last, at 0.9 size and in the secondary color.
        StringUtils.append(comment_sb, timeString,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, new RelativeSizeSpan(0.9f),
                new ForegroundColorSpan(UIHelper.getThemeColor(context, android.R.attr.textColorSecondary)));

        comment.setText(comment_sb);
        // The tag carries this row's user record for any code that reads it back from the view.
        comment.setTag(userItem);
        comment.setLinksClickable(true);
        comment.setFocusable(false);
        // LinkMovementMethod routes taps on ClickableSpan regions to their handlers; without it
        // the name would not respond to taps.
        comment.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs after setText, so it acts on the finished text of this row.
        hashTags.setLinks(comment);

        return convertView;
    }
}
