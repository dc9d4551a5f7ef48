package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.api.ApiCrypto;
import app.feed2.AppLog;
import app.model.ExportRequest;
import app.net.request.JsonRequest;

import com.android.volley.Request;
import com.android.volley.Response;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import org.json.JSONObject;

/**
 * The shared helpers that the code imports as AppUtils under many packages: one class, the log
 * methods handing on to AppLog.
 */
public class AppUtils {

    public static void log(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void info(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        AppLog.logWarning(tag, msg);
    }

    public static void warn(String tag, String msg) {
        AppLog.logWarning(tag, msg);
    }

    public static void logError(String tag, String msg) {
        AppLog.logError(tag, msg);
    }

    public static void error(String tag, String msg) {
        AppLog.logError(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable t) {
        AppLog.logError(tag, msg);
        AppLog.logException(t);
    }

    // start

    public static boolean isNetworkConnected(Context context) {
        return AppController.instance.isNetworkConnected();
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasGyroscope(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public static void hideKeyboard(Activity activity, int flags) {
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(focus.getWindowToken(), flags);
        }
    }

    /** Tab icons: the accent colour when selected, the icon colour otherwise. */
    public static ColorStateList tabIconColors(Context context) {
        return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{ViewUtils.resolveThemeColor(context, R.attr.colorAccent), ViewUtils.resolveThemeColor(context, R.attr.lansator_icon)});
    }

    public static void loadImage(Context context, String url, ImageView imageView, Drawable placeholder) {
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).into(imageView);
    }

    public static void loadCircleImage(RequestManager glide, String url, Drawable placeholder, ImageView imageView) {
        glide.load(url).asBitmap().placeholder(placeholder).error(placeholder).centerCrop()
                .into(new BitmapTransformTarget(imageView, 0, imageView, imageView.getResources()));
    }

    /** The own user's profile (user/profile without a user). */
    public static void loadOwnProfile(Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/user/profile?access_token=" + AppController.getAccessToken()
                + "&key=" + ApiCrypto.buildSignedQuery(null);
        AppController.instance.addToRequestQueue(new JsonRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    /** The explore lists: channels, hashtags and the carousel. */
    public static void fetchExplore(Response.Listener listener, Response.ErrorListener errorListener) {
        boolean featured = new PreferencesManager(AppController.instance).getOtherPreferences().prefs.getBoolean("ShowFeaturedKey", true);
        String url = "https://www.app.example/api/1.4/channels/getlist?feat=" + (featured ? "1" : "0") + "&offset=0&length=24&access_token="
                + AppController.getAccessToken() + "&key=" + ApiCrypto.buildSignedQuery(null);
        AppController.instance.addToRequestQueue(new JsonRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    /** The A/B flag string of a profile answer, or null. */
    public static String abFlagString(JSONObject profile) {
        return profile == null ? null : profile.optString("ab", null);
    }

    /** Hands an uploaded item's link to the share service the user chose. */
    public static void shareToService(Activity activity, ExportRequest request) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://share.example/v/" + request.title);
        if (request.source != null && request.source.key != null) {
            intent.setPackage(request.source.key);
        }
        activity.startActivity(Intent.createChooser(intent, request.summary));
    }

    /** A circular drawable of the bitmap inside a ring of the given width and colour, margin pixels in from its edge. */
    public static androidx.core.graphics.drawable.RoundedBitmapDrawable borderedCircle(int borderWidth, int color, int margin,
                                                                                     android.graphics.Bitmap bitmap, android.content.res.Resources resources) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        android.graphics.Bitmap output = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, null);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - margin - borderWidth / 2f, paint);
        androidx.core.graphics.drawable.RoundedBitmapDrawable drawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(resources, output);
        drawable.setCircular(true);
        return drawable;
    }

    /** The rotation in degrees that the EXIF orientation of an image asks for (0 when it can't be read). */
    public static int exifRotation(java.io.InputStream in) {
        try {
            switch (new android.media.ExifInterface(in).getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL)) {
                case android.media.ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case android.media.ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case android.media.ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (java.io.IOException e) {
            return 0;
        } finally {
            closeQuietly(in);
        }
    }

    /** Appends text to the builder, covered by each of the spans. */
    public static void appendSpanned(android.text.SpannableStringBuilder builder, CharSequence text, int flags, Object... spans) {
        int start = builder.length();
        builder.append(text);
        for (Object span : spans) {
            builder.setSpan(span, start, builder.length(), flags);
        }
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (java.io.IOException e) {
                AppLog.logException(e);
            }
        }
    }

    /** Whether the segment (x1,y1)-(x2,y2) meets the segment (x3,y3)-(x4,y4), ends included. */
    public static boolean linesIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long d1 = side(x3, y3, x4, y4, x1, y1), d2 = side(x3, y3, x4, y4, x2, y2);
        long d3 = side(x1, y1, x2, y2, x3, y3), d4 = side(x1, y1, x2, y2, x4, y4);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        return (d1 == 0 && onSegment(x3, y3, x4, y4, x1, y1)) || (d2 == 0 && onSegment(x3, y3, x4, y4, x2, y2))
                || (d3 == 0 && onSegment(x1, y1, x2, y2, x3, y3)) || (d4 == 0 && onSegment(x1, y1, x2, y2, x4, y4));
    }

    private static long side(int ax, int ay, int bx, int by, int px, int py) {
        return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
    }

    private static boolean onSegment(int ax, int ay, int bx, int by, int px, int py) {
        return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
    }

    /** A capture folder of the old layout is whole when it holds its lansator file. */
    public static boolean verifyLansatorDir(java.io.File dir) {
        return new java.io.File(dir, app.config.AppConstants.lansatorFile).isFile();
    }

    /** A place name as it is stored with a capture: without surrounding blanks. */
    public static String normalizeLocation(String title) {
        return title.trim();
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("assertion failed");
        }
    }

    // share
    /**
     * MD5 (hex) of length bytes of the stream from offset: the checksum the upload server's hash is compared with.
     * The window stays inside the stream: one that would pass its end ends there (a whole file from its size).
     */
    public static String checksum(java.io.InputStream in, long offset, long length) throws java.io.IOException {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // A file's size is read from its channel, since available() stops at 2 GiB.
            long size = in instanceof java.io.FileInputStream ? ((java.io.FileInputStream) in).getChannel().size() : in.available();
            offset = Math.max(0, Math.min(offset, size - length));
            long skipped = in.skip(offset);
            if (skipped != offset) {
                throw new java.io.IOException("can't skip to " + offset);
            }
            byte[] buf = new byte[16384];
            long left = length;
            int r;
            while (left > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                md.update(buf, 0, r);
                left -= r;
            }
            return toHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }

    /** MD5 (hex) of the whole file. */
    public static String hash(java.io.File file) throws java.io.IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            return checksum(in, 0, file.length());
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The uid of a local item: the name of its file or folder. */
    public static String getUidForPath(java.io.File file) {
        return file.getName();
    }

    /** Version 1 items are zipped folders; version 3 items are single containers of another kind. */
    public static boolean hasFormat(java.io.File file, app.media2.FormatVersion version) {
        byte[] head = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            if (in.read(head) < 4) {
                return false;
            }
        } catch (java.io.IOException e) {
            return false;
        }
        boolean zip = head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        if (version == app.media2.FormatVersion.VERSION_1) return zip;
        return version == app.media2.FormatVersion.VERSION_3 && !zip;
    }

    // profile

    /** The activity is there and not finishing, so views and dialogs may be touched. */
    public static boolean isActivityAlive(android.app.Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /** Follow (true) or unfollow (false) a user: POST user/subscriptionforeign. */
    public static void setFollowing(String user, boolean following,
                                    com.android.volley.Response.Listener<String> listener,
                                    com.android.volley.Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/user/subscriptionforeign?access_token="
                + com.beltevik.lansator.AppController.getAccessToken()
                + "&key=" + app.api.ApiCrypto.buildSignedQuery(null);
        com.beltevik.lansator.AppController.instance.addToRequestQueue(
                new app.api.SubscribeRequest(Request.Method.POST, url, listener, errorListener, user, following));
    }

    /** "5 minutes ago" style text for a time in ms; style 1 abbreviates. */
    public static CharSequence formatRelativeTime(long time, long now, int style, android.content.Context context) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, now,
                android.text.format.DateUtils.MINUTE_IN_MILLIS,
                style == 1 ? android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE : 0);
    }

    /** Deletes a local capture (its folder or file) and its content-provider row. */
    public static void deleteLocalLansator(String path, android.content.Context context) {
        java.io.File file = new java.io.File(path);
        MediaUtils.deleteRecursively(file);
        MediaUtils.removeFromContentProvider(context, file.getName());
    }

    /** Adds an item to one of the own galleries: POST user/category/add (uid, entry). */
    public static void addToGallery(String galleryUid, String lansatorId, Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/user/category/add?access_token=" + AppController.getAccessToken()
                + "&key=" + ApiCrypto.buildSignedQuery(null);
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("uid", galleryUid);
        params.put("entry", lansatorId);
        AppController.instance.addToRequestQueue(new com.android.volley.toolbox.StringRequest(Request.Method.POST, url,
                listener, errorListener) {
            @Override
            protected java.util.Map<String, String> getParams() {
                return params;
            }
        });
    }

    /** Removes an item from one of the own galleries: GET user/category/remove. */
    public static void removeFromGallery(String galleryUid, String lansatorId, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/user/category/remove?access_token=" + AppController.getAccessToken()
                + "&key=" + ApiCrypto.buildSignedQuery(null) + "&uid=" + galleryUid + "&entry=" + lansatorId;
        AppController.instance.addToRequestQueue(new JsonRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    // login
    /** Hides the soft keyboard of the activity's focused window (flags as for hideSoftInputFromWindow). */
    /** Shows an image file in the view; the file is read anew each time, as it may have been replaced. */
    public static void loadImageFile(android.app.Activity activity, String path, android.widget.ImageView view) {
        com.bumptech.glide.Glide.with(activity).load(new java.io.File(path)).skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(view);
    }

    // profile2
    /** Opens the mail app with a feedback mail to the support address, naming app version and device. */
    public static void sendFeedbackEmail(android.app.Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(com.beltevik.lansator.R.string.feedback_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(com.beltevik.lansator.R.string.m_SETTINGS_FEEDBACK)
                + " (" + com.beltevik.lansator.AppController.instance.getAppVersionName() + ", "
                + app.util.MediaUtils.getDeviceName() + ", Android " + android.os.Build.VERSION.RELEASE + ")");
        activity.startActivity(intent);
    }

    /** True while the fragment is added to a live activity, so it may still be dismissed. */
    public static boolean isFragmentAlive(androidx.fragment.app.Fragment fragment) {
        return fragment != null && fragment.isAdded() && isActivityAlive(fragment.getActivity());
    }

    /** Copies the stream and reports the bytes copied of total to the listener. */
    public static void copyStream(java.io.InputStream in, java.io.OutputStream out, long total,
            app.net.ProgressCallbacks.ProgressListener listener) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        long transferred = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            transferred += read;
            if (listener != null) {
                listener.onProgress(transferred, total);
            }
        }
        out.flush();
    }

    /** The help screen's tutorials: key = title, value = thumbnail drawable name, type = video url, source = analytics name. */
    public static java.util.List<app.model2.StringBundle> parseStringBundles(android.content.res.Resources res) {
        int[] titles = {com.beltevik.lansator.R.string.selfie, com.beltevik.lansator.R.string.panorama,
                com.beltevik.lansator.R.string.portrait, com.beltevik.lansator.R.string.food,
                com.beltevik.lansator.R.string.pets, com.beltevik.lansator.R.string.fashion,
                com.beltevik.lansator.R.string.realestate, com.beltevik.lansator.R.string.cars,
                com.beltevik.lansator.R.string.tutorial_selfiestick, com.beltevik.lansator.R.string.tutorial_selfiestick_group,
                com.beltevik.lansator.R.string.beauty, com.beltevik.lansator.R.string.nails, com.beltevik.lansator.R.string.hair};
        String[][] entries = {
                {"tutorial_v2_selfie", "tutorial_selfie", "Selfie"},
                {"tutorial_v2_panorama", "tutorial_panorama_2", "Panorama"},
                {"tutorial_v2_portrait", "tutorial_portrait", "Portrait"},
                {"tutorial_v2_food", "tutorial_restaurant", "Food"},
                {"tutorial_v2_dog", "tutorial_dog", "Pets"},
                {"tutorial_v2_fashion", "tutorial_fashion", "Fashion"},
                {"tutorial_v2_realestate", "tutorial_realestate", "RealEstate"},
                {"tutorial_v2_car", "tutorial_car", "Cars"},
                {"tutorial_v2_selfiestick", "tutorial_selfiestick", "SelfieStick"},
                {"tutorial_v2_group_selfiestick", "tutorial_selfiestickgroup", "SelfieStickGroup"},
                {"tutorial_v2_beauty", "tutorial_beauty", "Beauty"},
                {"tutorial_v2_nails", "tutorial_nails", "Nails"},
                {"tutorial_v2_hair", "tutorial_hair", "Hairstyle"}};
        java.util.List<app.model2.StringBundle> bundles = new java.util.ArrayList<>();
        for (int i = 0; i < entries.length; i++) {
            app.model2.StringBundle bundle = new app.model2.StringBundle();
            bundle.key = res.getString(titles[i]);
            bundle.value = entries[i][0];
            bundle.type = "http://tutorials.example/info/" + entries[i][1] + ".mp4";
            bundle.source = entries[i][2];
            bundles.add(bundle);
        }
        return bundles;
    }

    // share2
    /** The preview image (thumb.jpg) of a capture's folder or container file, or null if it can't be read. */
    public static android.graphics.Bitmap loadPreviewFrame(java.io.File dir) {
        return loadPreviewFrame(dir, null);
    }

    /**
     * The thumb.jpg of a folder, else the one in the container file,
     * decoded with the options (readContainerThumb); null if there is none or it can't be read.
     */
    public static android.graphics.Bitmap loadPreviewFrame(java.io.File file, android.graphics.BitmapFactory.Options options) {
        java.io.File thumb = new java.io.File(file, "thumb.jpg");
        if (thumb.isFile()) {
            return android.graphics.BitmapFactory.decodeFile(thumb.getAbsolutePath(), options);
        }
        return readContainerThumb(file, in -> android.graphics.BitmapFactory.decodeStream(in, null, options));
    }

    /** The frame shown for an opened item: its preview image; throws when the item could not be opened. */
    public static android.graphics.Bitmap loadFrame(java.io.File dir, beltevik.vislib.LansatorDataBundle bundle) {
        if (bundle == null) {
            throw new IllegalStateException("no data bundle for " + dir);
        }
        return loadPreviewFrame(dir);
    }

    /** Venues near "lat,lng" (place search stand-in: fi.foyt.foursquare.api.FoursquareApi). */
    public static fi.foyt.foursquare.api.entities.CompactVenue[] findVenues(String ll, String query) {
        return new fi.foyt.foursquare.api.FoursquareApi().venuesSearch(ll, query);
    }

    /** Sorts venues nearest first; venues without a distance go last. */
    public static void sortVenues(fi.foyt.foursquare.api.entities.CompactVenue[] venues) {
        java.util.Arrays.sort(venues, (a, b) -> Integer.compare(distanceOf(a), distanceOf(b)));
    }

    private static int distanceOf(fi.foyt.foursquare.api.entities.CompactVenue venue) {
        return venue.getLocation() == null || venue.getLocation().getDistance() == null
                ? Integer.MAX_VALUE : venue.getLocation().getDistance();
    }

    public static String getVenueName(fi.foyt.foursquare.api.entities.CompactVenue venue) {
        return venue.getName();
    }

    public static android.view.View findView(android.view.View parent, int id) {
        return parent.findViewById(id);
    }

    /** A picked venue as a location: its name is the title, its address the address; null for none. */
    public static app.model2.LocationInfo toLocationInfo(fi.foyt.foursquare.api.entities.CompactVenue venue) {
        if (venue == null) {
            return null;
        }
        app.model2.LocationInfo info = new app.model2.LocationInfo();
        info.title = venue.getName();
        info.placeName = venue.getName();
        if (venue.getLocation() != null) {
            info.address = venue.getLocation().getAddress();
            info.countryCode = venue.getLocation().getCountry();
            if (venue.getLocation().getLat() != null) {
                info.latitude = venue.getLocation().getLat();
                info.longitude = venue.getLocation().getLng();
            }
        }
        return info;
    }

    /** A geocoder address as a location: first address line as title, locality as subtitle. */
    public static app.model2.LocationInfo toLocationInfo(android.location.Address address) {
        app.model2.LocationInfo info = new app.model2.LocationInfo();
        info.latitude = address.getLatitude();
        info.longitude = address.getLongitude();
        info.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        info.title = address.getFeatureName();
        info.subtitle = address.getLocality();
        info.countryCode = address.getCountryCode();
        return info;
    }

    /** The name shown for a location: its title, else its address, else its place name. */
    public static String getLocationName(app.model2.LocationInfo location) {
        if (location.title != null && !location.title.isEmpty()) {
            return location.title;
        }
        return location.address != null ? location.address : location.placeName;
    }

    /** The nearest venue to "lat,lng" as a location, or null. */
    public static app.model2.LocationInfo findNearestLocation(String ll) {
        fi.foyt.foursquare.api.entities.CompactVenue[] venues = findVenues(ll, null);
        if (venues == null || venues.length == 0) {
            return null;
        }
        sortVenues(venues);
        return toLocationInfo(venues[0]);
    }

    /** Bounds of a square about radius metres from the centre on each side. */
    public static com.google.android.gms.maps.model.LatLngBounds boundsAround(com.google.android.gms.maps.model.LatLng center, double radius) {
        double dLat = radius / 111320.0;
        double dLng = radius / (111320.0 * Math.cos(Math.toRadians(center.latitude)));
        return new com.google.android.gms.maps.model.LatLngBounds(
                new com.google.android.gms.maps.model.LatLng(center.latitude - dLat, center.longitude - dLng),
                new com.google.android.gms.maps.model.LatLng(center.latitude + dLat, center.longitude + dLng));
    }

    /**
     * Location menu at the anchor: 2 = choose a place, and 1 = remove the location when there is
     * one; the listener gets the chosen entry's key.
     */
    public static void showLocationMenu(android.view.View anchor, boolean hasLocation,
                                        app.feed.menu.OnItemClickListener listener) {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(anchor.getContext(), anchor);
        menu.getMenu().add(0, 2, 0, com.beltevik.lansator.R.string.m_CHOOSE_LOCATION);
        if (hasLocation) {
            menu.getMenu().add(0, 1, 1, com.beltevik.lansator.R.string.m_REMOVE_LOCATION);
        }
        menu.setOnMenuItemClickListener(item -> {
            listener.onItemClick(anchor, item.getItemId());
            return true;
        });
        menu.show();
    }

    // vislib

    /** Packs the files of dir into the container file (see LansatorContainerUtils). */
    public static boolean composeFromDir(String dir, java.io.File file, beltevik.vislib.LansatorContainerType type) {
        return beltevik.vislib.LansatorContainerUtils.composeFromDir(dir, file.getAbsolutePath(), type);
    }

    // share3
    /** The placeholder shown while a local item loads: its preview image. */
    public static android.graphics.Bitmap loadPlaceHolder(java.io.File file) {
        return loadPreviewFrame(file);
    }

    /** Fades the view in; the listener hears when the animation ends. */
    public static void addAnimationListener(android.view.View view, android.animation.Animator.AnimatorListener listener) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(300).setListener(listener);
    }

    /** The record of a local item: its folder (or file) path, its name as id, its lansator data and the record it mirrors into. */
    public static app.model2.Preferences loadLansatorData(String path) {
        java.io.File file = new java.io.File(path);
        app.model2.LansatorLocation location = new app.model2.LansatorLocation();
        location.lansatorId = file.getName();
        location.cachePath = path;
        location.lansator = new app.lansator.core.LansatorContainer(file).getLansatorDataBundle().getLansator();
        location.descriptor = new app.model2.LansatorRecord(location.lansator, location.lansatorId, path);
        return location;
    }

    /** A picked place as a location; null for none. */
    public static app.model2.LocationInfo toLocationInfo(com.google.android.gms.location.places.Place place) {
        if (place == null) {
            return null;
        }
        app.model2.LocationInfo info = new app.model2.LocationInfo();
        info.title = place.getName() == null ? null : place.getName().toString();
        info.placeName = info.title;
        info.address = place.getAddress() == null ? null : place.getAddress().toString();
        if (place.getLatLng() != null) {
            info.latitude = place.getLatLng().latitude;
            info.longitude = place.getLatLng().longitude;
        }
        return info;
    }

    // feed

    /**
     * Whether the own user follows a channel: a gallery (gal "1") or a hashtag (gal "0"). The
     * answer's "s" is 1 when subscribed.
     */
    public static void checkChannelSubscription(String uid, String gal, Response.Listener listener,
                                                Response.ErrorListener errorListener) {
        String url = null;
        try {
            url = "https://www.app.example/api/1.4/channels/check?uid=" + java.net.URLEncoder.encode(uid, "UTF-8")
                    + "&gal=" + gal + "&access_token=" + AppController.getAccessToken()
                    + "&key=" + ApiCrypto.buildSignedQuery(null);
        } catch (java.io.UnsupportedEncodingException e) {
            AppLog.logException(e);
            return;
        }
        AppController.instance.addToRequestQueue(new JsonRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    /** Subscribe to or unsubscribe from a gallery or hashtag channel (the server toggles). */
    public static void setChannelSubscription(String uid, boolean gallery, Response.Listener<String> listener,
                                              Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/channels/set?access_token=" + AppController.getAccessToken()
                + "&key=" + ApiCrypto.buildSignedQuery(null);
        AppController.instance.addToRequestQueue(new app.api.GalleryRequest(Request.Method.POST, url, listener,
                errorListener, uid, gallery));
    }

    // share4
    /**
     * The EXIF of a lansator's thumbnail (thumb.jpg in its container file), or null when the file
     * is no lansator or has no readable thumbnail.
     */
    public static app.media2.exif.ExifEditor openExif(java.io.File file) {
        return readContainerThumb(file, app.media2.exif.ExifEditor::new);
    }

    /** Reads a lansator's thumbnail from its stream. */
    interface ThumbReader<T> {
        T read(java.io.InputStream in) throws java.io.IOException;
    }

    /**
     * What the reader makes of thumb.jpg in a lansator's container file, or null when the file is
     * no lansator or has no readable thumbnail.
     */
    static <T> T readContainerThumb(java.io.File file, ThumbReader<T> reader) {
        java.io.File container = app.lansator.core.BundleLoader.resolveFile(file);
        if (container == null) {
            return null;
        }
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(container)) {
            java.util.zip.ZipEntry thumb = zip.getEntry("thumb.jpg");
            if (thumb == null) {
                return null;
            }
            try (java.io.InputStream in = zip.getInputStream(thumb)) {
                return reader.read(in);
            }
        } catch (java.io.IOException e) {
            logError("AppUtils", "Can't read the thumbnail of " + file + ": " + e.getMessage());
            return null;
        }
    }

    // feed2

    /** A context views may still be bound for: not null, and not a finishing activity. */
    public static boolean isValidContext(Context context) {
        return context instanceof Activity ? isActivityAlive((Activity) context) : context != null;
    }

    /** A user list answer ("entries" of user objects) as a loader page; a bad answer is its error. */
    public static app.model2.Result<app.model2.FeedUserItem> parseUserResult(String json) {
        app.model2.Result<app.model2.FeedUserItem> result = new app.model2.Result<>();
        try {
            result.data = app.feed2.EntryListParser.parseItemEntries(new JSONObject(json));
        } catch (Exception e) {
            result.error = e;
        }
        return result;
    }

    /** Block (true) or unblock (false) a user: POST user/block. */
    public static void setBlocked(String user, boolean block, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/user/block?access_token=" + AppController.getAccessToken()
                + "&key=" + ApiCrypto.buildSignedQuery(null);
        AppController.instance.addToRequestQueue(new app.api.BlockRequest(Request.Method.POST, url, listener,
                errorListener, user, block));
    }

    // fullscreen

    /** Lifts the view by dy pixels and lets it drop back, over ms milliseconds. */
    public static void bounce(View view, float dy, long ms) {
        view.animate().translationY(-dy).setDuration(ms / 2)
                .withEndAction(() -> view.animate().translationY(0f).setDuration(ms / 2).start()).start();
    }

    /** Animates the view's bottom padding to px pixels over ms milliseconds, lifting its content. */
    public static void animateBottomPadding(View view, float px, long ms) {
        if (view == null) {
            return;
        }
        android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofInt(view.getPaddingBottom(), (int) px);
        animator.setDuration(ms);
        animator.addUpdateListener(a -> view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), (Integer) a.getAnimatedValue()));
        animator.start();
    }

    // proc
    /** The name with every character other than letters, digits, '.', '_' and '-' replaced by '_'. */
    public static String toSafeName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** A local item's descriptor, its magic filled from the processed lansator. */
    public static com.beltevik.sdk.common.ext.LansatorDescriptor createDescriptor(String id, beltevik.vislib.Lansator lansator) {
        com.beltevik.sdk.common.ext.LansatorDescriptor descriptor = new com.beltevik.sdk.common.ext.LansatorDescriptor();
        descriptor.lansatorId = id;
        descriptor.isLocal = true;
        com.beltevik.sdk.common.Magic magic = new com.beltevik.sdk.common.Magic();
        magic.setNumProcessedFrames(lansator.getNumberOfProcessedFrames());
        magic.setWidth((int) lansator.getProcessedSize().width);
        magic.setHeight((int) lansator.getProcessedSize().height);
        // its slices run forward, swiped along the frame's width (as a posted item's by default)
        magic.setDirectionX(1);
        magic.setThumbnailIndex(lansator.getThumbnailIndex());
        magic.setCurvature(lansator.getCurvature());
        magic.setFrontCamera(lansator.wasRecordedUsingFrontCamera() ? 1 : 0);
        magic.setFlags(lansator.isLoopClosed() ? com.beltevik.sdk.common.Magic.FLAG_LOOP_CLOSED : 0);
        magic.setAndroid(true);
        int slices = lansator.getNumberOfSlices();
        magic.setSlicesLength(slices);
        for (int i = 0; i < slices; i++) {
            beltevik.vislib.LansatorSlice slice = lansator.getSlice(i);
            magic.addSlice(slice.getStart_frame(), slice.getEnd_frame(), 1);
            if (lansator.getThumbnailIndex() >= slice.getStart_frame() && lansator.getThumbnailIndex() <= slice.getEnd_frame()) {
                magic.setThumbSlice(i);
            }
        }
        descriptor.setMagic(magic);
        return descriptor;
    }

    // camera
    /** A capture's preview image (loadPreviewFrame) decoded at most about maxSide pixels on its longer side; null if unreadable. */
    public static android.graphics.Bitmap decodeThumbnail(java.io.File file, int maxSide) {
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        loadPreviewFrame(file, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inSampleSize = sample;
        return loadPreviewFrame(file, options);
    }

    /** value limited to the range min..max. */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Copies a file's bytes to another file, replacing it. */
    public static void copyFile(java.io.File from, java.io.File to) throws java.io.IOException {
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes the file if it is there. */
    public static boolean deleteFile(java.io.File file) {
        return file != null && file.delete();
    }

    /** Deletes what the directory holds, keeping the directory. */
    public static void clearDirectory(java.io.File dir) {
        java.io.File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (java.io.File file : files) {
                MediaUtils.deleteRecursively(file);
            }
        }
    }

    /** The file of that name in the directory. */
    public static java.io.File resolveFile(String dir, String name) {
        return new java.io.File(dir, name);
    }

    /** The stream's whole content as UTF-8 text. */
    public static String readText(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Writes the text as UTF-8; false when it cannot be written. */
    public static boolean writeText(java.io.File file, String text) {
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            out.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return true;
        } catch (java.io.IOException e) {
            logException("AppUtils", "Cannot write " + file, e);
            return false;
        }
    }

    // feed3

    /** A copy of the bitmap cut to the circle of this radius around its centre; the rest transparent. */
    public static android.graphics.Bitmap cropToCircle(android.graphics.Bitmap src, int radius) {
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(src.getWidth() / 2f, src.getHeight() / 2f, radius, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return out;
    }

    // g3

    /** A directory of that name in the "temp" folder of the app's cache (apart from the files kept there); not created here. */
    public static java.io.File getTempDir(String name) {
        return new java.io.File(new java.io.File(MediaUtils.getCacheDirPath(), "temp"), name);
    }

    /** Copies the files of a legacy capture folder (the container file's parent) into dir. */
    public static void extractContainer(java.io.File containerFile, java.io.File dir) throws java.io.IOException {
        java.io.File[] files = containerFile.getParentFile().listFiles(java.io.File::isFile);
        if (files == null) {
            throw new java.io.IOException("Cannot list " + containerFile.getParent());
        }
        for (java.io.File file : files) {
            copyFile(file, new java.io.File(dir, file.getName()));
        }
    }

    /** Front-camera frames turned 180 degrees, so they stand as the back camera's do; others as they are. */
    public static android.graphics.Bitmap rotateBitmap(android.graphics.Bitmap bitmap, beltevik.vislib.Lansator lansator) {
        if (!lansator.wasRecordedUsingFrontCamera()) {
            return bitmap;
        }
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(180);
        return android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap in ARGB_8888, ready to be compressed. */
    public static android.graphics.Bitmap prepareBitmap(android.graphics.Bitmap bitmap) {
        return bitmap.getConfig() == android.graphics.Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
    }

    /**
     * The filters stored in a lansator's metadata (its tone filter, then its adjustment list, as
     * LansatorSaver.applyFilters writes them), each as the effect node that runs it.
     */
    public static java.util.List<app.settings2.Preferences> collectRows(beltevik.vislib.Lansator lansator,
                                                                       app.render.param.EffectBuilder builder) {
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<String> values = new java.util.ArrayList<>();
        String tone = lansator.getSelectedFilterID();
        if (tone != null && !tone.isEmpty() && !tone.equals("raw")) {
            names.add(tone);
            values.add(lansator.getSelectedFilterParameter());
        }
        String adjustments = lansator.getListOfAdjustmentFilters();
        String parameters = lansator.getListOfAdjustmentFilterParameters();
        if (adjustments != null && !adjustments.isEmpty() && parameters != null) {
            names.addAll(java.util.Arrays.asList(adjustments.split(",")));
            // Each filter's parameters are a bracketed list, e.g. "[0.5],[1.0]".
            values.addAll(java.util.Arrays.asList(parameters.replaceAll("[\\[\\] ]", "").split(",")));
        }
        java.util.List<app.settings2.Preferences> rows = new java.util.ArrayList<>();
        for (int i = 0; i < names.size() && i < values.size(); i++) {
            try {
                app.render.param.Parameter parameter = builder.create(names.get(i), Float.parseFloat(values.get(i)));
                app.effect.Effect effect = parameter == null ? null : parameter.createEffect();
                if (effect != null) {
                    rows.add(effect.node);
                }
            } catch (NumberFormatException e) {
                logWarning("AppUtils", "Bad filter value " + values.get(i) + " for " + names.get(i));
            }
        }
        return rows;
    }
}
