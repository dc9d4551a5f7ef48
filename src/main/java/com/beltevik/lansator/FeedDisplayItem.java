/*
 * Builds a feed entry from a server JSON object with short keys. The JSON constructor passes
 * top-level fields and fields of the nested "z" user object to the DisplayItem superclass. It then
 * decodes the nested "fy" object into a Magic, including its bounds and slices, and creates one
 * Slice per slice entry, with byte lengths taken from the "k" array and, for one slice, from the
 * "," array. It also fills social state: owner, likes, echoes, comment count, the user who echoed
 * the item, address, location and the featured flag. A separate Volley request fetches the users
 * who echoed an item and feeds the response into parseRefyusedBy.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.FeedUserItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal item representation for feed items retrieved from the server.
 * 
 */
public class FeedDisplayItem extends DisplayItem {

    private static final String TAG = "FeedDisplayItem";

    public String url;
    public boolean isPrivate = false;

    public int likes = 0;
    public int echoes = 0;
    /**
     * Read from the required "t" key, so a JSON object without it makes the constructor throw.
     */
    public int commentsNo = 0;

    /**
     * Set only when "fy" has no "a" key, meaning no slice index was given for the low-resolution
     * data.
     */
    public boolean doesntHaveLowResolutionSlice = false;

    public FeedDisplayItem(String lansator, String userName, String thumb, String title, String lansatorFileUrl, String profileUrl, String urlSecondaryThumb, Resolution resolution, int version, String url) {
        super(lansator, userName, thumb, title, lansatorFileUrl, profileUrl, urlSecondaryThumb, resolution, version, IOHelper.getCacheDirectory());
        this.url = url;
    }

    public FeedDisplayItem(JSONObject json) throws JSONException {

        // Superclass arguments by position are "a", then "f", "e" and "g" from "z", then "b", "c"
        // plus "thumb.jpg", then "i". Each defaults to "" when its top-level key is absent. For
        // example, c = "dir/" gives "dir/thumb.jpg". If "z" is present but lacks "f", "e" or "g",
        // getString throws JSONException.
        super(json.has("a")?json.getString("a"):"",
                json.has("z")?json.getJSONObject("z").getString("f"):"",
                json.has("z")?json.getJSONObject("z").getString("e"):"",
                json.has("b")?json.getString("b"):"",
                json.has("c") ? json.getString("c")+"thumb.jpg":"",
                json.has("z")?json.getJSONObject("z").getString("g"):"",
                json.has("i")?json.getString("i"):"",
                Resolution.LOW,
                0,
                IOHelper.getCacheDirectory()
        );

        // url is null both when "c" is missing and when it holds JSON null, because isNull covers
        // both cases.
        url = json.isNull("c") ? null : json.getString("c");
        JSONArray comments = json.isNull("_") ? null : json.getJSONArray("_");
        // "fy" is required; getJSONObject throws if it is absent.
        JSONObject fy = json.getJSONObject("fy");
        Magic magic = new Magic();
        magic.setDirectionX((float) fy.getDouble("dx"));
        magic.setDirectionY((float) fy.getDouble("dy"));
        magic.setNumProcessedFrames(fy.getInt("f"));
        magic.setCurvature((float) fy.getDouble("cv"));
        magic.setThumbnailIndex(fy.getInt("t"));
        magic.setFrontCamera(fy.getInt("fr"));
        if(fy.has("o")) {
            int isAndroid = fy.getInt("o");
            // Any positive "o" value marks the item as Android; zero or a missing key leaves the
            // Magic default.
            if(isAndroid > 0) {
                magic.setAndroid(true);
            }
        }
        JSONArray l = fy.getJSONArray("l");
        if (l != null) {
            int[] bounds = new int[l.length()];
            for (int i = 0; i < l.length(); i++) {
                bounds[i] = l.optInt(i);
            }
            magic.setBounds(bounds);
        }
        JSONArray slices = fy.getJSONArray("s");
        if (slices != null) {
            magic.setSlicesLength(slices.length());
            for (int i = 0; i < slices.length(); i++) {
                JSONArray slice = slices.getJSONArray(i);
                // Each slice entry is an array of at least three integers, passed in order to
                // addSlice.
                magic.addSlice(slice.getInt(0), slice.getInt(1), slice.getInt(2));
            }
        }

        if (fy.has("so"))
            magic.setStabilizationDataFrameOffset(fy.getInt("so"));

        // When "m" is positive the stored "w" and "h" are used as given; otherwise they are
        // swapped. For example, m=0, w=1080, h=1920 gives width 1920 and height 1080.
        magic.setHoriz(fy.getInt("m") > 0 ? true : false);
        magic.setRotation_mode(fy.getInt("r"));
        if (magic.getHoriz()) {
            magic.setWidth(fy.getInt("w"));
            magic.setHeight(fy.getInt("h"));
        }
        else {
            magic.setWidth(fy.getInt("h"));
            magic.setHeight(fy.getInt("w"));
        }

        if (fy.has("cw") && fy.has("ch")) {
            magic.setCameraWidth(fy.getInt("cw"));
            magic.setCameraHeight(fy.getInt("ch"));
        }

        // A missing "p" sets flags to 0 explicitly rather than leaving any earlier value.
        if(fy.has("p")) {
            magic.setFlags(fy.getInt("p"));
        } else {
            magic.setFlags(0);
        }

        if(fy.has("a")) {
            // "a" is the index of the slice that has low-resolution data. It is also stored as the
            // Magic thumb slice and is checked against each slice index in the loop below.
            lowResolutionSliceIndex = fy.getInt("a");
            magic.setThumbSlice(lowResolutionSliceIndex);
            if (fy.has("pw")) {
                previewWidth = fy.getInt("pw");
            }
            if (fy.has("ph")) {
                previewHeight = fy.getInt("ph");
            }

        } else {
            doesntHaveLowResolutionSlice = true;
        }
        setMagic(magic);

        JSONObject z = json.getJSONObject("z");
        FeedUserItem userItem = new FeedUserItem();
        userItem.setUserName(z.getString("f"));
        userItem.setDisplayName(z.getString("e"));
        if(z.has("g")) {
            userItem.setThumb(z.getString("g"));
        }
        if(z.has("v")) {
            userItem.setVerified(z.getInt("v") > 0 ? true : false);
        }
        setOwner(userItem);

        if (AppController.isLogged()) {
            // Marks the item as the signed-in user's own post when the userName passed to the
            // superclass matches the stored username. This check runs only while logged in.
            if (userName.equals(AppController.getInstance().getUsernameFromPreferences())) {
                setOwnLansator(true);
            }
        }

        commentsNo = json.getInt("t");

        setComments(comments);

        setS3Path(url);

        JSONArray sizes = json.getJSONArray("k");
        JSONArray sizesLow = null;
        if(json.has(",")) {
            sizesLow = json.getJSONArray(",");
        }


        // Slice i sets bit i in highResolutionSliceMask; for example, slice 2 sets 0x04. The
        // low-resolution mask gets the bit of only the slice at lowResolutionSliceIndex.
        int mask = 0x01;

        // Uses the "fy" slice count, so "k" needs at least that many entries or getInt throws.
        for (int i = 0; i < slices.length(); i++) {

            Slice slice = new Slice();
            slice.highResolutionLength = sizes.getInt(i);
            this.totalHighResolutionLength += slice.highResolutionLength;
            if(lowResolutionSliceIndex == i && sizesLow != null) {
                // Only the first entry of the "," array is read, and it gives the low-resolution
                // length of that single slice. totalLowResolutionLength is assigned here, not
                // summed.
                slice.lowResolutionLength = sizesLow.getInt(0);
                this.totalLowResolutionLength = slice.lowResolutionLength;
                this.lowResolutionSliceMask |= mask;
            }
            slice.index = i;
            this.slices.add(slice);
            highResolutionSliceMask |= mask;
            mask = mask << 1;
        }

        if(json.has("u")) {
            likes = json.getInt("u");
        }
        if(json.has("v")) {
            setLikedByMe(json.getInt("v") > 0 ? true : false);
        }
        if(json.has("w")) {
            setRefyusedByMe(json.getInt("w") > 0 ? true : false);
        }

        // isPrivate becomes true when "pr" is zero or negative and false when it is positive; it
        // stays false if the key is absent.
        if(json.has("pr"))
            isPrivate = (json.getInt("pr")>0) ? false : true;

        if(json.has("s"))
            echoes = json.getInt("s");

        // The presence of "n" marks the item as echoed by that user; "o" must then also exist,
        // since getString throws otherwise.
        if(json.has("n")) {
            setIsRefyusedBy(true);

            FeedUserItem addUser = new FeedUserItem();
            addUser.setUserName(json.getString("n"));
            addUser.setDisplayName(json.getString("o"));
            setRefyusedBy(addUser);
        }

        if(json.has("p") && !json.isNull("p")) {
            setAddress(json.getString("p"));
            setHasAddress(true);
        } else {;
            setHasAddress(false);
        }

        // isNull is true for both a missing key and JSON null, so latitude and longitude are set
        // only when a real value is present.
        if(!json.isNull("q"))
            setLatitude(json.getDouble("q"));

        if(!json.isNull("r"))
            setLongitude(json.getDouble("r"));

        if(!json.isNull("l")) {
            // The item is marked featured if the string contains a '1' anywhere. For example, "0"
            // leaves it unchanged and "1" sets it; the flag is never cleared here.
            String _0or1 = json.getString("l");

            if( _0or1.contains("1"))
                setFeatured(true);
        }
    }

    /**
     * Return error callback for volley asynch llibrary
     * @return the error callback
     */
    private Response.ErrorListener errorListener() {
        // Failures are only logged, together with a fresh Throwable's stack trace; no state on the
        // item changes.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e(TAG, "volley error from unit test: " + error.toString());
                DLog.printErrorWithStackTrace(new Throwable());
            }
        };
    }

    /**
     * Update list with refyuses BY
     * @param id lansator id
     */
    private void getRefyusedByFromServer(String id) {

        // The id goes into the URL path and the current app token into the query. The request is
        // queued on the shared AppController queue, and its body goes to responseListener and then
        // to parseRefyusedBy.
        String accessToken = AppController.getInstance().getToken();
        String url = "https://www.photoapp.example/api/1.4/data/refyuse/users/"+ id +"?access_token=" + accessToken;

        StringRequest req = new StringRequest(com.android.volley.Request.Method.GET, url, responseListener(), errorListener());

        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Calls setRefyusedBy once for each entry of "entries", in order. Here "e" is the user name
     * and "f" the display name. "o", "g" and "h" are required, and "k" is optional.
     */
    final void parseRefyusedBy(JSONObject response) throws JSONException {


        // Parse json array
        JSONArray followers = response.getJSONArray("entries");

        for (int i = 0; i < followers.length(); i++) {
            JSONObject jsonObject = followers.getJSONObject(i);

            FeedUserItem item = new FeedUserItem();
            item.setUserName(jsonObject.getString("e"));
            item.setDisplayName(jsonObject.getString("f"));
            item.setDescription(jsonObject.getString("o"));
            item.setThumb(jsonObject.getString("g"));

            if(!jsonObject.isNull("k")) {
                item.setFollowingYou(jsonObject.getInt("k") > 0 ? true : false);
            }

            item.setVerified(jsonObject.getInt("h") > 0 ? true : false);
            setRefyusedBy(item);

        }

    }

    /**
     * Return responseListener for volley asynch library
     * @return responseListener listener
     */
    private Response.Listener<String> responseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The raw response body is parsed as JSON. Parse errors are logged and
                    // swallowed, so nothing is applied to the item.
                    JSONObject loginObject = new JSONObject(response);
                    parseRefyusedBy(loginObject);

                } catch (JSONException ex) {
                    DLog.e(TAG, "JSON error: " + ex.toString());
                    DLog.printErrorWithStackTrace(ex);
                }
            }
        };
    }
}
