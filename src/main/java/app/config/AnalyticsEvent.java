package app.config;

/**
 * The names of the app events that are written to the log.
 */
public enum AnalyticsEvent {
    FY_APP_CRASH,
    FY_TAB_SELECTED_CAMERA,
    FY_SEARCH_BAR,
    FY_SIGN_IN_EMAIL_FAILED_WRONG_PASSWORD,
    FY_SIGN_UP_EMAIL_INITIATED,
    FY_TUTORIAL_VIDEO_NAMED_;

    public final String value = name();
}
