package app.feed2;

import app.model2.ActivityItem;
import app.model2.FeedUserItem;
import app.model2.LansatorRecord;
import app.model2.JsonFeedUserItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntryListParser {

    /**
     * A missing or non-array "entries" value gives an empty list. Every entry must be a JSON
     * object. An entry that fails to parse is logged and skipped, and the rest are kept.
     */
    public static List<JsonFeedUserItem> parseStoredEntries(JSONObject jsonObject, ActivityItem.ActivityType type) {

        try {
            JSONArray jsonArray = jsonObject.getJSONArray("entries");
            List<JsonFeedUserItem> localItems = new ArrayList<>( jsonArray.length() );

            for ( int i = 0, size = jsonArray.length(); i < size; i++) {
                JSONObject object = (JSONObject)  jsonArray.get( i );

                try {
                    JsonFeedUserItem item = new JsonFeedUserItem( object );
                    // The activity type is assigned after construction, so the caller's type
                    // overrides whatever the parsed object holds.
                    item.activityType = type;

                    localItems.add(item);
                }
                catch( JSONException ex ) {
                    AppLog.logWarning("EntryListParser", "skipping " + object + " due to JSONException, investigate");
                }
            }

            return localItems;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }


    public static List<LansatorRecord> parseMediaEntries(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("entries");
            List<LansatorRecord> items = new ArrayList<>( jsonArray.length() );

            for ( int i = 0, size = jsonArray.length(); i < size; i++) {
                JSONObject object = (JSONObject)  jsonArray.get( i );
                // Field "a" is read outside the inner try. If it is missing, the outer catch runs
                // and the whole list is replaced by an empty one.
                String id = object.getString( "a" );

                try {
                    LansatorRecord item = new LansatorRecord(object);
                    items.add(item);
                }
                catch( JSONException ex ) {
                    AppLog.logWarning("EntryListParser", "skipping " + id + " due to JSONException, investigate");
                }
            }
            return items;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<ActivityItem> parseVisibleEntries(JSONObject jsonObject, boolean isHidden) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("entries");
            List<ActivityItem> items = new ArrayList<>(jsonArray.length() );

            for ( int i = 0, size = jsonArray.length(); i < size; i++) {

                JSONObject object = (JSONObject) jsonArray.get( i );

                try {
                    // The hidden flag is passed in and assigned again. Only visible items are
                    // kept.
                    ActivityItem item = new ActivityItem( object, isHidden );
                    item.hidden = isHidden;

                    if ( item.visible ) {
                        items.add( item );
                    }
                } catch( JSONException ex ) {
                    AppLog.logWarning("EntryListParser", "skipping " + object.toString() + " due to JSONException, investigate");
                }
            }
            return items;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * This follows the same rules as parseStoredEntries: a bad entry is skipped, and a bad
     * "entries" value gives an empty list.
     */
    public static List<FeedUserItem> parseItemEntries(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("entries");
            List<FeedUserItem> items = new ArrayList<>( jsonArray.length() );

            for ( int i = 0, size = jsonArray.length(); i < size; i++) {
                JSONObject object = (JSONObject)  jsonArray.get( i );
                try {
                    FeedUserItem item = new FeedUserItem(object);
                    items.add(item);
                }
                catch( JSONException ex ) {
                    AppLog.logWarning("EntryListParser", "skipping " + object + " due to JSONException, investigate");
                }
            }
            return items;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
