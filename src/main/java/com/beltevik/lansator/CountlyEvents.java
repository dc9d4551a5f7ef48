/*
 * Records named analytics counts through the Countly SDK away from the calling thread. Most
 * register methods pass a fixed event name with a count of 1 to registerCountEvent, which logs the
 * name and posts a Runnable to one static background handler thread shared by every call. Since
 * all events go through that single thread's queue, they reach Countly in the order they were
 * posted. The two methods registerUploadUnknownImage and registerTimeLansatorCameraAL have empty
 * bodies and record nothing.
 */
package com.beltevik.lansator;

import ly.count.android.api.Countly;

/**
 * registers analytics events with Countly on a background thread
 *
 */
public class CountlyEvents {

    /**
     * Also serves as the name given to the background thread below.
     */
    private static final String TAG = "CountlyEvents";
    // Handler
    private static BackgroundHandlerThread backgroundHandlerThread = new BackgroundHandlerThread(TAG);

    /**
     * Every event passes through here, so the Countly call runs on the shared background thread
     * rather than on the caller's thread.
     */
    private static void postToHandlerThread(Runnable runnable) {
        backgroundHandlerThread.getHandler().post(runnable);
    }

    public static void registerAppStartLastSessionCrashed() {
        // Paired with the normal start below, so each app start records one of the two.
        registerCountEvent("AppStartLastSessionCrashed", 1);
    }

    public static void registerAppStartLastSessionNormal() {
        registerCountEvent("AppStartLastSessionNormal", 1);
    }

    public static void registerOpenCamera() {
        registerCountEvent("OpenCamera", 1);
    }

    public static void registerOpenCameraWithPermissionsDenied() {
        registerCountEvent("OpenCameraWithPermissionsDenied", 1);
    }

    /**
     * The strings passed here are the exact event names recorded, so renaming one starts a
     * separate event series in Countly.
     */
    public static void startTiltFlush() {
        registerCountEvent("TiltStartFlush_Android", 1);
    }

    public static void endTiltFlush() {
        registerCountEvent("TiltEndFlush_Android", 1);
    }

    public static void registerTiltFileUploadStarted() {
        registerCountEvent("TiltFileUploadStarted_Android", 1);
    }

    public static void registerTiltFileUploadSuccess() {
        registerCountEvent("TiltFileUploadSuccess_Android", 1);
    }

    public static void registerTiltFileUploadFailed() {
        registerCountEvent("TiltFileUploadFailed_Android", 1);
    }

    public static void registerTiltFeed() {
        registerCountEvent("TiltFeed_Android", 1);
    }

    public static void registerTiltUnknown() {
        registerCountEvent("TiltUnknown_Android", 1);
    }

    public static void registerTiltLocalFullScreen() {
        registerCountEvent("TiltLocalFullScreen_Android", 1);
    }

    public static void registerTiltDirectMessages() {
        registerCountEvent("TiltDirectMessages_Android", 1);
    }

    /**
     * The recorded name is "TiltFullScreen_Android", not one built from the method name.
     */
    public static void registerTiltFeedFullscreen() {
        registerCountEvent("TiltFullScreen_Android", 1);
    }

    public static void registerTiltDirectMessagesFullScreen() {
        registerCountEvent("TiltDirectMessagesFullScreen_Android", 1);
    }

    /**
     * Empty body: calling it sends no event.
     */
    public static void registerUploadUnknownImage() {
    }


    public static void registerCameraSlowDownWarning() {
        registerCountEvent("CameraSlowDownWarning", 1);
    }

    public static void registerCameraBackwardsWarning() {
        registerCountEvent("CameraBackwardsWarning", 1);
    }

    public static void registerCameraBackRecording() {
        registerCountEvent("CameraBackRecording", 1);
    }

    public static void registerCameraFrontRecording() {
        registerCountEvent("CameraFrontRecording", 1);
    }


    /**
     * Empty body: calling it sends no event.
     */
    public static void registerTimeLansatorCameraAL() {
    }


    public static void registerCameraFullScreenSegue() {
        registerCountEvent("CameraFullScreenSegue", 1);
    }

    public static void registerExitLansatorCamera() {
        registerCountEvent("ExitLansatorCamera", 1);
    }

    public static void registerFacebookShare() {
        registerCountEvent("FacebookShare", 1);
    }

    public static void registerFacebookShareSuccess() {
        registerCountEvent("FacebookShareSuccess", 1);
    }


    public static void registerLocalFullScreenSegue() {
        registerCountEvent("LocalFullScreenSegue", 1);
    }

    /**
     * FEED EVENTS
     */
    public static void registerFeedCommentReport() {
        registerCountEvent("FeedCommentReport", 1);
    }

    public static void registerFeedCopyDirectLink() {
        registerCountEvent("FeedCopyDirectLink", 1);
    }

    public static void registerFeedReachedEndOfFeed() {
        registerCountEvent("FeedReachedEndOfFeed", 1);
    }

    public static void registerFeedFullScreenSegue() {
        registerCountEvent("FeedFullScreenSegue", 1);
    }

    /**
     * Records under "FeedLikeAction", so searching for the method name will not find the event
     * string.
     */
    public static void registerLike() {
        registerCountEvent("FeedLikeAction", 1);
    }

    public static void registerEcho() {
        registerCountEvent("FeedEchoAction", 1);
    }

    public static void registerFeedLansatorReport() {
        registerCountEvent("FeedLansatorReport", 1);
    }

    public static void registerFeedCommentLike() {
        registerCountEvent("FeedCommentLike", 1);
    }

    public static void registerFeedExportToGalleryStart() {
        registerCountEvent("FeedExportToGalleryStart", 1);
    }

    public static void registerFeedExportToGalleryFinished() {
        registerCountEvent("FeedExportToGalleryFinished", 1);
    }

    public static void registerFeedExportToGalleryFailed() {
        registerCountEvent("FeedExportToGalleryFailed", 1);
    }


    /**
     * FULL SCREEN EVENTS
     */
    public static void registerFullScreenFailedToProcessEntry() {
        registerCountEvent("FullScreenFailedToProcessEntry", 1);
    }

    public static void registerFullScreenLoadedEntireLansator() {
        registerCountEvent("FullScreenLoadedEntireLansator", 1);
    }

    public static void registerFullScreenStartedLoadingEntireLansator() {
        registerCountEvent("FullScreenStartedLoadingEntireLansator", 1);
    }


    public static void registerFrontLansatorRecorded() {
        registerCountEvent("FrontLansatorRecorded", 1);
    }


    public static void registerFullscreenFromCamera() {
        registerCountEvent("FullscreenFromCamera", 1);

    }

    public static void registerFullscreenFromGallery() {
        registerCountEvent("FullscreenFromGallery", 1);

    }

    public static void registerFullscreenTapDelete() {
        registerCountEvent("FullscreenTapDelete", 1);
    }


    public static void registerUploadDoneAction() {
        registerCountEvent("UploadDoneAction", 1);
    }

    public static void registerUploadFinishedSuccessfullyAction() {
        registerCountEvent("UploadFinishedSuccessfullyAction", 1);
    }

    public static void registerTutorialVideoNamed(String videoName) {
        // The video name is appended with no separator, so "intro" gives
        // "TutorialVideoNamedintro", a null name gives "TutorialVideoNamednull", and each distinct
        // video becomes its own event.
        registerCountEvent("TutorialVideoNamed" + videoName, 1);
    }


    /**
     * PUBLISHING THE EVENTS
     */
    public static void registerCountEvent(final String eventName, final int count) {
        // Logging happens at once on the caller's thread, so the log line appears even before the
        // event is actually recorded.
        DLog.d("AppEvent", "FY_CE_" + eventName);

        // The parameters are final so the anonymous Runnable can capture them for later use on the
        // background thread.
        postToHandlerThread(new Runnable() {
            @Override
            public void run() {
                // Adds count to the named event in the SDK's shared instance.
                Countly.sharedInstance().recordEvent(eventName, count);
            }
        });

    }

    public static void registerShowCameraTutorialVideoFullscreen() {
        registerCountEvent("ShowCameraTutorialVideoFullscreen", 1);
    }

    public static void registerFiltersUploadSegue() {
        registerCountEvent("FiltersUploadSegue", 1);
    }

    /**
     * Register cutting filters segue.
     */
    public static void registerCuttingFiltersSegue() {
        registerCountEvent("CuttingFiltersSegue", 1);
    }

    public static void registerFullScreenCuttingSegue() {
        registerCountEvent("FullScreenCuttingSegue", 1);
    }

    public static void registerSettingsHelpSegue() {
        registerCountEvent("SettingsHelpSegue", 1);
    }

    public static void registerPanoramaLansatorRecorded() {
        registerCountEvent("PanoramaLansatorRecorded", 1);
    }

    public static void registerObjectLansatorRecorded() {
        registerCountEvent("ObjectLansatorRecorded", 1);
    }
}
