package app.fyusewallpaper;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.UserManager;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import app.feed2.AppLog;
import app.model2.LansatorRecord;
import app.model2.LoadResult;
import app.task.LansatorGalleryLoader;

import com.beltevik.lansator.AppController;

import java.util.Iterator;

/**
 * Shows the lansators of the live wallpaper gallery in turn. Loads the gallery only once the user
 * is unlocked. On API 24 and above, a start before unlock registers for USER_UNLOCKED and defers
 * initialize().
 */
public class LansatorWallpaperService extends WallpaperService {
    private final static String logTag = LansatorWallpaperService.class.getSimpleName();
    private BroadcastReceiver unlockReceiver;
    private boolean initialized = false;
    public String currentLansatorId;
    public LansatorGalleryLoader galleryLoader;

    // Advances the gallery rotation, stores it in the preferences and returns the id of the lansator at the new position.
    public static String getNextLansatorId(LansatorWallpaperService service) {
        String lansatorId = null;
        if (service.galleryLoader == null) {
            AppLog.logDebug(logTag, "LansatorWallpaperService getNextLansatorId but galleryLoader == null");
            // With no gallery loader the current id is returned unchanged, with an empty id
            // turned into null.
            lansatorId = TextUtils.isEmpty(service.currentLansatorId) ? null : service.currentLansatorId;
        } else {
            LansatorRecord lansatorAt = service.galleryLoader.getNextLansator();
            if (lansatorAt != null) {
                lansatorId = lansatorAt.lansatorId;
            }
            AppLog.logInfo(logTag, "getNextLansatorId: " + lansatorId + " currentLansatorId: " + service.currentLansatorId);
        }
        return lansatorId;
    }

    public static boolean isServiceRunning(Context context) {
        // Matches on class name only. Integer.MAX_VALUE places no limit on the list length.
        Iterator iterator = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            if (LansatorWallpaperService.class.getName().equals(((ActivityManager.RunningServiceInfo) iterator.next()).service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void openLiveWallpaperPicker(Context context) {
        // Opens the system live wallpaper picker with this service preselected through the
        // component extra.
        Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
        intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(context, LansatorWallpaperService.class));
        context.startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The gallery shown is the one last chosen through "set as wallpaper".
        this.galleryLoader = new LansatorGalleryLoader(this, ((AppController) getApplication()).getLiveWallpaper());
        AppLog.logDebug(logTag, "LansatorWallpaperService onCreate");
        // isUserUnlocked reports true below API 24, so the deferred path only runs on newer releases.
        if (isUserUnlocked(this)) {
            initialize();
            return;
        }
        this.unlockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initialize();
            }
        };
        registerReceiver(this.unlockReceiver, new IntentFilter("android.intent.action.USER_UNLOCKED"));
    }

    private void initialize() {
        AppLog.logDebug(logTag, "LansatorWallpaperService initialize");
        this.galleryLoader.startLoading();
        this.initialized = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logDebug(logTag, "LansatorWallpaperService onDestroy");
        if (this.galleryLoader != null) {
            this.galleryLoader.reset();
        }
        // The receiver is unregistered whenever it was registered.
        if (this.unlockReceiver != null) {
            unregisterReceiver(this.unlockReceiver);
        }
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new LansatorWallpaperEngine(this);
    }

    /**
     * Defaults to true; a SecurityException from UserManager also yields true.
     */
    private static boolean isUserUnlocked(Context context) {

        boolean userunlocked = true;

        try {
            if (Build.VERSION.SDK_INT >= 24)
                userunlocked = context.getSystemService(UserManager.class).isUserUnlocked();
        } catch (SecurityException e) {

        }

        return userunlocked;
    }

    /**
     * Draws the current lansator through the wallpaper renderer and moves on to the next one each
     * time the wallpaper becomes visible.
     */
    public class LansatorWallpaperEngine extends WallpaperService.Engine {
        public final LansatorWallpaperService service;
        public final WallpaperFrameRenderer renderer = new WallpaperFrameRenderer();
        public GalleryObserver observer;

        public LansatorWallpaperEngine(LansatorWallpaperService service) {
            this.service = service;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            observer = new GalleryObserver(this);
            service.galleryLoader.listener = observer;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (service.galleryLoader.listener == observer) {
                service.galleryLoader.listener = null;
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            renderer.draw(holder, service.currentLansatorId);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            String liveWallpaper = ((AppController) getApplication()).getLiveWallpaper();
            if (visible && !liveWallpaper.equals(service.galleryLoader.accountId)) {
                // "Set as wallpaper" chose another gallery since this one was loaded: load that one.
                service.galleryLoader.reset();
                service.galleryLoader = new LansatorGalleryLoader(service, liveWallpaper);
                service.galleryLoader.listener = observer;
                service.currentLansatorId = null;
                service.galleryLoader.startLoading();
            } else if (visible && service.galleryLoader.galleryData != null) {
                loadLansator(getNextLansatorId(service));
            }
        }

        public void loadLansator(String lansatorId) {
            AppLog.logDebug(logTag, "loadLansator " + lansatorId);
            service.currentLansatorId = lansatorId;
            renderer.draw(getSurfaceHolder(), lansatorId);
        }

        public class GalleryObserver implements LansatorGalleryLoader.GalleryListener {
            public final LansatorWallpaperEngine engine;

            public GalleryObserver(LansatorWallpaperEngine engine) {
                this.engine = engine;
            }

            public void onLansatorAdded(String lansatorId) {
                engine.loadLansator(lansatorId);
            }

            public void onGalleryLoaded(LoadResult result) {
                // The first loaded gallery puts its first lansator up; later loads keep the one shown.
                if (engine.service.currentLansatorId == null) {
                    engine.loadLansator(getNextLansatorId(engine.service));
                }
            }
        }
    }
}
