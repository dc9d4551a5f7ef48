/*
 * Shows a paged, tabbed list of activity entries in which `loaderId` picks both the visible tab
 * and the server request. `createView` builds five tabs, and selecting position 0–4 sets
 * `loaderId` to 1–5, clears the list and reloads. The provider from `createLoader` passes that id
 * and the page to `createRequest`, parses the JSON body and returns either the entries or the
 * caught exception in a `Result`. Loader id 7 is the user's own activity: it has no tab and
 * changes the request, a parser flag, the toolbar title and which user a row's avatar opens.
 * `resetLoaderId` reads the `selectedTab` and `tabsVisible` arguments, and it uses `tabLayout`
 * without a null check, so `createView` must have run first.
 */
package app.ui.activity;

import app.util.AppUtils;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.Function;
import okhttp3.ResponseBody;
import retrofit2.Call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.feed2.AppLog;
import app.feed2.EntryListParser;
import app.model.Dummy;
import app.model2.ActivityItem;
import app.model2.FeedUserItem;
import app.model2.Result;
import app.share.Enableable;
import app.share.RowOptions;
import app.task.PagedLoader;
import app.ui.BaseListFragment;
import app.util.ViewUtils;
import app.util2.StringUtil;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.views.widgets.TabLayout;



import org.json.JSONObject;

public class ActivityTabFragment extends BaseListFragment<ActivityItem, app.ui.items.ActivityItem> implements Enableable {

	public static final String TAG = ActivityTabFragment.class.getSimpleName();

	public TabLayout tabLayout;

	public ActivityTabFragment() {
		super();
		// Default id 1 is the first tab, "Activity", which `createRequest` serves with the plain
		// `getActivity` call.
		loaderId = 1;
	}

	@Override
    public PagedLoader.PageProvider<ActivityItem> createLoader(final int loaderId) {
		return new PagedLoader.PageProvider<ActivityItem>() {
            @Override
            public Result<ActivityItem> loadPage(PagedLoader.PageState state) {
                Result<ActivityItem> r = new Result<>();
                // The request is built inside `loadPage`, so each page uses the `loaderId`
                // captured when this provider was created, not the field's current value.
                Call<ResponseBody> call = createRequest(loaderId, state.pageIndex, state.pageSize);
                try {
                    // `Call.execute` is synchronous. A missing body or text that is not JSON
                    // throws, and the catch below handles it.
                    String res = call.execute().body().string();
                    JSONObject response = new JSONObject(res);
                    // The second argument is true only for the personal-activity loader, id 7.
                    r.data = EntryListParser.parseVisibleEntries(response, loaderId == 7);
                } catch (Exception e) {
                    // Failures are not rethrown. The caller gets a `Result` whose `error` is set
                    // and whose `data` stays unset.
                    r.error = e;
                    AppLog.logVerbose(TAG, StringUtil.newBuilder("load from web exception: ").append(e.toString()).toString());
                }
                return r;
            }
        };
	}

	/**
	 * Offsets count items, not pages. Tab 1 uses `getActivity`, tab 7 uses `getSelfActivity`, and
	 * every other id uses `getActivityByType(tab - 1, …)`. For example, tab 3, page 1 and size 24
	 * gives `getActivityByType(2, 24, 24)`.
	 */
	public final Call<ResponseBody> createRequest(int tab, int pageNo, int pageSize) {
		if (tab == 1) {
			return ApiClient.getInstance().activityApi.getActivity(pageSize, pageNo * pageSize);
		} else if (tab == 7) {
			return ApiClient.getInstance().activityApi.getSelfActivity(1, pageSize, pageNo * pageSize);
        } else {
            return ApiClient.getInstance().activityApi.getActivityByType(tab - 1, pageSize, pageNo * pageSize);
        }
	}

	@Override
	public boolean isEnabled() {
		// Returns true only when it has just moved the selection back to the first tab. It returns
		// false when there is no tab bar or the first tab is already selected.
		if (tabLayout != null) {
			if (tabLayout.getSelectedTabPosition() != 0) {
				tabLayout.getTabAt(0).select();
				return true;
			}
		}
		return false;
	}

	@Override
    public void onEvent(Dummy d) {
		// Destroys every loader id this fragment can use, 1 through 7, and then empties the shown
		// list.
		getLoaderManager().destroyLoader(1);
		getLoaderManager().destroyLoader(2);
		getLoaderManager().destroyLoader(3);
		getLoaderManager().destroyLoader(4);
		getLoaderManager().destroyLoader(5);
		getLoaderManager().destroyLoader(6);
		getLoaderManager().destroyLoader(7);
		if (itemAdapter != null) {
            itemAdapter.clearModel();
        }
	}

	@Override
    public Function<ActivityItem, app.ui.items.ActivityItem> createItemAdapter() {
		return new Function<ActivityItem, app.ui.items.ActivityItem>() {
            @Override
            public app.ui.items.ActivityItem apply(ActivityItem input) {
                return new app.ui.items.ActivityItem(input);
            }
        };
	}

	@Override
	public int getFirstPage() {
		// Paging starts at page index 8, and each page holds 24 entries.
		return 8;
	}

	@Override
	public int getPageSize() {
		return 24;
	}

	@Override
    public void resetLoaderId() {
		// Ids below 6 map to tab position `id - 1`. If that tab is not already selected, selecting
		// it goes through the `onTabSelected` listener, which loads. When the tab is already
		// selected, `load` is called here instead. Ids of 6 and up, such as 7, have no tab and
		// load directly. For example, `selectedTab` 3 while tab 0 shows selects tab 2.
		loaderId = getSelectedTabArg();
		if (loaderId < 6) {
			if (tabLayout.getSelectedTabPosition() != loaderId - 1) {
				tabLayout.getTabAt(loaderId - 1).select();
			} else {
				load(true);
			}
		} else {
			load(true);
		}
		if (!isTabsVisible()) {
			tabLayout.setVisibility(View.GONE);
		} else {
			tabLayout.setVisibility(View.VISIBLE);
		}
		// `initViews` runs at the end of every reset, after the loader id and tab visibility have
		// been settled.
		initViews();
	}

	@Override
	public String getEmptyMessage() {
		return getString(R.string.m_EMPTY_ACTIVITY_1);
	}

	@Override
	public void initViews() {

        fastAdapter.withItemEvent(app.ui.items.ActivityItem.followAction);

        // This hook is bound only to the row's profile picture, as `onBind` below shows. Other
        // view holders get null and therefore no hook.
        fastAdapter.withItemEvent(new ClickEventHook() {
			@Override
            public void onClick(View view, int i, FastAdapter fastAdapter, IItem item1) {
				app.ui.items.ActivityItem item = (app.ui.items.ActivityItem) item1;
				FeedUserItem contact = new FeedUserItem();
				// In the personal feed, liked and Refyused rows show the current user's own
				// profile, while all other rows use `title` as the user name and `uid` as the
				// display name.
				if (loaderId == 7) {
					ActivityItem.ActivityType type = item.getModel().type;
					if (type == ActivityItem.ActivityType.ActivityLiked || type == ActivityItem.ActivityType.ActivityRefyused) {
						contact.userName = AppController.userProfile.username;
						contact.displayName = AppController.userProfile.displayName;
					} else {
						contact.userName = item.getModel().title;
						contact.displayName = item.getModel().uid;
					}
				} else {
					contact.userName = item.getModel().title;
					contact.displayName = item.getModel().uid;
				}
				presenter.openUser(contact);
			}
			@Override
            public View onBind(RecyclerView.ViewHolder data) {
				if (data instanceof app.ui.items.ActivityItem.ActivityViewHolder) {
					return ((app.ui.items.ActivityItem.ActivityViewHolder) data).profilePic;
				}
				return null;
			}
		});

        fastAdapter.withOnClickListener(new FastAdapter.OnClickListener() {
			@Override
			public boolean onClick(View v, IAdapter adapter, IItem item1, int position) {
				if (item1 instanceof app.ui.items.ActivityItem) {
					app.ui.items.ActivityItem item = (app.ui.items.ActivityItem) item1;
					if (item.getModel() != null) {
						String target = item.getModel().actor;
						// Rows whose target is null or empty open nothing. Gallery activities open
						// details with the gallery uid, and all others open the lansator. The method
						// always returns false.
						if (target != null && !target.isEmpty()) {
							if (item.getModel().type == ActivityItem.ActivityType.ActivityGallery) {
								presenter.openLansatorDetails(item.getModel().actor, null, item.getModel().actor, null, null, null, null, true);
							} else {
								presenter.openLansator(item.getModel().actor);
							}
						}
					}
				}
				return false;
			}
		});
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_fragment, container, false);
		tabLayout = (TabLayout) v.findViewById(R.id.tabanim_tabs);

		// Tabs are added in the order Activity, Heart, Comment, Echo, Follow. Their positions 0–4
		// are what the listener below maps to loader ids 1–5.
		TabLayout.Tab activityTab = tabLayout.newTab();
		activityTab.icon = ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_activity, AppUtils.tabIconColors(getActivity()));
		activityTab.updateView();
		activityTab.text = "Activity";
		activityTab.updateView();
		tabLayout.addTab(activityTab);
		TabLayout.Tab heartTab = tabLayout.newTab();
		heartTab.icon = ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_heart, AppUtils.tabIconColors(getActivity()));
		heartTab.updateView();
		heartTab.text = "Heart";
		heartTab.updateView();
		tabLayout.addTab(heartTab);
		TabLayout.Tab commentTab = tabLayout.newTab();
		commentTab.icon = ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_comment, AppUtils.tabIconColors(getActivity()));
		commentTab.updateView();
		commentTab.text = "Comment";
		commentTab.updateView();
		tabLayout.addTab(commentTab);
		TabLayout.Tab echoTab = tabLayout.newTab();
		echoTab.icon = ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_echo, AppUtils.tabIconColors(getActivity()));
		echoTab.updateView();
		echoTab.text = "Echo";
		echoTab.updateView();
		tabLayout.addTab(echoTab);
		TabLayout.Tab followTab = tabLayout.newTab();
		followTab.icon = ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_profile_filled, AppUtils.tabIconColors(getActivity()));
		followTab.updateView();
		followTab.text = "Follow";
		followTab.updateView();
		tabLayout.addTab(followTab);
		tabLayout.addOnTabSelectedListener(new TabLayout.TabListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Any position outside 0–4 leaves `loaderId` unchanged, although only five tabs
				// exist.
				switch (tab.position) {
				case 0:
					loaderId = 1;
					break;
				case 1:
					loaderId = 2;
					break;
				case 2:
					loaderId = 3;
					break;
				case 3:
					loaderId = 4;
					break;
				case 4:
					loaderId = 5;
					break;
				default:
					break;
				}
				// The list is scrolled up and emptied before `load(true)`, so rows from the
				// previous tab do not stay on screen while the new tab loads.
				recyclerView.scrollToPosition(0);
				itemAdapter.clear();
				load(true);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The toolbar is set up on each resume. Tapping the title smooth-scrolls to the top, and
		// id 7 gets the personal title with a back control instead of find-friends.
		if (callback != null) {
			RowOptions options = new RowOptions();
			options.onTitleClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (recyclerView != null) {
						recyclerView.smoothScrollToPosition(0);
					}
				}
			};
			options.showDivider = false;
			options.reset();
			if (loaderId == 7) {
				options.title = getString(R.string.m_SETTINGS_PERSONAL_ACTIVITY);
				options.setShowBack(true);
			} else {
				options.title = getString(R.string.m_MENU_ACTIVITY);
				options.setShowFindFriends(true);
			}
			callback.onOptionsChanged(options);
		}
	}

	/**
	 * Tabs are visible unless the arguments explicitly set `tabsVisible` to false.
	 */
	public boolean isTabsVisible() {
		if (getArguments() != null) {
			return getArguments().getBoolean("tabsVisible", true);
		}
		return true;
	}

	/**
	 * Falls back to tab 1 when there are no arguments or no `selectedTab` key.
	 */
	public int getSelectedTabArg() {
		if (getArguments() != null) {
			return getArguments().getInt("selectedTab", 1);
		}
		return 1;
	}

}
