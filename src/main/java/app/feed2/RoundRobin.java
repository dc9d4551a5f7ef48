package app.feed2;

import app.util.PreferencesManager;

import java.util.List;

/**
 * Walks a list in turn, wrapping after the last entry. The position is stored in the attached
 * preferences (OTHER_PREFERENCES) under the attached name, so the walk goes on after a restart.
 */
public class RoundRobin<T> {
    public int index = -1;
    public PreferencesManager preferences;
    public String preferenceKey;

    public void attach(PreferencesManager preferences, String preferenceKey) {
        this.preferences = preferences;
        this.preferenceKey = preferenceKey;
        this.index = preferences.getOtherPreferences().prefs.getInt(preferenceKey, -1);
    }

    public T next(List<T> list) {
        if (list.size() == 0) {
            return null;
        }
        index = (index + 1) % list.size();
        if (preferences != null && preferenceKey != null) {
            preferences.putInt2(preferences.getOtherPreferences(), preferenceKey, index);
        }
        return list.get(index);
    }
}
