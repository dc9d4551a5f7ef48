/*
 * Binds one activity entry into a RecyclerView row for FastAdapter and lets the row's follow
 * control change following. bindView reads the model's type, hidden and read flags to choose the
 * avatar source, which badges and status icons show, and the headline text. It builds the headline
 * as a spannable: a linked name, the action message, an optional linkified comment and a relative
 * time. FollowAction flips the model's liked flag on a click of the follow layout and animates the
 * add and remove buttons. A follow request is sent at once; an unfollow is handed to a snackbar
 * whose UndoFollowCallback either sends it or restores the state.
 */
package app.ui.items;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.items.GenericAbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.feed2.AppLog;
import app.model2.FeedUserItem;
import app.util.LinkSpan;
import app.util.SnackbarHelper;
import app.util.TextLinkifier;
import app.util.AppUtils;
import app.util.ViewUtils;


import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Locale;

/**
 * Activity row. The data's oddly named fields are read as they stand: title is the user name, uid
 * the display name and comment the lansator id.
 */
public class ActivityItem extends GenericAbstractItem<app.model2.ActivityItem, ActivityItem, ActivityItem.ActivityViewHolder>
    {
    public ActivityItem(app.model2.ActivityItem a_data)
        {
        super(a_data);
        }


    /**
     * Tag passed to AppLog by the follow request's error listener, so that static inner code still
     * logs under this item's name.
     */
    public static String getLogTag()
        {
        return "ActivityItem";
        }


    @Override
    public int getLayoutRes()
        {
        return R.layout.activity_item;
        }


    /**
     * The layout id doubles as the view type, so FastAdapter shares recycled holders only with
     * items that return the same id.
     */
    @Override
    public int getType()
        {
        return R.layout.activity_item;
        }


    @Override
    public ActivityViewHolder getViewHolder(View a_view)
        {
        return new ActivityViewHolder(a_view);
        }


    /**
     * Rebuilds every part of the row from the model on each bind, because holders are recycled.
     * Each branch sets both the shown and the hidden state of its views, so nothing from a
     * previous item survives. Payloads are ignored.
     */
    @Override
    public void bindView(ActivityViewHolder holder, List<Object> a_payloads)
        {
        holder.itemView.setSelected(isSelected());
        
        Context ctx = holder.itemView.getContext();
        final app.model2.ActivityItem activityItem = getModel();
        // Cancels any pending Glide load into the avatar, so a slow request for the row's previous
        // item cannot land on this one.
        Glide.clear(holder.profilePic);
        
        // When hidden is set, the headline names the current user (the m_YOU string below). For a
        // hidden like or refyuse, the avatar is therefore the current user's own thumbnail; in
        // every other case body is used as the image source. For example, a hidden ActivityLiked
        // entry loads userProfile.thumbnail, and a non-hidden one loads body.
        String headLine = activityItem.hidden 
                                        && (activityItem.type == app.model2.ActivityItem.ActivityType.ActivityLiked
                                        || activityItem.type == app.model2.ActivityItem.ActivityType.ActivityRefyused)
                                            ?
                                                AppController.userProfile.thumbnail
                                            :
                                                activityItem.body;
        AppUtils.loadImage(ctx, headLine,
                                holder.profilePic, 
                                ContextCompat.getDrawable(ctx, R.drawable.img_profilethumb));
        
        // hidden takes priority over read: a hidden entry never shows the badge, and otherwise
        // read decides. INVISIBLE keeps the badge's space, so the text does not shift between
        // rows.
        if (activityItem.hidden)
            holder.verifiedBadge.setVisibility(View.INVISIBLE);
        else
            holder.verifiedBadge.setVisibility(activityItem.read ? View.VISIBLE : View.INVISIBLE);
        
        String name = activityItem.title;
        String displayName = activityItem.uid;
        String lansatorId = activityItem.comment;
        // A non-empty comment value turns on the lansator area: its thumbnail loads and at most
        // one status icon matching the type shows. Types without a matching icon, such as an
        // upload, show none. A null or empty value collapses the thumbnail wrapper with GONE so it
        // takes no space.
        if (lansatorId != null && !lansatorId.isEmpty())
            {
            // Checking first skips a setVisibility call when the view already has the wanted
            // state.
            if (holder.lansatorStatus.getVisibility() != View.VISIBLE)
                holder.lansatorStatus.setVisibility(View.VISIBLE);
            holder.thumbWrapper.setVisibility(View.VISIBLE);

            Glide.clear(holder.thumbImage);
            // The thumbnail address is the comment value with AppConstants.thumbnailFile appended.
            // The placeholder is a flat colour from the theme's inverse primary text colour.
            AppUtils.loadImage(ctx, activityItem.comment + AppConstants.thumbnailFile, holder.thumbImage,
                    new ColorDrawable(ViewUtils.resolveThemeColor(ctx, android.R.attr.textColorPrimaryInverse)));

            holder.commentStatus.setVisibility(activityItem.type == app.model2.ActivityItem.ActivityType.ActivityCommented
                                                            ? View.VISIBLE 
                                                            : View.INVISIBLE);
            holder.likeStatus.setVisibility(activityItem.type == app.model2.ActivityItem.ActivityType.ActivityLiked
                                                            ? View.VISIBLE :
                                                                View.INVISIBLE);
            holder.mentionStatus.setVisibility(activityItem.type == app.model2.ActivityItem.ActivityType.ActivityMentionComment || activityItem.type == app.model2.ActivityItem.ActivityType.ActivityMentionLansator
                            ? View.VISIBLE 
                            : View.INVISIBLE);
            holder.echoStatus.setVisibility(activityItem.type == app.model2.ActivityItem.ActivityType.ActivityRefyused
                                                            ? View.VISIBLE :
                                                                View.INVISIBLE);
            }
        else
            {
            if (holder.lansatorStatus.getVisibility() != View.INVISIBLE)
                holder.lansatorStatus.setVisibility(View.INVISIBLE);
            holder.thumbWrapper.setVisibility(View.GONE);
            }
        
        // Follow controls show only for non-hidden follow entries, the FOLLOWSYOU message case.
        // The model's isLiked flag holds whether this user is followed, since FollowAction toggles
        // it and sends it to setFollowing.
        if (activityItem.type == app.model2.ActivityItem.ActivityType.ActivityFollow && !getModel().hidden)
            {
            holder.followLayout.setVisibility(View.VISIBLE);
            // Scale and alpha are set directly, not animated, so a recycled row shows the final
            // state at once. The values equal the end states of animateFollow: followed means add
            // hidden at scale 0 and remove shown at scale 1.
            if (getModel().isLiked())
                {
                holder.followAddButton.setScaleX(0);
                holder.followAddButton.setScaleY(0);
                holder.followAddButton.setAlpha(0.0f);
                holder.followRemoveButton.setScaleX(1);
                holder.followRemoveButton.setScaleY(1);
                holder.followRemoveButton.setAlpha(1.0f);
                }
            else
                {
                holder.followAddButton.setScaleX(1);
                holder.followAddButton.setScaleY(1);
                holder.followAddButton.setAlpha(1.0f);
                holder.followRemoveButton.setScaleX(0);
                holder.followRemoveButton.setScaleY(0);
                holder.followRemoveButton.setAlpha(0.0f);
                }
           }
        else
            {
            holder.followLayout.setVisibility(View.INVISIBLE);
            }
        
        if (activityItem.entryId != 1)
            {
            if (holder.seenBadge.getVisibility() != View.VISIBLE)
                holder.seenBadge.setVisibility(View.VISIBLE);
            }
        else
            {
            if (holder.seenBadge.getVisibility() != View.GONE)
                holder.seenBadge.setVisibility(View.GONE);
            }
        
        // A local FeedUserItem holds the model's user name and display name. It feeds the link
        // span and is left as the text view's tag.
        FeedUserItem u = new FeedUserItem();
        u.userName = name;
        u.displayName = displayName;
        String msg = "";
        boolean isHeadLineInTextFormat = false;
        // Picks the action sentence. For liked, commented, follow and refyused, hidden switches
        // between wording about the current user and the passive or third-party wording. Types
        // with no case leave msg empty, so the row then shows only the name and time.
        switch (activityItem.type)
            {
            case ActivityLiked:
                msg = ctx.getResources().getString(getModel().hidden
                                                            ? R.string.m_ACTIVITY_LIKED
                                                            : R.string.m_ACTIVITY_LIKED_PASSIVE);
                break;
            case ActivityCommented:
                msg = ctx.getResources().getString(getModel().hidden
                                                            ? R.string.m_ACTIVITY_COMMENTED_PERSONAL
                                                            : R.string.m_ACTIVITY_COMMENTED);
                break;
            case ActivityFollow:
                msg = ctx.getResources().getString(getModel().hidden
                                                            ? R.string.m_ACTIVITY_FOLLOWING
                                                            : R.string.m_ACTIVITY_FOLLOWSYOU);
                // A hidden follow uses the FOLLOWING message, and the linked name goes after it
                // instead of before it. This flag drives both placements below.
                isHeadLineInTextFormat = getModel().hidden;
                break;
            case ActivityRefyused:
                msg = ctx.getResources().getString(getModel().hidden
                                                            ? R.string.m_ACTIVITY_REFYUSE
                                                            : R.string.m_ACTIVITY_REFYUSE_PASSIVE);
                break;
            case ActivityUpload:
                msg = ctx.getResources().getString(R.string.m_ACTIVITY_UPLOAD);
                break;
            case ActivityMessaged:
                msg = ctx.getResources().getString(R.string.m_ACTIVITY_MSG);
                break;
            case ActivityFeatured:
                msg = ctx.getResources().getString(R.string.m_ACTIVITY_FEAT);
                break;
            case ActivityGallery:
                // The gallery string is a format pattern, and an empty argument fills its
                // placeholder. Locale.US keeps the formatting the same whatever the device locale.
                msg = String.format(Locale.US,
                                    ctx.getResources().getString(R.string.m_NOTIFICATION_ADDED_TO_GALLERY),
                                    "");
                break;
            case ActivityMentionComment:
                msg = ctx.getResources().getString(R.string.m_ACTIVITY_MENTION_COMMENT);
                break;
            case ActivityMentionLansator:
                msg = ctx.getResources().getString(R.string.m_ACTIVITY_MENTION_LANSATOR);
                break;
            default:
                break;
            }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // For a hidden like or refyuse, the link targets the current user's own username and
        // display name, matching the avatar choice above. Everywhere else it targets the model's
        // user.
        LinkSpan sT = new LinkSpan(holder.textColor);
        if (getModel().hidden && (activityItem.type == app.model2.ActivityItem.ActivityType.ActivityLiked
                        || activityItem.type == app.model2.ActivityItem.ActivityType.ActivityRefyused))
            sT.setPairLink(AppController.userProfile.username, AppController.userProfile.displayName);
        else
            sT.setPairLink(u.userName, u.displayName);
        // Normal order is linked name, a space, then the message. When hidden is set, the visible
        // word is the m_YOU string, but the span still carries the pair chosen above.
        if (!isHeadLineInTextFormat)
            {
            AppUtils.appendSpanned(sb, getModel().hidden ? ctx.getString(R.string.m_YOU) : activityItem.uid, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, sT);
            sb.append(" ");
            }
        // Comment entries that carry extra text show the message in smaller, secondary-coloured
        // type. The linkified comment body follows on its own line. All other cases append the
        // message at 90% size only.
        if (activityItem.getExtra() != null && activityItem.type == app.model2.ActivityItem.ActivityType.ActivityCommented)
            {
            AppUtils.appendSpanned(sb, msg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                                                                            new RelativeSizeSpan(0.90f), 
                                                                            new ForegroundColorSpan(ViewUtils.resolveThemeColor(ctx, android.R.attr.textColorSecondary)));
            sb.append("\n");
            AppUtils.appendSpanned(sb, ActivityViewHolder.getSpanHelper(holder).linkify(ctx, activityItem.getExtra()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        else
            AppUtils.appendSpanned(sb, msg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, new RelativeSizeSpan(0.90f));
        // The trailing placement for a hidden follow, giving message, a space, then the linked
        // uid.
        if (isHeadLineInTextFormat)
            {
            sb.append(" ");
            AppUtils.appendSpanned(sb, activityItem.uid,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, 
                                             sT);
            }

        // A zero timestamp skips the time suffix. The stored value is multiplied by 1000, so it is
        // in seconds while currentTimeMillis is in milliseconds. For example, 1700 becomes
        // 1,700,000 ms before formatRelativeTime compares it with now.
        if (activityItem.getTimestamp() != 0)
            {
            sb.append(' ');
            long end = System.currentTimeMillis();
            long start = activityItem.getTimestamp() * 1000L;
            AppUtils.appendSpanned(sb,
                                            AppUtils.formatRelativeTime(start, end, 1, ctx),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                                            new RelativeSizeSpan(0.90f),
                                            new ForegroundColorSpan(ViewUtils.resolveThemeColor(ctx, android.R.attr.textColorSecondary)));
            }

        holder.textView.setTag(u);
        // The holder's TextLinkifier applies the built text to the view; the same instance
        // linkified the comment body above.
        ActivityViewHolder.getSpanHelper(holder).setLinkedText(holder.textView, sb);
        }


    /**
     * Only the avatar load is cancelled here. The lansator thumbnail is cleared only when a later
     * bind reaches the lansator branch.
     */
    @Override
    public void unbindView(ActivityViewHolder viewHolder)
        {
        Glide.clear(viewHolder.profilePic);
        }


    /**
     * One hook instance serves every adapter that registers it, so its snackbarHelper is shared.
     * dismissCurrent in onClick therefore reaches a snackbar opened by an earlier click on any
     * row.
     */
    public static final ClickEventHook<ActivityItem> followAction = new FollowAction();


    /**
     * Click hook on the follow layout. It flips the model's liked flag at once, then either sends
     * the follow request or shows an undo snackbar. For an unfollow, the network call is issued
     * only from UndoFollowCallback.
     */
    public static class FollowAction extends ClickEventHook
        {
        public SnackbarHelper snackbarHelper = new SnackbarHelper();

        /**
         * Attaches only to ActivityViewHolder rows; null tells FastAdapter to skip other holders.
         */
        @Override
        public View onBind(RecyclerView.ViewHolder viewHolder)
            {
            if (viewHolder instanceof ActivityViewHolder)
                return ((ActivityViewHolder)viewHolder).followLayout;
            return null;
            }

        /**
         * The model changes before any request, so a rebind while the snackbar is up shows the new
         * state. v is the follow layout from onBind, which contains both buttons that
         * animateFollow looks up.
         */
        @Override
        public void onClick(View v, int position, FastAdapter adapter, IItem clickedItem) 
            {
            final ActivityItem a_item = (ActivityItem) clickedItem;
            // Closes any snackbar left from an earlier click before a new one can be shown.
            snackbarHelper.dismissCurrent();
            boolean previousValue = a_item.getModel().isLiked();
            boolean newValue = !previousValue;
            a_item.getModel().setLiked(newValue);
            if (previousValue)
                {
                // Unfollowing goes through a snackbar that offers an undo
                animateFollow(v, false);
                // The view's context is cast to Activity to find the root view for the snackbar,
                // so the list must run directly in an activity context.
                Activity activity = (Activity)v.getContext();
                
                Snackbar feedRemoval = snackbarHelper.showSnackbar(activity.findViewById(R.id.root), 
                                                               activity.getString(R.string.m_UNFOLLOWED_USER), 
                                                               activity.getString(R.string.m_UNDO), 
                                                               Snackbar.LENGTH_LONG, 
                                                               new UndoFollowCallback(this, a_item, v));
                feedRemoval.setActionTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                ViewUtils.styleSnackbar(feedRemoval);
                }
            else 
                {
                // newValue is true here, so the buttons swap to remove and the follow request goes
                // out at once.
                animateFollow(v, newValue);
                doFollow(a_item, previousValue, newValue);
                }
            }

        /**
         * Animates the two buttons found by id under v to opposite end states. Follow true shrinks
         * and fades add to 0 and grows remove to 1; false does the reverse.
         */
        public final void animateFollow(View v, boolean follow)
            {
            v.findViewById(R.id.followersListAdd).animate().
                            scaleX(follow ? 0: 1).
                            scaleY(follow ? 0: 1).
                            alpha(follow ? 0: 1);
            v.findViewById(R.id.followersListRemove).animate().
                            scaleX(follow ? 1: 0).
                            scaleY(follow ? 1: 0).
                            alpha(follow ? 1: 0);
            }

        /**
         * Sends a follow or unfollow request for the user named by the model's title. On error,
         * liked is set back to previousValue without re-animating; the row picks up the restored
         * state on its next bind. On success, only AppController.debugFlagA is set.
         */
        public final void doFollow(final ActivityItem a_item, final boolean previousValue, final boolean newValue)
            {
            AppUtils.setFollowing(a_item.getModel().title, 
                                                newValue,
                            new com.android.volley.Response.Listener()
                                {
                                @Override
                                public void onResponse(Object response)
                                    {
                                    AppController.debugFlagA = true;
                                    }
                                }, new com.android.volley.Response.ErrorListener()
                                        {
                                        @Override
                                        public void onErrorResponse(com.android.volley.VolleyError error)
                                            {
                                            AppLog.logInfo(ActivityItem.getLogTag(), "doFollow onErrorResponse " + error);
                                            a_item.getModel().setLiked(previousValue);
                                            }
                                        });
            }
        }
        
        
    /**
     * Looks up every child view once when the holder is created, so bindView only toggles and
     * fills them.
     */
    public static class ActivityViewHolder extends RecyclerView.ViewHolder
        {
        public TextView             textView;
        public View                 verifiedBadge;
        public ViewGroup            thumbWrapper;
        public ImageView            thumbImage;
        public View                 lansatorStatus;
        public View                 followLayout;
        public View                 seenBadge;
        public ImageView            profilePic;
        public View                 commentStatus;
        public View                 likeStatus;
        public View                 mentionStatus;
        public View                 echoStatus;
        public View                 followAddButton;
        public View                 followRemoveButton;
        public TextLinkifier    spanHelper;
        /**
         * Theme primary text colour, resolved once in the constructor and shared by the name link
         * span and the linkifier.
         */
        public final int            textColor;


        public ActivityViewHolder(View a_view)
            {
            super(a_view);

            textColor = ViewUtils.resolveThemeColor(a_view.getContext(), android.R.attr.textColorPrimary);
            ViewUtils.resolveThemeColor(a_view.getContext(), android.R.attr.textColorSecondary);
            spanHelper = new TextLinkifier(textColor);

            textView = (TextView) a_view.findViewById(R.id.text);
            verifiedBadge = a_view.findViewById(R.id.verifiedBadge);
            thumbWrapper = (ViewGroup)a_view.findViewById(R.id.lansatorThumbWrapper);
            thumbImage = (ImageView)a_view.findViewById(R.id.lansatorThumbImg);
            lansatorStatus = a_view.findViewById(R.id.activity_status_lansator);
            followLayout = a_view.findViewById(R.id.activity_foll_layout);
            seenBadge = a_view.findViewById(R.id.seen);
            profilePic = (ImageView) a_view.findViewById(R.id.profilePic);
            commentStatus = a_view.findViewById(R.id.activity_status_comment);
            likeStatus =  a_view.findViewById(R.id.activity_status_like);
            mentionStatus = a_view.findViewById(R.id.activity_status_mention);
            echoStatus = a_view.findViewById(R.id.activity_status_echo);
            followAddButton = a_view.findViewById(R.id.followersListAdd);
            followRemoveButton = a_view.findViewById(R.id.followersListRemove);
            }
        
        
        public static TextLinkifier getSpanHelper(ActivityViewHolder holder)
            {
            return holder.spanHelper;
            }
        }
    }
