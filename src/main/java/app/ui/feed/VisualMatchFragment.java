/*
 * Shows records that match one source record, taken from the "lansator" argument. They sit in a
 * two-column grid under a header item for that record. Portrait rows take one column, and
 * landscape rows and the header take the full width. addItems reorders each batch so that portrait
 * rows come in pairs. The first time, resetLoaderId covers the list with a mesh intro. A worker
 * thread moves 50 random points and redraws their edges 25 times, then a main-thread handler fades
 * the overlay out and sets the callback flag back to true. onPause stores match_initial=false, so
 * later resets skip the intro.
 */
package app.ui.feed;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.HeaderAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.Function;
import okhttp3.ResponseBody;
import retrofit2.Call;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.DataApi;
import app.feed2.AnalyticsEvents;
import app.feed2.AppLog;
import app.feed2.EdgeBuilder;
import app.feed2.EntryListParser;
import app.model2.LansatorRecord;
import app.model2.Result;
import app.share.BindListener;
import app.share.RowOptions;
import app.task.PagedLoader;
import app.ui.BaseListFragment;
import app.ui.feed2.FeedMatchHeaderItem;
import app.ui.feed2.FeedMatchItem;
import app.ui.feed2.FeedMatchLandscapeItem;
import app.ui.status.EmptyStateItem;
import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.views.widgets.MeshDrawView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;


import org.json.JSONObject;

/**
 * Visual Match feed fragment.
 */
public class VisualMatchFragment extends BaseListFragment<LansatorRecord, FeedMatchItem> {

  /**
   * Log tag for load errors from the page loader.
   */
  public static final String TAG = VisualMatchFragment.class.getSimpleName();

  /**
   * Set by wrapAdapter so the header can sit in front of the match rows. resetLoaderId adds to it,
   * so wrapAdapter must run first.
   */
  public HeaderAdapter<FeedMatchHeaderItem> feedAdapter;

  /**
   * A no-argument Handler posts to the looper of the thread that created the fragment. The mesh
   * task uses it to run the invalidate and the fade off the worker thread.
   */
  public Handler handler = new Handler();

  /**
   * The host context, cast in onAttach. onAttach throws unless the context implements
   * BindListener.
   */
  public BindListener clickListener;

  /**
   * The three mesh views are looked up in createView and used only by the intro in resetLoaderId.
   */
  public MeshDrawView meshDrawView;
  public ImageView meshImageView;
  public View meshContainerView;

  @Override
  public void resetLoaderId() {
    super.resetLoaderId();

    // Needs the "lansator" argument to be present, because its hashCode becomes the header
    // identifier.
    final LansatorRecord lansator = getLansator();
    // create match header item and add to adapter
    FeedMatchHeaderItem item = new FeedMatchHeaderItem(lansator);
    item.withIdentifier(lansator.hashCode());
    feedAdapter.add(new FeedMatchHeaderItem[]{item});

    // Defaults to true, so the mesh intro plays until onPause stores false. Later calls go
    // to the else branch and hide the overlay at once.
    final boolean first = getArguments().getBoolean("match_initial", true);
    // The intro is skipped once onPause has stored match_initial=false.
    if (first) {
      if (callback != null) {
        // The flag stays false while the intro runs. The fade-out or onPause sets it back to true.
        callback.onFlagChanged(false);
      }

      Glide.clear(meshImageView);
      // Loads the image at the record's url plus "thumb_share.jpg". When the record already holds
      // a thumb bitmap, that bitmap is shown first as the placeholder.
      DrawableRequestBuilder<String> rb = Glide.with(this).load(lansator.url + "thumb_share.jpg");
      rb.dontAnimate();
      rb.centerCrop();
      if (lansator.thumb != null && lansator.thumb.bitmap != null) {
        BitmapDrawable thumbDrawable = new BitmapDrawable(getResources(), lansator.thumb.bitmap);
        rb.placeholder(thumbDrawable);
      }
      rb.into(meshImageView);

      // disable mesh container click
      meshContainerView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {}
      });

      // create mesh animation
      final int screenWidth = ViewUtils.getScreenWidth(getContext());
      final int screenHeight = ViewUtils.getScreenHeight(getContext());
      // The margins in pixels: 16dp at a density of 3 is 48px, and 48dp is 144px.
      final int sideOffset = ViewUtils.dpToPx(16);
      final int vertOffset = ViewUtils.dpToPx(48);

      // The animation sleeps between frames, so it runs on the worker handler, not on the main
      // thread.
      AppController.instance.getWorkerHandler().post(new Runnable() {
        @Override
        public void run() {
          List<EdgeBuilder.Vertex> newVertices = new ArrayList<>();
          // generate random vertices
          Random rand = new Random();
          for (int j = 0; j < 50; j++) {
            // x falls in [sideOffset, screenWidth - sideOffset). With width 1080 and a 48px
            // margin, that is 48 to 1031. nextInt needs a positive bound, so the screen must be
            // wider than 32dp.
            int x = rand.nextInt(screenWidth - sideOffset * 2) + sideOffset;
            // y falls in [vertOffset, screenHeight - 2*vertOffset). With height 1920 and 144px,
            // that is 144 to 1631.
            int y = rand.nextInt(screenHeight - vertOffset * 3) + vertOffset;
            EdgeBuilder.Vertex vertex = new EdgeBuilder.Vertex(x, y, 4, 8);
            newVertices.add(vertex);
          }
          // build edges
          final EdgeBuilder meshEdgeBuilder = new EdgeBuilder(newVertices, true);
          // animate points position and redraw mesh
          for (int j = 0; j < 25; j++) {

            // Leaves at once if the fragment is removed or detached. The fade and the flag reset
            // below are then skipped, and onPause restores the flag.
            if (isRemoving() || !isAdded()) return;

            // draw edges (lines)
            ArrayList<MeshDrawView.Line> lines = new ArrayList<>();
            for (EdgeBuilder.Edge edge : meshEdgeBuilder.edges) {
              lines.add(new MeshDrawView.Line(
                  edge.v1.x,
                  edge.v1.y,
                  edge.v2.x,
                  edge.v2.y
              ));
            }
            // The lines are swapped on the worker thread, and only invalidate is posted to the
            // main handler.
            meshDrawView.clearLines();
            meshDrawView.setLines(lines);
            handler.post(new Runnable() {
              @Override
              public void run() {
                meshDrawView.invalidate();
              }
            });

            // generate new positions for vertices
            int offset = sideOffset / 2;
            int maxX = screenWidth - sideOffset * 2;
            int maxY = screenHeight - vertOffset * 3;
            for (EdgeBuilder.Vertex vertex : meshEdgeBuilder.vertices) {
              int moveX = EdgeBuilder.random.nextBoolean() ? offset : -offset;
              int moveY = EdgeBuilder.random.nextBoolean() ? offset : -offset;
              int newX = vertex.x + moveX;
              if (newX >= sideOffset && newX <= maxX) {
                vertex.x = newX;
              }
              int newY = vertex.y + moveY;
              if (newY >= vertOffset && newY <= maxY) {
                vertex.y = newY;
              }
            }

            // recalculate edges and animate changes
            for (EdgeBuilder.Vertex vertex : meshEdgeBuilder.vertices) {
              // Edge counts are zeroed before the edge list is replaced with a fresh computeEdges
              // result for the moved vertices.
              vertex.edgeCount = 0;
            }
            meshEdgeBuilder.edges.clear();
            meshEdgeBuilder.edges.addAll(meshEdgeBuilder.computeEdges());

            try {
              // Paces the frames. An interrupt is only printed, and the loop goes on.
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }

          // After the last frame, this fades the overlay to alpha 0 over 300ms and sets it to
          // GONE, so it stops catching taps. It then sets the flag back to true.
          handler.post(new Runnable() {
            @Override
            public void run() {
              meshContainerView
                  .animate()
                  .alpha(0f)
                  .setDuration(300)
                  .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                      meshContainerView.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                  })
                  .start();

              if (callback != null) {
                callback.onFlagChanged(true);
              }
            }
          });


        }
      });

    } else {
      // Later resets hide the overlay right away, without loading the image or animating.
      meshContainerView.setVisibility(View.GONE);
    }
  }

  @Override
  public void addItems(List<LansatorRecord> items, int numPages) {

    // landscape items keep their order, portrait items are paired so two share a grid row
    // (type 1: portrait, type 2: landscape)
    List<LansatorRecord> orderedItems = new LinkedList<>();
    List<LansatorRecord> unpairedItems = new LinkedList<>();
    for (LansatorRecord itemRecord : items) {
      int itemType = itemRecord.isPortraitRotation() ? 1 : 2;
      if (itemType == 2) {
        orderedItems.add(itemRecord);
        continue;
      }

      ListIterator<LansatorRecord> iterator = unpairedItems.listIterator();
      boolean found = false;
      while (iterator.hasNext()) {
        LansatorRecord iter = iterator.next();
        int iterType = iter.isPortraitRotation() ? 1 : 2;
        if (itemType + iterType == 2) {
          orderedItems.add(iter);
          orderedItems.add(itemRecord);
          iterator.remove();
          found = true;
          break;
        }
      }

      if (!found) {
        unpairedItems.add(itemRecord);
      }
    }

    // add unpaired portrait items at the end
    orderedItems.addAll(unpairedItems);
    // The caller's list is overwritten in place with the new order before it is passed to the
    // superclass.
    items.clear();
    items.addAll(orderedItems);

    lastLoaderId = loaderId + 1;

    super.addItems(items, numPages);

    // Records the batch size, which the reorder leaves unchanged.
    AnalyticsEvents.recordEvent("VisualMatchFeedFyusesCount", items.size());
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stored in the arguments bundle, so later resetLoaderId and onResume calls on this fragment
    // skip the intro.
    getArguments().putBoolean("match_initial", false);
    if (callback != null) {
      callback.onFlagChanged(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Until the first pause, resuming sets the flag back to false while the intro may still be
    // playing.
    if (getArguments().getBoolean("match_initial", true)) {
      if (callback != null) {
        callback.onFlagChanged(false);
      }
    }

    if (callback != null) {
      final RowOptions options = new RowOptions();
      options.setShowBack(true);
      options.setShowFindFriends(false);
      options.setShowLogo(false);
      options.showSettings = false;
      options.title = getString(R.string.m_LANSATOR_MATCH);
      options.showBadge = false;
      options.onTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Scrolls smoothly to the header only when the recycler view exists.
          if (getRecyclerView(VisualMatchFragment.this) != null) {
            recyclerView.smoothScrollToPosition(0);
          }
        }
      };
      callback.onOptionsChanged(options);
    }
  }

  /**
   * Static accessors used by the anonymous classes below.
   */
  public static FastAdapter getFeedAdapter(VisualMatchFragment fragment) {
    return fragment.fastAdapter;
  }

  public static RecyclerView getRecyclerView(VisualMatchFragment fragment) {
    return fragment.recyclerView;
  }

  public static BindListener getClickListener(VisualMatchFragment fragment) {
    return fragment.clickListener;
  }

  @Override
  public void initViews() {

    // On click listener for lansator match row
    fastAdapter.withEventHook(new ClickEventHook() {
      @Override
      public void onClick(View view, int position, FastAdapter adapter, IItem item) {
        FeedMatchItem feedItem = (FeedMatchItem) item;
        if (feedItem.playerReady) {
          presenter.openVisualMatch(feedItem.getModel());
          AnalyticsEvents.recordEvent("VisualMatchMatchFeedClick", 1);
        }
      }
      @Override
      public View onBind(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof FeedMatchItem.MatchHolder) {
          return ((FeedMatchItem.MatchHolder) viewHolder).matchButton;
        }
        return null;
      }
    });

    // On click listener for lansator view row
    fastAdapter.withEventHook(new ClickEventHook() {
      @Override
      public void onClick(View view, int position, FastAdapter adapter, IItem item) {
        FeedMatchItem feedItem = (FeedMatchItem) item;
        if (getClickListener(VisualMatchFragment.this) != null && feedItem.playerReady) {
          getClickListener(VisualMatchFragment.this).onBind(view, feedItem.getModel(), null);
          AnalyticsEvents.recordEvent("VisualMatchFeedGoToFullscreen", 1);
        }
      }
      @Override
      public View onBind(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof FeedMatchItem.MatchHolder) {
          return ((FeedMatchItem.MatchHolder) viewHolder).lansatorView;
        }
        return null;
      }
    });
  }

  @Override
  public PagedLoader.PageProvider<LansatorRecord> createLoader(int loaderId) {
    return new PagedLoader.PageProvider<LansatorRecord>() {
      @Override
      public Result<LansatorRecord> loadPage(PagedLoader.PageState pageState) {

        Result<LansatorRecord> result = new Result<>();

        DataApi api = ApiClient.getInstance().dataApi;
        // Uses the same similar-items call as the related feed, keyed on the source record's id,
        // and parses the body here.
        String lansatorId = getLansator().lansatorId;
        Call<ResponseBody> call = api.getSimilarFyuses(
            lansatorId, pageState.pageSize, pageState.pageIndex * pageState.pageSize);

        try {

          // execute network request and get raw string
          String json = call.execute().body().string();
          JSONObject entries = new JSONObject(json);
          result.data = EntryListParser.parseMediaEntries(entries);

        } catch (Exception ex) {
          // Any failure is returned in result.error, not thrown.
          result.error = ex;
          AppLog.logVerbose(TAG, "load from web exception: " + ex.toString());
        }

        return result;
      }
    };
  }

  @Override
  public Function<LansatorRecord, FeedMatchItem> createItemAdapter() {
    return new Function<LansatorRecord, FeedMatchItem>() {
      @Override
      public FeedMatchItem apply(LansatorRecord record) {
        FeedMatchItem item;
        // Portrait records get a FeedMatchItem, and others get the landscape subclass. Both use
        // the record's hashCode as their identifier, just as the header does.
        if (record.isPortraitRotation()) {
          item = new FeedMatchItem(record);
        } else {
          item = new FeedMatchLandscapeItem(record);
        }
        item.withIdentifier(record.hashCode());
        return item;
      }
    };
  }

  @Override
  public RecyclerView.LayoutManager createLayoutManager() {
    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int i) {
        // Sets the width of each row in the two-column grid: a portrait row fills one column, a
        // landscape or header row fills both, an empty-state item fills both, and any other type
        // fills one.
        int itemType = getFeedAdapter(VisualMatchFragment.this).getItem(i).getType();
        switch (itemType) {
          case R.id.feed_match_portrait:
            return 1;
          case R.id.feed_match_landscape:
          case R.id.feed_match_header: {
            return 2;
          }
          default: {
            if (fastAdapter.getItem(i) instanceof EmptyStateItem) {
              return 2;
            } else {
              return 1;
            }
          }
        }
      }
    });
    return layoutManager;
  }

  @Override
  public int getLoaderId() {
    return 0;
  }

  @Override
  public boolean useEndlessScroll() {
    return false;
  }

  @Override
  public int getPageSize() {
    // Each page request asks for 36 items.
    return 36;
  }

  @Override
  public int getFirstPage() {
    return 18;
  }

  public LansatorRecord getLansator() {
    // Returns null when the "lansator" argument is absent.
    return (LansatorRecord) getArguments().getSerializable("lansator");
  }

  @Override
  public AbstractAdapter wrapAdapter(AbstractAdapter adapter) {
    // Builds a new header adapter around the item adapter and keeps it in feedAdapter for
    // resetLoaderId.
    feedAdapter = new HeaderAdapter<>();
    feedAdapter.wrap(adapter);
    return feedAdapter;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      clickListener = (BindListener) context;
    } catch (ClassCastException e) {
      // The cast fails fast when the host does not implement BindListener.
      throw new ClassCastException(context.toString() + " must implement OnLansatorFeedItemClickListener");
    }
  }


  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Must run before resetLoaderId, which uses the three mesh views found here.
    View v = inflater.inflate(R.layout.match_fragment, container, false);

    meshContainerView = v.findViewById(R.id.mesh_container_view);
    meshImageView = (ImageView) v.findViewById(R.id.mesh_image_view);
    meshDrawView = (MeshDrawView) v.findViewById(R.id.mesh_draw_view);

    return v;
  }
}
