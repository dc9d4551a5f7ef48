package app.task;

import android.app.Application;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.api.ApiClient;
import app.di.AppComponent;
import app.feed2.AppLog;
import app.feed2.DiskCache;
import app.feed2.EntryListParser;
import app.feed2.RoundRobin;
import app.fyusewallpaper.LansatorWallpaperService;
import app.fyusewallpaper.LansatorWallpaperService.LansatorWallpaperEngine.GalleryObserver;
import app.model2.LansatorRecord;
import app.model2.LoadResult;
import app.util.AppUtils;
import app.util.PreferencesManager;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.net.NetDefaults;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Loads gallery entries up front and notifies of updates. Updates happen when the gallery data changes.
 */
public class LansatorGalleryLoader extends AsyncTaskLoader<LoadResult> {

	/**
	 * Tagged with the wallpaper service's name, so these logs group under the service.
	 */
	public static final String TAG = LansatorWallpaperService.class
			.getSimpleName();

	public interface GalleryListener {

	}

	/**
	 * Field initializers run before the constructor body, so this is set when attach() uses it.
	 */
	public PreferencesManager preferences = ((AppComponent) AppController.instance
			.getAppComponent()).preferencesProvider.get();

	public GalleryListener listener;
	public Handler handler = new Handler();

	public LoadResult galleryData;
	public boolean needsSave = false;

	public Gson gson;

	public RoundRobin<String> lansatorRotation = new RoundRobin<String>();

	public String accountId;
	public DiskCache diskCache;

	public LansatorGalleryLoader(Context context, String accountId) {
		super(context);
		this.accountId = accountId;
		gson = new Gson();
		// The rotation position is kept in these preferences under this name.
		lansatorRotation.attach(preferences, "LansatorGalleryManager");
		AppLog.logDebug(TAG, "LansatorGalleryManager ctor");
	}

	/**
	 * Adds the lansator to the gallery and notifies the listener
	 */
	public boolean addLansator(final LansatorRecord lansator) {

		AppLog.logDebug(TAG,
				"LansatorGalleryManager addLansator " + lansator.lansatorId);

		// request adding the lansator to the gallery
		AppUtils.addToGallery(accountId, lansator.lansatorId, new Response.Listener<String>() {
			@Override
			public void onResponse(String addResult) {
				// Anything without the error marker counts as success, including a null reply. On
				// error the lansator is removed locally and a removal request is also sent.
				if (null == addResult || !addResult.contains("\"error\":1,\"")) {
					Application application = AppController.instance;
					Toast.makeText(application,
							application.getResources()
									.getString(R.string.m_LANSATOR_ADD_GALLERY),
							Toast.LENGTH_SHORT).show();
				} else {
					AppLog.logError(TAG,
							new StringBuilder("failed to add lansator to gallery: ")
									.append(lansator.lansatorId).append(" - ")
									.append(addResult).toString());
					removeLansator(lansator.lansatorId);
				}
			}

		}, NetDefaults.errorListener);

		// The observer hears of the add before local data changes and before the server replies.
		if (listener != null) {

			((GalleryObserver) listener).onLansatorAdded(lansator.lansatorId);

		}
		// With nothing loaded, fall back to disk. loadFromCache sets galleryData only when it is
		// null.
		if (galleryData == null || galleryData.itemsByKey == null) {
			loadFromCache();
		}
		if (galleryData != null && galleryData.itemsByKey != null) {

			// if already in the gallery, don't re-add
			if (!galleryData.itemsByKey.containsKey(lansator.lansatorId)) {

				// keys and itemsByKey stay in step. needsSave makes the next saveCache write them.
				galleryData.itemsByKey.put(lansator.lansatorId, lansator);
				galleryData.keys.add(lansator.lansatorId);
				needsSave = true;
			}

			// true also when the lansator was already present. false only when no data could be
			// loaded.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requests removal of the lansator from the gallery, notifies the change and
	 * removes it from the loaded data.
	 */
	public boolean removeLansator(String lansatorId) {

		AppLog.logDebug(TAG,
				"LansatorGalleryManager removeLansator " + lansatorId);

		// request removing the lansator from the gallery
		AppUtils.removeFromGallery(accountId, lansatorId,
				NetDefaults.listener, NetDefaults.errorListener);

		if (listener != null) {
			final GalleryObserver observer = (GalleryObserver) listener;

			// If we are displaying this lansator, load the next lansator instead.
			if (observer.engine.service.currentLansatorId.equals(lansatorId)) {
				// The shown lansator is replaced before local removal, so the next id may still be
				// computed from current data.
				observer.engine
						.loadLansator(LansatorWallpaperService.getNextLansatorId(observer.engine.service));
			}

		}

		if (galleryData == null || galleryData.itemsByKey == null) {
			loadFromCache();
		}
		if (galleryData != null && galleryData.itemsByKey != null) {

			if (galleryData.itemsByKey.containsKey(lansatorId)) {

				galleryData.itemsByKey.remove(lansatorId);
				galleryData.keys.remove(lansatorId);
				needsSave = true;

				return true;
			} else {
				return false;
			}
		} else {
			return false;

		}
	}

	/**
	 * Loads and returns a snapshot of the cached data synchronously. This data
	 * may or may not have been given to the caller.
	 */
	public LoadResult loadFromCache() {
		// null when no cache directory exists or nothing was stored under this key.
		if (getCache() == null || !getCache().contains("livewallpapers")) {
			return null;
		}
		LoadResult newData;
		AppLog.logDebug(TAG, "LansatorGalleryManager loadFromCache");

		try {

			newData = new LoadResult();
			newData.itemsByKey = gson.fromJson(getCache()
					.get("livewallpapers").value,
					new TypeToken<Map<String, LansatorRecord>>() {
					}.getType());
			// Key order follows the map's iteration, which is the order the rotation walks.
			newData.keys = new ArrayList<String>(newData.itemsByKey.keySet());

			// Returns a fresh snapshot each call, but adopts it only when nothing is loaded yet.
			if (galleryData == null)
				galleryData = newData;
		} catch (Exception e) {
			AppLog.logError(TAG,
					"was not able to read in the cache");
			return null;
		}
		return newData;
	}

	@Override
	public LoadResult loadInBackground() {

		// First pass with a cache returns disk data at once. Since loadFromCache set galleryData,
		// the reload posted 100 ms later skips this branch and goes to the network.
		if (getCache() != null && getCache().contains("livewallpapers")) {
			// If we aren't using the cached data, we load from cache in order
			// to have something before fetching from the network.
			if (galleryData == null) {
				LoadResult cacheData = loadFromCache();
				if (cacheData != null) {
					handler.postDelayed(new ReloadRunnable(LansatorGalleryLoader.this), 100);
					return cacheData;
				}
			} else {
				// save out the data anyways if we touched the lwp ids
				saveCache(false);
			}
		}

		//
		// Load data directly from the server.
		//

		AppLog.logDebug(TAG, "LansatorGalleryManager loadInBackground");
		LoadResult newData = new LoadResult();

		// One request of up to 1000 entries from offset 0. No further pages are fetched.
		final retrofit2.Call<ResponseBody> response = ApiClient
				.getInstance().dataApi.getCategoryFeed(accountId, 1000, 0,
						null, null, null);

		try {

			String rawResponse = response.execute().body().string();

			Map<String, LansatorRecord> fyuses = new HashMap<String, LansatorRecord>();

			List<LansatorRecord> fyusesList = EntryListParser.parseMediaEntries(new JSONObject(
					rawResponse));
			for (LansatorRecord desc : fyusesList) {
				// Duplicate ids collapse: the later entry wins.
				fyuses.put(desc.lansatorId, desc);
			}
			newData.setItems(fyuses);
			
			AppLog.logInfo(TAG, "Finished loadInBackground with "
					+ newData.itemsByKey.size() + " fyuses");

			// cache the data
			if (getCache() != null) {
				try {

					getCache().put("livewallpapers",
							gson.toJson(newData.itemsByKey));
					// The disk copy now matches, so a pending local save is dropped.
					needsSave = false;

				} catch (Exception e) {
					AppLog.logError(TAG,
							"LansatorGalleryManager load from web failed to save cache: "
									+ e.toString());

				}
			}

		} catch (Exception e) {
			// Failures come back as a result carrying the error. deliverResult passes it on but
			// keeps the previous galleryData.
			newData.error = e;
			AppLog.logError(TAG,
					new StringBuilder("LansatorGalleryManager load from web exception: ")
							.append(e.toString()).toString());
		}

		return newData;
	}

	public boolean saveCache(boolean override) {
		// Writes only when dirty or forced. A null cache or null galleryData throws inside the try
		// and returns false.
		if (needsSave || override) {
			try {
				getCache().put("livewallpapers",
						gson.toJson(galleryData.itemsByKey));
				needsSave = false;

				return true;

			} catch (Exception e) {
				AppLog.logError(TAG, "Failed to write out lwp cache");
			}
		}
		return false;
	}

	@Override
	public void onStartLoading() {

		AppLog.logDebug(TAG, "LansatorGalleryManager onStartLoading");
		if (galleryData != null) {
			// Hand over what is already held, then decide whether to refresh.
			deliverResult(galleryData);
		}

		if (takeContentChanged() || galleryData == null) {
			forceLoad();
		}
		if (isStarted() && getContext() != null) {
			// 1800000 ms is 30 minutes. onStopLoading removes every queued post of reloadTask.
			handler.postDelayed(reloadTask, 1800000L);
			AppLog.logInfo(TAG, new StringBuilder("Scheduling data reload at ")
					.append(new Date(System.currentTimeMillis() + 1800000L))
					.toString());
		} else {
			AppLog.logWarning(TAG,
					"Loader is not started anymore");
		}

	}

	@Override
	public void deliverResult(LoadResult newData) {

		AppLog.logDebug(TAG, "LansatorGalleryManager deliverResult");
		// Only error-free results with items replace galleryData.
		if (newData.error == null && newData.itemsByKey != null) {
			galleryData = newData;
		}

		// After a reset, galleryData may update but nothing reaches listeners.
		if (isReset()) {
			return;
		}
		super.deliverResult(newData);

		if (listener != null) {
			final GalleryObserver observer = (GalleryObserver) listener;
			observer.onGalleryLoaded(newData);
		}
	}

	public LansatorRecord getNextLansator() {

		AppLog.logDebug(TAG, "LansatorGalleryManager getNextLansator");
		if (galleryData == null || galleryData.itemsByKey == null) {
			return null;
		}

		// Walks keys in rotation; the position is persisted through the attached preferences.
		String nextKey = lansatorRotation.next(galleryData.keys);
		if (nextKey != null) {
			return galleryData.itemsByKey.get(nextKey);
		}

		return null;
	}

	public boolean containsLansator(String lansatorId) {

		AppLog.logDebug(TAG, "LansatorGalleryManager containsLansator "
				+ lansatorId);

		if (lansatorId == null) {
			return false;
		}

		if (galleryData == null || galleryData.itemsByKey == null) {
			loadFromCache();
		}
		if (galleryData != null && galleryData.itemsByKey != null) {
			return galleryData.itemsByKey.containsKey(lansatorId);
		} else {
			return false;

		}
	}

	public static boolean isCurrentLiveWallpaper(String lansatorId, String lwpId) {
		String liveWallpaperId = AppController.instance.getLiveWallpaper();
		// Needs an id starting with "livewallpaper" and a match on the current wallpaper id, or
		// the "__livewallpaper__" sentinel in lwpId.
		return (lansatorId != null && lansatorId.startsWith("livewallpaper") && (liveWallpaperId
				.equals(lansatorId)
				|| liveWallpaperId.equals(lwpId) || "__livewallpaper__"
					.equals(lwpId)));
	}

	public Runnable reloadTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the handler's thread and queues itself again, so reloads repeat every 30
			// minutes until removed.
			forceLoad();

			// reschedule
			handler.postDelayed(reloadTask, 1800000L);
		}
	};

	@Override
	public void onStopLoading() {
		// Saves pending changes before pending reloads are dropped.
		saveCache(false);
		handler.removeCallbacks(reloadTask);
		cancelLoad();
	}

	@Override
	public void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// Cleared after onStopLoading, so its save still writes the current data.
		this.galleryData = null;
	}

	public final DiskCache getCache() {
		// Opened on first use under the app's data directory, then reused.
		if (diskCache == null) {
			// Creates cache at /<app-folder>/loader_cache/
			diskCache = DiskCache.open(new File(getContext()
					.getApplicationInfo().dataDir + "/loader_cache/"), 1,
					Integer.MAX_VALUE);

		}
		return diskCache;
	}

}
