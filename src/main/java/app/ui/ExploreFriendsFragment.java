/*
 * Shows a list of suggested users loaded from the server under loader id 3, with header rows on
 * top: an invite row that opens a share chooser and a suggested-friends heading. Each edit in the
 * search box filters the loaded rows locally by display or user name. It also sends a server user
 * search, and the first five hits go into a separate model adapter. wrapAdapter chains the
 * search-results adapter, the header adapter and the base adapter into one RecyclerView list.
 * Selecting the single tab sets loaderId and forces load, which resets the search and refreshes
 * the list.
 */
package app.ui;

import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.IItemAdapter;
import com.mikepenz.fastadapter.adapters.HeaderAdapter;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.Function;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.ApiCrypto;
import app.details.ModelOrderedItem;
import app.di.AppComponent;
import app.feed2.AppLog;
import app.model.Dummy;
import app.model2.FeedUserItem;
import app.model2.Result;
import app.share.RowOptions;
import app.task.PagedLoader;
import app.ui.items.FriendItemClick;
import app.ui.items.FriendListItem2;
import app.ui.items.HeaderListItem;
import app.ui.items.InviteListItem;
import app.util.AppUtils;
import app.util.ViewUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;


import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.views.widgets.TabLayout;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Lists suggested friends, with a user search and an invite entry.
 **/
public class ExploreFriendsFragment extends BaseListFragment<FeedUserItem, FriendListItem2<FeedUserItem>> {
	/**
	 * Used as the log tag when reading a search response fails.
	 */
	public static final String tag = ExploreFriendsFragment.class.getSimpleName();

	public com.beltevik.lansator.views.widgets.TabLayout tabLayout;
	/**
	 * The current invite row; showAddressBookSection replaces it with a new instance on every
	 * call, so the object changes over time.
	 */
	public InviteListItem fbFriendsSection;
	/**
	 * The suggestions heading, which stays null until initViews creates it.
	 */
	public HeaderListItem suggestedFriendsSection;
	/**
	 * Holds the server search results, kept apart from the paged suggestions in itemAdapter; it is
	 * built from createItemAdapter() while the fragment is being constructed.
	 */
	public ModelOrderedItem<FeedUserItem, FriendListItem2<FeedUserItem>> friendsAdapter = new ModelOrderedItem<>(createItemAdapter(), 1);
	/**
	 * Holds the header rows (invite entry and suggestions heading); it is cleared and refilled
	 * whenever the section set changes.
	 */
	public HeaderAdapter<IItem> sectionAdapter = new HeaderAdapter<>();
	
	public AppCompatEditText searchView;

	@Override
	public void initFastAdapter() {
		// Three click hooks are registered: the friend row's own handler, presenter-driven friend
		// clicks, and the invite row hook below.
		fastAdapter.withEventHook(FriendListItem2.createClickHandler());
		fastAdapter.withEventHook(new FriendItemClick(presenter));
		fastAdapter.withEventHook(new ClickEventHook() {
			@Override
			public void onClick(View v, int position, FastAdapter adapter, IItem item) {
				InviteListItem item2 = (InviteListItem) item;
				// The share chooser is started only while the activity is alive, since the store
				// link needs the activity's package name.
				if (AppUtils.isActivityAlive(ExploreFriendsFragment.this.getActivity())) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					String userName = AppController.instance.getGalleryKey();
					// The message is filled with the gallery key as the user name and a store link
					// built from the package name.
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.m_INVITE_MSG_BODY_NOT_SHARED, userName, "https://play.google.com/store/apps/details?id=" + ExploreFriendsFragment.this.getActivity().getPackageName()));
					shareIntent.setType("text/plain");
					startActivity(Intent.createChooser(shareIntent, getString(R.string.m_INVITE_AB_FRIEND)));
				}
			}

			@Override
			public View onBind(RecyclerView.ViewHolder viewHolder) {
				View view = null;
				// Returning the item view only for invite rows attaches this hook to those rows
				// alone, which is what lets onClick cast the item to InviteListItem.
				if (viewHolder instanceof InviteListItem.InviteViewHolder) {
					view = viewHolder.itemView;
				}
				return view;
			}
		});
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.explore_friends, container, false);

		searchView = (AppCompatEditText) v.findViewById(R.id.searchView);
		Drawable d = ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_search, ViewUtils.resolveThemeColor(getActivity(), android.R.attr.textColorSecondary));
		// Bounds are set by hand because setCompoundDrawables draws with the drawable's current
		// bounds; shrinking each side by 8dp draws a 24dp icon at 16dp.
		d.setBounds(0, 0, d.getIntrinsicWidth() - ViewUtils.dpToPx(8.0F), d.getIntrinsicHeight() - ViewUtils.dpToPx(8.0F));
		searchView.setCompoundDrawables(d, null, null, null);
		searchView.setCompoundDrawablePadding(ViewUtils.dpToPx(6.0F));

		searchView.addTextChangedListener(new TextWatcher() {
			// Keeps the last search call so that each new edit cancels the previous one; a
			// cancelled Retrofit call reports to onFailure, which does nothing.
			public Call<ResponseBody> request;
			@Override
			public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Local filtering of the loaded suggestions runs on every edit, whatever the
				// server search does.
				itemAdapter.filter(s);
				if (request != null) {
					request.cancel();
				}
				// The server search runs only while loader 3 is active; an empty query drops the
				// search results and restores the address-book invite and heading.
				if (loaderId == 3) {
					if (s == null || TextUtils.isEmpty(s.toString())) {
						friendsAdapter.clearModel();
						showAddressBookSection();
					} else {
						request = ApiClient.getInstance().accountApi.searchUsers(0, s.toString());
						request.enqueue(new Callback<ResponseBody>() {
							@Override
							public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
								// Responses arriving once the fragment is gone are dropped, so the
								// adapters and recyclerView are not touched after that.
								if (isDetached() || !isAdded()) {
									return;
								}
								// Unsuccessful responses and empty bodies are ignored, leaving the
								// previous results on screen.
								if (!response.isSuccessful() || response.body() == null) {
									return;
								}
								try {
									Result<FeedUserItem> data = AppUtils.parseUserResult(response.body().string());
									if (data.isSuccess()) {
										List<FeedUserItem> users = data.data;
										if (users != null) {
											// At most five users are shown: 12 hits give
											// subList(0, 5), 3 hits give subList(0, 3), and an
											// empty list clears the results.
											friendsAdapter.setNewModel(users.subList(0, Math.min(5, users.size())));
											// The invite row is removed while results are shown,
											// leaving only the suggestions heading.
											sectionAdapter.clear();
											sectionAdapter.add(suggestedFriendsSection);
											recyclerView.scrollToPosition(0);
										}
									}
								} catch (IOException e) {
									// A failed body read is logged and the screen is left
									// unchanged.
									AppLog.logError(tag, e.toString());
								}
							}

							@Override
							public void onFailure(Call<ResponseBody> call, Throwable t) {
							}
						});
					}
				}
			}
		});
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action hides the keyboard; returning false lets the default action
				// handling still run.
				AppUtils.hideKeyboard(getActivity(), 0);
				return false;
			}
		});

		tabLayout = (TabLayout) v.findViewById(R.id.tabanim_tabs);
		// Only one tab is added here, at position 0.
		TabLayout.Tab tab = tabLayout.newTab();
		tab.icon = ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_lansator_filled, AppUtils.tabIconColors(getActivity()));
		tab.updateView();
		tab.text = "Spins";
		tab.updateView();
		tabLayout.addTab(tab);

		tabLayout.addOnTabSelectedListener(new TabLayout.TabListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Selecting tab 0 switches to loader 3, and any selection then forces a reload,
				// which also clears the search.
				if (tab.position == 0) {
					ExploreFriendsFragment.this.loaderId = 3;
				}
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
	@SuppressLint("WrongConstant")
	public void load(boolean forced) {
		// Only loader 3 resets the sections and hands paging to the base class; any other id skips
		// loading.
		if (loaderId == 3) {
			showAddressBookSection();

			super.load(forced);
		}

		// setText("") also fires the search watcher; the calls after it clear the filter and the
		// search results whatever the loader id.
		if (forced) {
			searchView.setText("");
			itemAdapter.filter(null);
			recyclerView.scrollToPosition(0);
			friendsAdapter.clearModel();
		}
	}

	@Override
	public PagedLoader.PageProvider<FeedUserItem> createLoader(int id) {
		PagedLoader.PageProvider<FeedUserItem> loader;

		switch (id) {
			case 3:
				loader = new PagedLoader.PageProvider<FeedUserItem>() {
					@Override
					public Result<FeedUserItem> loadPage(PagedLoader.PageState state) {
						Result<FeedUserItem> result = new Result<>();
						// Volley fills the RequestFuture as both the success and the error
						// listener, and future.get() blocks until one of them fires. loadPage must
						// therefore run off the main thread, where Volley delivers responses.
						RequestFuture<String> future = RequestFuture.newFuture();
						// The access token and the value of ApiCrypto.buildSignedQuery(null) are
						// passed as query parameters.
						String url = "https://api.example/api/1.4/user/sgst?access_token=" + AppController.getAccessToken() + "&key=" + ApiCrypto.buildSignedQuery(null);
						StringRequest stringRequest = new StringRequest(Request.Method.GET, url, future, future);
						AppController.instance.addToRequestQueue(stringRequest);
						try {
							result = AppUtils.parseUserResult(future.get());
						} catch (InterruptedException | ExecutionException e) {
							// On an interrupt or a request error the empty Result is returned with
							// only its error set.
							result.error = e;
						}
						return result;
					}
				};
				break;

			default:
				// Any id other than 3 yields no provider.
				loader = null;
				break;
		}

		return loader;
	}

	@Override
	public String getEmptyMessage() {
		return getString(R.string.m_INVITE_NO_FACEBOOK_FRIENDS);
	}

	@Override
	public void loadPage(int page) {
		searchView.setText("");
		// The search text is cleared first; only page 3 is loaded through the base class, and any
		// other page just stops the refresh indicator.
		if (page == 3) {
			super.loadPage(page);
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void showState(int newState) {
		// State 201 hides the list instead of using the base class's handling.
		if (newState == 201) {
			recyclerView.setVisibility(View.GONE);
		} else {
			super.showState(newState);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final AppComponent component = ((AppComponent) AppController.instance.getAppComponent());
		// Injection happens before super.onCreate so that the base class sees these dependencies.
		presenter = component.navigatorProvider.get();
		tracker = component.preferencesProvider.get();
		// Startup info is logged only while AppController.startupLogged is false.
		if (!AppController.startupLogged) {
			AppController.instance.logStartupInfo();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		// Item animations are off, so the section and result swaps redraw at once.
		recyclerView.setItemAnimator(null);

		InviteListItem inviteItem = new InviteListItem();
		inviteItem.title = getString(R.string.m_INVITE_FB_FRIENDS);
		inviteItem.subtitle = getString(R.string.m_INVITE_FB_FRIEND_DESCR);
		fbFriendsSection = inviteItem;
		HeaderListItem headerItem = new HeaderListItem();
		headerItem.title = getString(R.string.m_LANSATOR_SUGGESTED_FRIENDS);
		suggestedFriendsSection = headerItem;

		// The first section set holds only the invite row with the FB-friends texts; a later load
		// for loader 3 replaces it with the address-book row and heading.
		sectionAdapter.add(fbFriendsSection);
		loaderId = 3;
		tabLayout.getTabAt(0).select();
		// load(true) is called directly only when the selected tab position equals loaderId - 1,
		// which is 2 for loader 3; otherwise tab 0 is selected again.
		if (tabLayout.getSelectedTabPosition() == loaderId - 1) {
			load(true);
		} else {
			tabLayout.getTabAt(0).select();
		}
	}

	@Override
	public Function<FeedUserItem, FriendListItem2<FeedUserItem>> createItemAdapter() {
		// Maps each FeedUserItem to a FriendListItem2 row; the friendsAdapter field initializer
		// also uses it.
		return new Function() {
			@Override
			public Object apply(Object o) {
				FeedUserItem model = (FeedUserItem) o;
				return new FriendListItem2<>(model);
			}
		};
	}

	@Override
	public AbstractAdapter wrapAdapter(final AbstractAdapter adapter) {
		// Makes the item adapter assign ids to the items added to it.
		itemAdapter.withUseIdDistributor(true);

		// Matching is case-insensitive, on displayName first and then userName, and a null name
		// never matches. The predicate returns true only when neither name contains the query:
		// query "an" against displayName "Anna" returns false.
		itemAdapter.getItemFilter().withFilterPredicate(new IItemAdapter.Predicate<FriendListItem2<FeedUserItem>>() {
			public boolean filter(FriendListItem2<FeedUserItem> item, CharSequence constraint) {
				String filterString = constraint.toString().toLowerCase();
				String name = item.getModel().displayName;
				boolean retVal = name != null && name.toLowerCase().contains(filterString);
				if (!retVal) {
					name = item.getModel().userName;
					retVal = name != null && name.toLowerCase().contains(filterString);
				}
				return retVal == false;
			}
		});

		ModelOrderedItem<FeedUserItem, FriendListItem2<FeedUserItem>> modelAdapter = friendsAdapter;
		HeaderAdapter<IItem> headerAdapter = sectionAdapter;
		// The header adapter wraps the base adapter and the search-results adapter wraps the
		// header adapter; returning the outermost one places all three in the same list.
		headerAdapter.wrap(adapter);
		modelAdapter.wrap(headerAdapter);

		return modelAdapter;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public final void showAddressBookSection() {
		// The invite row is rebuilt with the address-book texts on each call, and adding it before
		// the heading keeps it first among the header rows.
		sectionAdapter.clear();
		InviteListItem inviteItem = new InviteListItem();
		inviteItem.title = getString(R.string.m_INVITE_AB_FRIEND);
		inviteItem.subtitle = getString(R.string.m_INVITE_AB_FRIEND_DESCR);
		fbFriendsSection = inviteItem;
		sectionAdapter.add(fbFriendsSection);
		sectionAdapter.add(suggestedFriendsSection);
	}

	@Override
	public void onEvent(Dummy event) {
		// Drops loader 3 and clears the rows it loaded.
		getLoaderManager().destroyLoader(3);
		itemAdapter.clear();
	}

	@Override
	public void onResume() {
		// The query is read before super.onResume() and applied again afterwards, so the filter survives
		// it.
		CharSequence query = itemAdapter != null ? itemAdapter.getItemFilter().getConstraint() : null;

		super.onResume();

		// Restore search filter
		if (itemAdapter != null && query != null) {
			itemAdapter.filter(query);
		}

		// The host toolbar gets the find-friends title with a back button, no divider and no
		// badge.
		if (callback != null) {
			RowOptions options = new RowOptions();
			options.showDivider = false;
			options.title = getResources().getString(R.string.m_FIND_FRIENDS);
			options.setShowBack(true);
			options.reset();
			options.showBadge = false;
			callback.onOptionsChanged(options);
		}
	}

	@Override
	public boolean useEndlessScroll() {
		return false;
	}

	@Override
	public int getPageSize() {
		return 24;
	}

	@Override
	public int getFirstPage() {
		return 8;
	}
}
