package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.EventHookUtil;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.feed.menu.FeedItemActionListener;
import app.model2.GalleryItem;

import java.util.Arrays;
import java.util.List;

/**
 * Click handler for the refyuse controls of feed items. The refyuse flag, gallery state and
 * navigator are fixed when it is constructed.
 */
public final class FeedItemClickHandler extends ClickEventHook
    {
    public final boolean      allowRefyuse;
    public final GalleryItem  feedState;
    public final Navigator    feedHelper;
    
    public FeedItemClickHandler(GalleryItem gState, Navigator fHelper, boolean aRefyuse)
        {
        super();
        feedState = gState;
        allowRefyuse = aRefyuse;
        feedHelper = fHelper;
        }
    
    /**
     * Adds the handler to a list's adapter. The lists share one RecycledViewPool, and a row keeps the click
     * handlers of the list that made it, so each row this adapter binds takes this handler again.
     */
    public static void register(FastAdapter adapter, final FeedItemClickHandler handler)
        {
        adapter.withEventHook(handler);
        adapter.withOnBindViewHolderListener(adapter.new OnBindViewHolderListenerImpl()
            {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads)
                {
                super.onBindViewHolder(holder, position, payloads);
                List<View> views = handler.onBindMany(holder);
                if (views != null)
                    for (View view : views)
                        EventHookUtil.attachToView(handler, holder, view);
                }
            });
        }

    @Override
    public List<View> onBindMany(RecyclerView.ViewHolder a_viewHolder)
        {
        // Only feed item holders expose clickable views: the echo icon and label both route to
        // this handler. Any other holder yields null.
        if (a_viewHolder instanceof FeedItem.ViewHolder)
            return Arrays.asList(((FeedItem.ViewHolder)a_viewHolder).echoIcon,
                                 ((FeedItem.ViewHolder)a_viewHolder).echoText);
        return null;
        }

    @Override
    public void onClick(final View v, final int a_position, final FastAdapter a_adapter, final IItem a_entry)
        {
        final FeedItem feedItem = (FeedItem)a_entry;
        // A missing entry or one without a record is ignored. The gallery state is optional, and
        // its order is only updated when it is present.
        if ((null != feedItem) && (null != feedItem.getModel()))
            {
            if (null != feedState)
                feedState.adapterOrder = ((ItemAdapter)a_adapter.getAdapter(a_position)).getOrder();

            FeedItemActionListener.showMenu(v, feedItem.getModel(), feedState, feedHelper, allowRefyuse, false,
                                  (id, isDone) ->
                                    {
                                    // Add the current user's entry once the lansator has been refyused
                                    if ((feedItem.getModel().hasNoCurrentUserEntry()) && (feedItem.getModel().refyusedByMe))
                                        feedItem.getModel().addCurrentUserEntry();
                                    // This always runs after the completion callback, even when no
                                    // entry was added, and passes the "refyuse" payload for this
                                    // single position.
                                    a_adapter.notifyAdapterItemRangeChanged(a_position, 1, "refyuse");
                                    });
            }
        }
    }
