package app.model2;

import java.util.ArrayList;
import java.util.Map;

/**
 * holds loaded items by key and a list of their keys.
 */
public class LoadResult {
    public ArrayList<String> keys;
    public Map<String, LansatorRecord> itemsByKey;
    public Exception error;

    public void setItems(Map<String, LansatorRecord> items) {
        this.itemsByKey = items;
        // keys is a snapshot in the map's iteration order; later changes to the map do not reach
        // it. items must not be null.
        this.keys = new ArrayList<>(items.keySet());
    }
}
