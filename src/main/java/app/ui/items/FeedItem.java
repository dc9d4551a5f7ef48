/*
 * Builds and binds one card of a FastAdapter feed list, with a LansatorRecord as its model.
 * createView may return a pre-built view from ViewCache, and PortraitViewHolder sizes the card
 * from the screen width before bindView fills it. bindView registers the holder's tilt listener
 * under the record id, and unbindView releases the render request, the profile image and that
 * listener, so the two must stay paired. toggleLike changes the model before the server answers,
 * and it rebinds with a "like" payload so bindView takes the short bindActivity path. It rolls the
 * change back if the request fails.
 */
package app.ui.items;

import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.GenericAbstractItem;
import com.mikepenz.fastadapter.listeners.CustomEventHook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.FeatureFlags;
import app.api.LansatorApi;
import app.common.LansatorLoaderFactory;
import app.common.RequestManager;
import app.render.marker.RenderMarker;
import app.telemetry.gesture.GestureListenerBase;
import app.feed2.AnalyticsEvents;
import app.feed2.AppLog;
import app.feed2.ViewCache;
import app.model2.FeedUserItem;
import app.model2.LansatorRecord;
import app.model2.GalleryItem;
import app.share.BindListener;
import app.util.AbTests;
import app.util.AppUtils;
import app.util.RequestCounter;
import app.util.SnackbarHelper;
import app.util.TextLinkifier;
import app.util.ViewUtils;


import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.views.widgets.FeedBottomLineLinearLayout;
import com.beltevik.lansator.views.widgets.FeedTopLineRelativeLayout;
import com.beltevik.sdk.viewer.view.RemoteAppLansatorView;
import com.google.android.material.snackbar.Snackbar;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Feed card for one LansatorRecord, held as the model. A full bind sets every view; "like" and "refyuse"
 * payloads take a short path that only refreshes the activity row.
 */
public class FeedItem extends GenericAbstractItem<LansatorRecord, FeedItem, FeedItem.ViewHolder> {

    /**
     * When set by whoever builds the list, the match button stays hidden on every full bind,
     * whatever the other match conditions say.
     */
    public boolean matchesDisabled = false;

    public FeedItem(LansatorRecord lansator) {
        super(lansator);
    }

    /**
     * Always builds a PortraitViewHolder, so every card gets the screen-based sizing.
     */
    @Override
    public ViewHolder getViewHolder(View v) {
        return new PortraitViewHolder(v);
    }

    /**
     * With the accelerometer flag on, a view popped off the shared ViewCache stack is reused.
     * Popping removes it, so each cached view is handed out once. If the flag is off, the stack is
     * null or it is empty, the base class inflates getLayoutRes instead.
     */
    @Override
    public View createView(Context context, ViewGroup parent) {
        if (FeatureFlags.useAccelerometer) {
            ViewCache cache = ViewCache.getInstance();
            Stack<View> views = cache.views;
            View cached;
            if (views != null && !views.isEmpty()) {
                cached = cache.views.pop();
            } else {
                cached = null;
            }
            if (cached != null) {
                return cached;
            }
        }
        return super.createView(context, parent);
    }

    /**
     * Needs a logged-in user: when checkLoginOrRedirect returns false, nothing changes. Example:
     * likes 5, not liked, becomes 6 and liked, and the card is rebound with the "like" payload. If
     * the request then fails, the error callback restores 5 and not liked and rebinds again.
     */
    public static void toggleLike(FastAdapter adapter, int position, View v, FeedItem item) {
        if (AppController.instance.checkLoginOrRedirect()) {
            LansatorRecord lansator = item.getModel();
            if (lansator.likedByMe) {
                lansator.likes--;
                lansator.likedByMe = false;
            } else {
                AnalyticsEvents.recordFeedLikeAction();
                lansator.likes++;
                lansator.likedByMe = true;
                // check to activate snackBar
                String userName = lansator.owner.userName;
                // Only a new like counts toward the owner's request counter. Once the counter is
                // over the threshold for an owner who is neither followed nor the current user, a
                // snackbar offers to follow. The counter is then reset, so a fresh run of likes is
                // needed before the next prompt.
                RequestCounter.increment(userName);
                if (!lansator.owner.isFollowed() && !lansator.owner.isSelf() &&
                        RequestCounter.isOverThreshold(userName)) {
                    Context context = v.getContext();
                    // Display snackbar asking to follow this person
                    SnackbarHelper helper =
                            new SnackbarHelper();
                    Snackbar snackbar = helper.showSnackbar(ViewUtils.getActivity(context)
                                    .findViewById(R.id.root),
                            context.getString(R.string.m_ENJOYING_THEIR_FYUSES_FOLLOW),
                            context.getString(R.string.m_FOLLOW),
                            Snackbar.LENGTH_LONG,
                            new LansatorLoadCallback(item));

                    snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    ViewUtils.styleSnackbar(snackbar);
                    RequestCounter.reset(userName);
                }
            }
            lansator.refreshRefyuse();
            // The "like" payload makes bindView redraw only the activity row, and the rendered
            // lansator view is left as it is.
            adapter.notifyAdapterItemRangeChanged(position, 1, "like");

            // The same request is sent for liking and unliking. If it fails, the local state set
            // above is taken back.
            final boolean liked = lansator.likedByMe;
            // liked holds the state just set, so the error path inverts it: true undoes the
            // increment, false undoes the decrement. The success callback is empty because the
            // model already shows the result.
            LansatorApi.likeLansator(lansator.lansatorId, s -> {}, s -> {
                lansator.likedByMe = !liked;
                lansator.likes += liked ? -1 : 1;
                lansator.refreshRefyuse();
                adapter.notifyAdapterItemRangeChanged(position, 1, "like");
            });
        }
    }

    @Override
    public int getType() {
        return R.id.lansator_feed_portrait_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.feed_item;
    }

    /**
     * Undoes what bindView set up: it resets the lansator view, cancels its render through the
     * stored marker, clears the Glide profile load and unregisters the tilt listener for this
     * record id. A recycled holder then gets no tilt flushes meant for the old record.
     */
    @Override
    public void unbindView(ViewHolder holder) {
        holder.lansatorView.reset();
        // requestManager is null when the holder was built while isValidContext was false.
        if (holder.requestManager != null) {
            holder.requestManager.clear(holder.renderMarker);
        }
        Glide.clear(holder.profileImage);
        app.ui.ItemActions.setTiltListener(getModel().lansatorId, null);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void bindView(ViewHolder holder, List<Object> payloads) {
        // Selection is applied before the context check, so it is kept current even when the rest
        // of the bind is skipped.
        holder.itemView.setSelected(isSelected());

        Context context = holder.itemView.getContext();
        // When isValidContext is false, the view keeps whatever the previous bind left in it.
        if (!AppUtils.isValidContext(context)) {
            AppLog.logError("FeedItem", "Seems like we are in a not acceptable lifecycle state, no need to do anything");
            return;
        }
        LansatorRecord lansator = getModel();

        // Only the first payload is checked; any other payload, or none, falls through to a full
        // bind.
        if (payloads != null && payloads.size() > 0 && (payloads.get(0).equals("like") ||
                payloads.get(0).equals("refyuse"))) {
            bindActivity(holder);
            return;
        }

        // The tilt listener reads holder.item when it updates the count, so it must point at this
        // record before the listener is registered at the end.
        holder.item = lansator;

        // The thumbnail bitmap shows until the render started below replaces it.
        if (lansator.thumb != null) {
            holder.lansatorView.setPlaceHolder(lansator.thumb.bitmap);
        }

        holder.lansatorView.setGyroEnabled(FeatureFlags.useGyroForVisualization);

        // The returned marker is kept so that unbindView can clear this exact request.
        holder.renderMarker = holder.requestManager.load(lansator).intoView(holder.lansatorView);
        holder.nameView.setText(String.format(Locale.US, "@%s", lansator.getName()));
        if (lansator.owner != null && lansator.owner.verified) {
            holder.verifiedBadge.setVisibility(View.VISIBLE);
        } else {
            holder.verifiedBadge.setVisibility(View.GONE);
        }
        holder.nameView.setTag(lansator.owner);
        holder.profileImage.setTag(R.id.lansator_owner_key, lansator.owner);
        // Clearing first cancels a load still pending from the holder's previous record, so a late
        // image can't land on this card.
        Glide.clear(holder.profileImage);
        AppUtils.loadCircleImage(Glide.with(context), lansator.owner.thumb,
                ContextCompat.getDrawable(context, R.drawable.img_profilethumb), holder.profileImage);

        // set user name based on refyuse
        if (lansator.isRefyused) {
            // A refyused card shows the refyuse row and never the featured badge; which name fills
            // the row depends on who refyused the record.
            holder.refyusedLayout.setVisibility(View.VISIBLE);
            holder.refyusedUsername.setVisibility(View.VISIBLE);
            holder.featuredLayout.setVisibility(View.GONE);
            if (lansator.isRefyusedBy) {
                holder.refyusedUsername.setText(lansator.refyusedBy.displayName);

                // The tag carries a FeedUserItem built from refyusedBy's user and display names,
                // for code that reads the view's tag.
                FeedUserItem user = new FeedUserItem();
                user.userName = lansator.refyusedBy.userName;
                user.displayName = lansator.refyusedBy.displayName;

                holder.refyusedUsername.setTag(user);
            } else if (lansator.refyusedByMe) {
                holder.refyusedUsername.setText(AppController.userProfile.username);
            } else {
                // neither refyused by another user nor by me
                // so don't display
                holder.refyusedLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // When the record is not refyused, the refyuse row keeps its space while hidden. The
            // featured badge is then either shown or removed from layout.
            holder.refyusedUsername.setVisibility(View.INVISIBLE);
            holder.refyusedLayout.setVisibility(View.INVISIBLE);
            // show featured icon
            if (lansator.getFeatured()) {
                holder.featuredLayout.setVisibility(View.VISIBLE);
            } else {
                holder.featuredLayout.setVisibility(View.GONE);
            }
        }

        // The match button shows only when all of these hold: matches are not disabled, the
        // current user owns the record, it is loaded or stamped within the last two minutes, its
        // magic data has an end frame above 10, and the test is enabled. The stamp is compared in
        // seconds. At a current time of 1,000,000,000 ms the cutoff is (1,000,000,000 − 120,000) /
        // 1000 = 999,880, so a stamp of 999,900 passes.
        boolean matchVisible = false;
        //check that the magic view isn't disabled, self owned, "processing" (or recent), and has enough frames
        if (!matchesDisabled && lansator.owner.isSelf() &&
                (lansator.loaded || lansator.getTimeStamp() > (System.currentTimeMillis() - (2 * 60 * 1000L)) / 1000) &&
                lansator.getMagic() != null &&
                lansator.getMagic().getEndFrame() > 10 && AbTests.isLansatorMatchEnabled()) {
            holder.matchButton.setVisibility(View.VISIBLE);
            holder.matchButton.setText(context.getString(R.string.m_LANSATOR_MATCHES_FOUND,
                    context.getString(R.string.m_LANSATOR_MATCHES)).toUpperCase());
            holder.matchContainer.setVisibility(View.VISIBLE);
            holder.matchButton
                    .setCompoundDrawablePadding(ViewUtils.dpToPx(8));
            holder.matchButton
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ViewUtils.getTintedDrawable(context, R.drawable.ico_match,
                                    ViewUtils.resolveThemeColor(context, R.attr.lansator_image_overlay_text)),
                            null, null, null);
            // View.getForeground exists only from API 23, so the ripple mask is set only on those
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ViewUtils.setRippleMask(context, holder.matchButton.getForeground(), R.drawable.mask_round_16dp);
            }
            matchVisible = true;
        }

        // Both the button and its container are removed from layout when any condition fails, so a
        // recycled card never keeps the button shown for an earlier record.
        if (!matchVisible) {
            holder.matchButton.setVisibility(View.GONE);
            holder.matchContainer.setVisibility(View.GONE);
        }
        // The full bind draws the activity row with the same method as the payload path, so both
        // paths show it the same way.
        bindActivity(holder);

        // With no status, the description is hidden and the bottom line drops its middle line.
        // Otherwise the text is set and links are added to it asynchronously.
        if (TextUtils.isEmpty(lansator.status)) {
            holder.bottomLine.setMiddleLineEnabled(false);
            holder.descriptionView.setVisibility(View.GONE);
        } else {
            holder.bottomLine.setMiddleLineEnabled(true);
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(lansator.status);
            holder.linkifier.linkifyAsync(holder.descriptionView);
        }
        // Shows the stored rank with the default locale's grouping; the tilt listener raises the
        // shown number after each flush.
        holder.tiltsView.setText(NumberFormat.getInstance().format(lansator.rank));

        // Registered under the record id; unbindView sets the listener for the same id back to
        // null.
        app.ui.ItemActions.setTiltListener(lansator.lansatorId, holder.gestureListener);
    }

    /**
     * Stops the animations still running on the placeholder, the like overlay and the tilt views,
     * then returns true so the holder is recycled anyway.
     */
    @Override
    public boolean failedToRecycle(ViewHolder holder) {
        holder.lansatorView.getPlaceHolder().clearAnimation();

        holder.likeOverlay.clearAnimation();
        holder.tiltsView.clearAnimation();
        holder.tiltsIcon.clearAnimation();

        return true;
    }

    /**
     * Refreshes icons and counters from the model, and is the whole of the short payload path. A null
     * record hides all four icons.
     */
    private void bindActivity(ViewHolder viewHolder) {
        final LansatorRecord activity = getModel();
        if (activity == null) {
            viewHolder.chatIcon.setVisibility(View.INVISIBLE);
            viewHolder.likeIcon.setVisibility(View.INVISIBLE);
            viewHolder.echoIcon.setVisibility(View.INVISIBLE);
            viewHolder.privateIcon.setVisibility(View.INVISIBLE);
            return;
        }

        // bind activity and actions
        Context context = viewHolder.itemView.getContext();
        // The chat icon is retinted from its current drawable with the normal tint list on every
        // bind.
        Drawable chatDrawable = viewHolder.chatIcon.getDrawable();
        viewHolder.chatIcon.setImageDrawable(ViewUtils.tintDrawable(chatDrawable, viewHolder.tintNormal));

        // update the activity text
        if (activity.commentsNo > 0) {
            // Counts above 999 use the default locale's grouping, so 1234 shows as "1,234" in a US
            // locale, while smaller counts are printed as is. Zero comments hides the text,
            // whereas zero likes or echoes only empties it.
            viewHolder.chatText.setVisibility(View.VISIBLE);
            viewHolder.chatText
                    .setText(activity.commentsNo > 999 ? NumberFormat.getInstance()
                            .format(activity.commentsNo) :
                            String.valueOf(activity.commentsNo));
        } else {
            viewHolder.chatText.setVisibility(View.GONE);
        }

        Drawable likeDrawable = viewHolder.likeIcon.getDrawable();
        // tintLike is a state list, and the setSelected call below switches the icon to its liked
        // color.
        viewHolder.likeIcon.setImageDrawable(ViewUtils.tintDrawable(likeDrawable, viewHolder.tintLike));

        if (activity.likes > 0) {
            viewHolder.likeText
                    .setText(activity.likes > 999 ? NumberFormat.getInstance().format(activity.likes) :
                            String.valueOf(activity.likes));
        } else {
            viewHolder.likeText.setText("");
        }

        // The echo icon takes the accent color when the current user has refyused this record.
        if (activity.refyusedByMe) {
            viewHolder.echoIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ico_echo, viewHolder.tintAccent));
        } else {
            viewHolder.echoIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ico_echo, viewHolder.tintNormal));
        }

        if (activity.echoes > 0) {
            viewHolder.echoText
                    .setText(activity.echoes > 999 ? NumberFormat.getInstance().format(activity.echoes) :
                            String.valueOf(activity.echoes));
        } else {
            viewHolder.echoText.setText("");
        }

        viewHolder.likeIcon.setVisibility(View.VISIBLE);
        viewHolder.likeText.setVisibility(View.VISIBLE);
        viewHolder.likeIcon.setSelected(activity.likedByMe);
        viewHolder.chatIcon.setVisibility(View.VISIBLE);

        // Private records swap the echo icon and its count for the private icon.
        if (activity.isPrivate) {
            viewHolder.privateIcon.setVisibility(View.VISIBLE);
            viewHolder.echoIcon.setVisibility(View.INVISIBLE);
            viewHolder.echoText.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.privateIcon.setVisibility(View.INVISIBLE);
            viewHolder.echoIcon.setVisibility(View.VISIBLE);
            viewHolder.echoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Factory for the hook that puts the like and open gestures on each card's lansator view.
     */
    public static CustomEventHook<FeedItem> newDelegate(BindListener listener, GalleryItem gallery) {
        return new FeedItemDelegate(listener, gallery);
    }

    /**
     * Sizes the card to the screen, with an 8% margin on each side and a height taken from the
     * fixed ratio. Example: a screen 1080 px wide gives margins of 86, a width of 908 and a height
     * of (int)(908 / 0.79027…) = 1148. This runs after the base constructor, which assigns
     * cardView.
     */
    public static class PortraitViewHolder extends ViewHolder {
        public PortraitViewHolder(View v) {
            super(v);

            final Context context = v.getContext();
            Resources res = context.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            int itemWidth = metrics.widthPixels;
            int itemSideMargin = (int) (itemWidth * 0.08);
            itemWidth = itemWidth - itemSideMargin * 2;

            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams)
                            cardView.getLayoutParams();
            double lansatorRatio = 0.7902777777777777;
            lp.height = (int) (itemWidth / lansatorRatio);
            lp.width = itemWidth;
            lp.leftMargin = itemSideMargin;
            lp.rightMargin = itemSideMargin;
            cardView.setLayoutParams(lp);
        }
    }

    /**
     * Holds the card's views plus per-holder state: the render request manager and its marker, the
     * record that the tilt listener reads, and the tints resolved once in the constructor.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RemoteAppLansatorView lansatorView;
        public RequestManager requestManager;
        public RenderMarker renderMarker;

        public CardView cardView;

        /**
         * Set on the full bind path and read by gestureListener when it updates the tilt count.
         */
        public LansatorRecord item;

        public TextView tiltsView;
        public View tiltsIcon;

        public GestureListenerBase gestureListener;

        public TextView nameView;
        public TextView descriptionView;
        public ImageView profileImage;
        public ImageView verifiedBadge;

        public View likeOverlayContainer;
        public ImageView likeOverlay;

        public FeedBottomLineLinearLayout bottomLine;
        public View featuredLayout;
        public TextView refyusedUsername;
        public View refyusedLayout;
        public ImageView chatIcon;
        public ImageView likeIcon;
        public ImageView echoIcon;
        public ImageView privateIcon;
        public TextView chatText;
        public TextView likeText;
        public TextView echoText;
        public Button matchButton;
        public View matchContainer;

        public ColorStateList tintNormal;
        public ColorStateList tintLike;
        public int textColor;
        public int tintAccent;

        public TextLinkifier linkifier;

        public ViewHolder(View v) {
            super(v);

            // requestManager is left null when isValidContext is false here, and the release code checks for
            // that.
            if (AppUtils.isValidContext(v.getContext())) {
                requestManager = LansatorLoaderFactory.create(v.getContext());
            }
            lansatorView = v.findViewById(R.id.lansator_view);
            lansatorView.setEnforceAspectRatio(false);
            // The listener reads tiltsView, tiltsIcon and item only when a flush arrives, so
            // assigning those fields after it is built works. Example: a rank of 40 with 3 flushed
            // tilts shows 43 once the half-alpha fade ends, and then the icon fades back in.
            gestureListener = new GestureListenerBase() {
                @Override
                public void onFlushed(int flushedTilts) {
                    AppUtils.bounce(tiltsView, ViewUtils.dpToPx(8), 500);

                    // Cancels a fade still running from an earlier flush and restarts from full
                    // alpha.
                    tiltsIcon.clearAnimation();
                    tiltsIcon.setAlpha(1);
                    tiltsIcon.animate()
                            .alpha(.5f)
                            .setDuration(250)
                            .withEndAction(() -> {
                                        tiltsView.setText(NumberFormat.getInstance().format(item.rank + flushedTilts));
                                        tiltsIcon.animate()
                                                .alpha(1f)
                                                .setDuration(250)
                                                .start();
                                    }
                            ).start();
                }
            };
            cardView = v.findViewById(R.id.cardview);
            tiltsView = v.findViewById(R.id.tilts);
            tiltsIcon = v.findViewById(R.id.tilts_icon);
            nameView = v.findViewById(R.id.name);
            profileImage = v.findViewById(R.id.profileImage);
            verifiedBadge = v.findViewById(R.id.verifiedSmall);
            descriptionView = v.findViewById(R.id.description);

            likeOverlayContainer = v.findViewById(R.id.like_overlay_container);
            likeOverlay = v.findViewById(R.id.like_overlay);

            FeedTopLineRelativeLayout peopleContainer =
                    v.findViewById(R.id.people_container);
            bottomLine =
                    v.findViewById(R.id.bottom_container);
            featuredLayout = v.findViewById(R.id.featuredLayout);

            refyusedUsername =
                    v.findViewById(R.id.refyusedUsername);
            refyusedLayout = v.findViewById(R.id.refyusedLayout);

            chatIcon = v.findViewById(R.id.activity_chat);
            chatText = v.findViewById(R.id.activity_chat_text);
            likeIcon = v.findViewById(R.id.activity_like);
            likeText = v.findViewById(R.id.activity_like_text);

            privateIcon = v.findViewById(R.id.activity_private);
            echoIcon = v.findViewById(R.id.activity_echo);
            echoText = v.findViewById(R.id.activity_echo_text);
            matchButton = v.findViewById(R.id.lansator_match);
            matchContainer = v.findViewById(R.id.lansator_match_container);
            final View matchLansator = v.findViewById(R.id.match_button);

            // Resolved once per holder from the view's context and reused by bindActivity on every
            // bind.
            tintNormal = ContextCompat.getColorStateList(
                    v.getContext(),
                    R.color.white_icon_button_states);
            tintLike = ContextCompat.getColorStateList(
                    v.getContext(),
                    R.color.heart_states_feed);
            tintAccent = ContextCompat.getColor(
                    v.getContext(),
                    R.color.colorAccent);
            textColor = ViewUtils.resolveThemeColor(v.getContext(),
                    android.R.attr.textColorPrimary);
            // Links are colored with the theme's primary text color.
            linkifier = new TextLinkifier(textColor);

        }
    }

}
