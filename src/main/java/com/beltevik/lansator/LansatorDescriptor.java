/*
 * Holds what the app knows about one lansator. It is built locally from a hash or a LansatorClass,
 * or from a compact server JSON object whose one-character keys map onto fields, a Magic and a
 * list of Slice entries. Once built, its path and filename helpers derive cache locations under
 * cacheDirectory plus lansatorId, choosing between the raw file, the single low-resolution file
 * and per-slice high-resolution files. sliceTraversalIndex lazily caches an outward visiting order
 * around the thumbnail slice, and update copies another descriptor into this one. equals and
 * hashCode depend only on lansatorId.
 */
package com.beltevik.lansator;

import android.util.Base64;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.FeedUserItem;

import beltevik.vislib.BoolVec;
import beltevik.vislib.StabilizationData;
import beltevik.vislib.TransformationParametersVec;
import beltevik.vislib.VisualizationMeshStorage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Size;

/**
 * Represents a Lansator, local or remote
 */
public class LansatorDescriptor implements Serializable {

    private static final String TAG = "LansatorDescriptor";

    public final boolean VERBOSE_FRAMES = false;

    /* the following fields are present both locally and remotely */
    public String lansatorId;
    public String name;
    public String userName;
    public String status;
    public String profilePicture;
    /**
     * When true, pathToDownloadedSlice ignores slice and resolution and returns the raw file path.
     */
    public boolean isLocal;
    public String cacheDirectory;
    public boolean doesntHaveLowResolutionSlice;
    /**
     * Stays -1 after the no-argument constructor; the other constructors and update set it from
     * lansatorId.hashCode().
     */
    public int hashCode = -1;

    /**
     * The JSON constructor sums every slice's high-resolution length into this; the LansatorClass
     * constructor leaves it at 0 even though its one slice has a length.
     */
    public int totalHighResolutionLength;
    /**
     * Taken from the single low-resolution length of the slice at lowResolutionSliceIndex, not
     * summed over slices.
     */
    protected int totalLowResolutionLength;

    /**
     * getWidth and getHeight return these for Resolution.LOW, and they also form the
     * low-resolution download filename; they stay 0 when the JSON lacks "a" or "pw".
     */
    public int previewWidth, previewHeight;

    /* remote lansator fields */
    public String url;
    /**
     * The JSON constructor sets this to the same value as url.
     */
    public String s3Path;

    /**
     * Selects which Slice receives the low-resolution length, and is passed to the Magic as its
     * thumb slice when the JSON has both "a" and "pw".
     */
    public int lowResolutionSliceIndex;

    /* small description */
    public int commentsNo;
    public int likes;
    public boolean isPrivate;
    public int echoes;
    /* deep description */
    public ArrayList<Slice> slices = new ArrayList<>();

    protected String address;
    protected boolean hasAddress;
    /**
     * Null after the no-argument and hash-only constructors, so getRatio, isPortrait,
     * sliceTraversalIndex, getWidth or getHeight at HIGH, and dropFrame once stabilization flags
     * exist all need a Magic set first.
     */
    protected Magic magic;

    protected boolean likedByMe = false;
    protected boolean refyusedByMe = false;
    protected boolean featured = false;
    protected boolean isLiked = false;
    protected boolean isRefyused = false;
    protected double latitude;
    protected double longitude;

    protected FeedUserItem refyusedBy = null;
    protected boolean isRefyusedBy = false;

    protected FeedUserItem owner = null;
    protected boolean isOwnLansator = false;
    public long timeStamp = 0;
    public long echoTimeStamp = 0;

    private boolean tweenLoaded = false;

    /**
     * Built on the first sliceTraversalIndex call and then reused, so a later setMagic with
     * another thumb slice or slice count does not change it.
     */
    private LinkedList<Integer> traversalIndex = null;
    private StabilizationData stabilizationData = null;

    public TransformationParametersVec transformParameters = null;
    public float globalScale;

    /**
     * One flag per frame, counted from the start frame of the slice passed to dropFrame; null
     * until setStabilizationInfo.
     */
    private BoolVec droppedOffline = null;
    public boolean flipVertically;

    private VisualizationMeshStorage mesh = null;
    public Thumb thumb = null;
    public int tilts;

    /**
     * @param hash - the hash of the lansator
     */
    public LansatorDescriptor(String hash) {
        // A local lansator in the default cache directory.
        init(hash, "", "", "", "", true, IOHelper.getCacheDirectory());
    }

    /**
     * Leaves every field at its default: lansatorId and magic are null and hashCode is -1.
     */
    public LansatorDescriptor() {
    }

    /**
     * Builds a local single-slice lansator whose magic slice runs from the class's start frame to
     * frame 750 with direction 0. The one Slice gets 750 minus the start frame at both
     * resolutions, so a start frame of 30 gives 720. lowResolutionSliceIndex is 0, which makes
     * that single slice the low-resolution one.
     */
    public LansatorDescriptor(LansatorClass lansatorClass, String hash, String cacheDir) {
        init(hash, "", "", "", "", true, cacheDir);

        magic = new Magic();
        magic.setSlicesLength(1);
        magic.addSlice(lansatorClass.getStartFrame(), 750, 0);
        Size size = lansatorClass.getProcessedSize();
        // A local lansator uses the processed size for both the magic and the preview.
        magic.width = previewWidth = (int) size.width;
        magic.height = previewHeight = (int) size.height;
        magic.has_tweens = false;
        lowResolutionSliceIndex = 0;
        // Replaces the initializer's list so the new slice is its only entry.
        slices = new ArrayList<>();

        Slice slice = new Slice();
        slice.highResolutionLength = slice.lowResolutionLength = 750 - lansatorClass.getStartFrame();
        slices.add(slice);
    }

    /**
     * With no author name, an object without "z" leaves both the status and the owner description
     * null.
     */
    public LansatorDescriptor(JSONObject object) throws JSONException {
        this(object, null);
    }

    /**
     * Keys read without a has or isNull check (a, i, fy, t, k, and inside fy dx, dy, f, cv, t, fr,
     * l, s, m, r, w, h) throw JSONException when missing. Without "z" the name, user name and
     * picture come from AppController.getMe() and the lansator is marked as the user's own.
     */
    public LansatorDescriptor(JSONObject object, String authorName) throws JSONException {

        lansatorId = object.getString("a"); // lansator id
        // This field and hashCode() both derive from lansatorId, but they give different numbers:
        // Objects.hash wraps the value in an array hash.
        this.hashCode = lansatorId.hashCode();

        name = object.has("z") ? object.getJSONObject("z").getString("f") : AppController.getMe().getName(); // name
        userName = object.has("z") ? object.getJSONObject("z").getString("e") :
                AppController.getMe().getUsername(); // user name
        status = object.has("b") ? object.getString("b") : ""; // status
        profilePicture = object.has("z") ? object.getJSONObject("z").getString("g") :
                AppController.getMe().getThumbUrl(); // profile picture

        // Both timestamps are read with getInt and then widened to long; a missing "j" leaves
        // echoTimeStamp at -1.
        timeStamp = object.getInt("i"); // timestamp
        echoTimeStamp = object.has("j") ? (long)(object.getInt("j")) : -1; // echo timestamp

        // preview - base64
        if (object.has("[")) {
            // A thumbnail that fails to decode is logged and skipped, leaving thumb null instead
            // of failing the whole parse.
            try {
                final byte[] thumbBytes = Base64.decode(object.getString("["), Base64.DEFAULT);
                thumb = new Thumb(thumbBytes);
            } catch (Exception e) {
                DLog.printErrorWithStackTrace(e);
            }
        }
        // setup URL nodes
        url = object.isNull("c") ? null : object.getString("c"); // url

        JSONObject descriptor = object.getJSONObject("fy");

        // setup magic
        Magic magic = new Magic();
        // The local magic variable shadows the field; it reaches the field only through setMagic
        // further down.
        magic.setDirectionX((float) descriptor.getDouble("dx"));
        magic.setDirectionY((float) descriptor.getDouble("dy"));
        magic.setNumProcessedFrames(descriptor.getInt("f"));
        magic.setCurvature((float) descriptor.getDouble("cv"));
        magic.setThumbnailIndex(descriptor.getInt("t"));
        magic.setFrontCamera(descriptor.getInt("fr"));

        // Only a positive "o" marks the lansator as Android.
        if (descriptor.has("o") && descriptor.getInt("o") > 0) {
            magic.setAndroid(true);
        }

        if (descriptor.has("p")) {
            magic.setFlags(descriptor.getInt("p"));
        }

        // optInt turns a non-numeric entry into 0 instead of throwing.
        JSONArray boundsArray = descriptor.getJSONArray("l");
        if (boundsArray != null) {
            int[] bounds = new int[boundsArray.length()];
            for (int i = 0; i < boundsArray.length(); ++i) {
                bounds[i] = boundsArray.optInt(i);
            }
            magic.setBounds(bounds);
        }


        // Each entry is a [start, end, direction] triple added to the magic in order; this array's
        // length also bounds the Slice loop further down.
        JSONArray slicesArray = descriptor.getJSONArray("s");
        // setup slices
        if (slicesArray != null) {
            magic.setSlicesLength(slicesArray.length());
            for (int i = 0; i < slicesArray.length(); i++) {
                JSONArray slice = slicesArray.getJSONArray(i);
                int start = slice.getInt(0);
                int end = slice.getInt(1);
                int direction = slice.getInt(2);
                magic.addSlice(start, end, direction);
            }
        }

        if (descriptor.has("so")) {
            magic.setStabilizationDataFrameOffset(descriptor.getInt("so"));
        }

        // Any positive "m" means horizontal.
        magic.setHoriz(descriptor.getInt("m") > 0);
        magic.setRotation_mode(descriptor.getInt("r"));

        // Horizontal keeps w and h as given; otherwise they are swapped, so w 1920 and h 1080 on a
        // non-horizontal lansator give width 1080 and height 1920.
        if (magic.getHoriz()) {
            magic.setWidth(descriptor.getInt("w"));
            magic.setHeight(descriptor.getInt("h"));
        } else {
            magic.setWidth(descriptor.getInt("h"));
            magic.setHeight(descriptor.getInt("w"));
        }

        if (descriptor.has("cw") && descriptor.has("ch")) {
            magic.setCameraWidth(descriptor.getInt("cw"));
            magic.setCameraHeight(descriptor.getInt("ch"));
        }

        // When "p" is absent the flags end at 0.
        if (descriptor.has("p")) {
            magic.setFlags(descriptor.getInt("p"));
        } else {
            magic.setFlags(0);
        }

        // The low-resolution slice index and preview size are read only when both "a" and "pw"
        // exist. Otherwise doesntHaveLowResolutionSlice makes getFeedResolution return HIGH. A
        // missing "ph" leaves previewHeight at 0.
        if (descriptor.has("a") && descriptor.has("pw")) {
            lowResolutionSliceIndex = descriptor.getInt("a");
            magic.setThumbSlice(lowResolutionSliceIndex);
            if (descriptor.has("pw")) {
                previewWidth = descriptor.getInt("pw");
            }
            if (descriptor.has("ph")) {
                previewHeight = descriptor.getInt("ph");
            }
        } else {
            doesntHaveLowResolutionSlice = true;
        }

        setMagic(magic);

        // setup owner
        JSONObject ownerInfo = object.has("z") ? object.getJSONObject("z") : null;
        // Without "z" the owner is the signed-in user, and authorName becomes both the owner
        // description and the status, overwriting the "b" value read above.
        FeedUserItem owner = new FeedUserItem();
        if (ownerInfo != null) {
            owner.setUserName(ownerInfo.getString("e")); // user name
            owner.setDisplayName(ownerInfo.getString("f")); // name

            if (ownerInfo.has("g")) // thumbnail
                owner.setThumb(ownerInfo.getString("g"));

            // Any positive "h" counts as verified.
            if (ownerInfo.has("h")) { // verified
                owner.setVerified(ownerInfo.getInt("h") > 0);
            }
        } else {
            owner.setUserName(AppController.getMe().getUsername()); // user name
            owner.setDisplayName(AppController.getMe().getName()); // name
            owner.setThumb(AppController.getMe().getThumbUrl()); // profile picture
            owner.setVerified(false);
            owner.setDescription(authorName);
            this.status = authorName;

            setOwnLansator(true);
        }

        setOwner(owner);


        // Also marks the lansator as own when a logged-in user's stored username equals userName;
        // this never clears a true value set above.
        if (AppController.isLogged() && userName.equals(AppController.getInstance().getUsernameFromPreferences())) {
            setOwnLansator(true);
        }

        // The top-level "t" is the comment count; the "t" inside "fy" is the thumbnail index.
        commentsNo = object.getInt("t"); // comments number

        setS3Path(url);

        // "k" must have at least as many entries as there are slices, or getInt throws inside the
        // loop.
        JSONArray highResolutionLengths = object.getJSONArray("k");
        // only the first low resolution length is used
        JSONArray lowResolutionLengths = object.has(",") ? object.getJSONArray(",") : null;

        // Builds one Slice per magic slice. With "k" = [100, 200, 300], lowResolutionSliceIndex 1
        // and "," = [40], totalHighResolutionLength becomes 600. Slice 1 gets low length 40 and
        // totalLowResolutionLength becomes 40, while the other slices keep their default low
        // length.
        for (int i = 0; i < slicesArray.length(); ++i) {
            Slice slice = new Slice();
            slice.highResolutionLength = highResolutionLengths.getInt(i);
            totalHighResolutionLength += slice.highResolutionLength;
            if (lowResolutionSliceIndex == i && lowResolutionLengths != null) {
                slice.lowResolutionLength = lowResolutionLengths.getInt(0);
                totalLowResolutionLength = slice.lowResolutionLength;
            }
            slice.index = i;
            slices.add(slice);
        }

        // setup remote fields
        if (object.has("u")) // likes
            likes = object.getInt("u"); // likes


        if (object.has("v")) // is liked by me
            setLikedByMe(object.getInt("v") > 0);

        if (object.has("x")) // is refyused
            isRefyused = object.getInt("x") > 0;

        if (object.has("w")) // refyused by me
            setRefyusedByMe(object.getInt("w") > 0);

        if (object.has("d")) // private
            isPrivate = object.getInt("d") > 0 ? false : true;

        if (object.has("s")) // echoes
            echoes = object.getInt("s");

        // Reset to 0 so that a missing ":" reads as no tilts.
        tilts = 0;
        if (object.has(":")) // tilts number
            tilts = object.getInt(":");

        // Once "n" exists, "o" is required as well; without it getString throws.
        if (object.has("n")) {
            setIsRefyusedBy(true);
            FeedUserItem info = new FeedUserItem();
            info.setUserName(object.getString("n"));
            info.setDisplayName(object.getString("o"));

            setRefyusedBy(info);
        }

        // Needs the top-level "p" present and not JSON null; this "p" is separate from the flags
        // "p" inside "fy".
        if (object.has("p") && !object.isNull("p")) {
            setAddress(object.getString("p"));
            setHasAddress(true);
        } else {
            setHasAddress(false);
        }

        // latitude and longitude are primitive doubles, so a missing or null coordinate leaves
        // 0.0.
        if (!object.isNull("q")) {
            setLatitude(object.getDouble("q"));
        }
        if (!object.isNull("r")) {
            setLongitude(object.getDouble("r"));
        }
        // Any "1" character anywhere in the "l" string marks the lansator as featured.
        if (!object.isNull("l") && object.getString("l").contains("1")) {
            setFeatured(true);
        }
    }

    /**
     * Shared setup for the hash-based constructors; hash must be non-null because its hashCode is
     * taken.
     */
    private void init(String hash, String name, String userName, String status, String picture,
                      boolean isLocal, String cacheDirectory) {
        this.lansatorId = hash;
        this.hashCode = hash.hashCode();
        this.name = name;
        this.userName = userName;
        this.status = status;
        this.profilePicture = picture;
        this.isLocal = isLocal;
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * A 360x640 preview gives "360x640h444.mp4" on a high-profile device and "360x640base.mp4"
     * otherwise. The name has no slice index, so there is one low-resolution file per lansator.
     */
    private String lowResolutionDownloadFilename() {
        final boolean isHighProfile = AppController.getInstance().isHighProfile();
        final String profile = isHighProfile ? "h444" : "base";

        return previewWidth + "x" + previewHeight + profile + ".mp4";
    }

    /**
     * Slice 2 gives "2_" followed by the resolution's string form and ".jpeg"; nameOfNativeImage
     * follows the same pattern with ".native".
     */
    public static String nameOfCompressedImage(final int sliceIndex, final DpaWorkItem.Resolution resolution) {
        return sliceIndex + "_" + resolution + ".jpeg";
    }

    public static String nameOfNativeImage(final int sliceIndex, final DpaWorkItem.Resolution resolution) {
        return sliceIndex + "_" + resolution + ".native";
    }

    /**
     * A shorter form of toString that keeps only identity, cache and size fields.
     */
    public String briefDescription() {
        return "LansatorDescriptor{" +
                "isLocal=" + isLocal +
                ", lansatorId='" + lansatorId + '\'' +
                ", name='" + name + '\'' +
                ", cacheDirectory='" + cacheDirectory + '\'' +
                ", doesntHaveLowResolutionSlice=" + doesntHaveLowResolutionSlice +
                ", totalHighResolutionLength=" + totalHighResolutionLength +
                ", totalLowResolutionLength=" + totalLowResolutionLength +
                ", previewWidth=" + previewWidth +
                ", previewHeight=" + previewHeight +
                '}';
    }

    /**
     * Turns the global frame into an offset from the start frame of sliceIndex and looks that
     * offset up in droppedOffline, so a slice starting at 120 and global frame 125 read entry 5.
     * Offsets at or past the vector size, or no flags at all, give false.
     */
    public boolean dropFrame(int globalFrameIndex, int sliceIndex) {
        if (droppedOffline != null) {
            int idx = globalFrameIndex - getMagic().getSliceStartFrame(sliceIndex);
            if (idx < droppedOffline.size()) {
                return droppedOffline.get(idx);
            }
        }

        return false;
    }

    /**
     * Identity depends only on lansatorId, and the runtime classes must match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LansatorDescriptor that = (LansatorDescriptor) o;

        return Objects.equals(lansatorId, that.lansatorId);

    }

    public String getAddress() {
        return address;
    }

    /**
     * HIGH only when the JSON lacked a low-resolution slice; local and hand-built descriptors
     * report LOW.
     */
    public DpaWorkItem.Resolution getFeedResolution() {
        return doesntHaveLowResolutionSlice ? DpaWorkItem.Resolution.HIGH : DpaWorkItem.Resolution.LOW;
   }

    /**
     * LOW uses the preview height, and every other resolution uses the magic height.
     */
    public int getHeight(final DpaWorkItem.Resolution resolution) {
        return resolution == DpaWorkItem.Resolution.LOW ? previewHeight : getMagic().getHeight();
    }

    /**
     * Boxes the primitive field, so the result is never null; an absent coordinate reads as 0.0.
     */
    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Magic getMagic() {
        return magic;
    }

    public boolean getOwnLansator() {
        return isOwnLansator;
    }

    public FeedUserItem getOwner() {
        return owner;
    }

    /**
     * The longer side over the shorter one, as chosen by orientation. A portrait 1080x1920 lansator
     * gives about 1.78.
     */
    public double getRatio() {
        // Multiplying by 1.0 first avoids integer division, which would turn 1920/1080 into 1.
        return isPortrait()
                ? getMagic().getHeight() * 1.0 / getMagic().getWidth()
                : getMagic().getWidth() * 1.0 / getMagic().getHeight();
    }

    public FeedUserItem getRefyusedBy() {
        return refyusedBy;
    }

    public String getS3Path() {
        return s3Path;
    }

    public boolean getTweenLoaded() {
        return tweenLoaded;
    }

    public int getWidth(final DpaWorkItem.Resolution resolution) {
        return resolution == DpaWorkItem.Resolution.LOW ? previewWidth : getMagic().getWidth();
    }

    /**
     * Kept consistent with equals by hashing only lansatorId.
     */
    @Override
    public int hashCode() {

        return Objects.hash(lansatorId);
    }

    public String highResolutionDownloadFilename(final int sliceIndex) {
        return "lansator_h264_" + sliceIndex + ".mp4";
    }

    public Boolean isFeatured() {
        return featured;
    }

    public boolean isLikedByMe() {
        return likedByMe;
    }

    /**
     * Only rotation mode 2 counts as portrait, and getRatio picks its numerator from this.
     */
    public boolean isPortrait() {
        return getMagic().getRotation_mode() == 2;
    }

    public boolean isRefyused() {
        return isRefyused;
    }

    public boolean isRefyusedBy() {
        return isRefyusedBy;
    }

    public boolean isRefyusedByMe() {
        return refyusedByMe;
    }

    /**
     * LOW ignores sliceIndex because there is a single low-resolution file.
     */
    public String nameOfDownloadedSlice(final int sliceIndex, final DpaWorkItem.Resolution resolution) {
        return resolution == DpaWorkItem.Resolution.LOW
                ? lowResolutionDownloadFilename()
                : highResolutionDownloadFilename(sliceIndex);
    }

    public String nameOfPreprocessedResource() {
        return lansatorId + ".zip";
    }

    /**
     * Fills a null cacheDirectory with the default on first use. The directory string is joined
     * directly to lansatorId, so it needs a trailing separator for the result to be a
     * subdirectory.
     */
    public String pathToCache() {
        if (cacheDirectory == null)
            cacheDirectory = IOHelper.getCacheDirectory();

        return cacheDirectory + lansatorId + File.separator;
    }

    public String pathToCompressedImage(final int sliceIndex, final DpaWorkItem.Resolution resolution) {
        return pathToCache() + nameOfCompressedImage(sliceIndex, resolution);
    }

    public String pathToDownloadedHighResolutionSlice(final int sliceIndex) {
        return pathToCache() + highResolutionDownloadFilename(sliceIndex);
    }

    public String pathToDownloadedLowResolutionSlice() {
        return pathToCache() + lowResolutionDownloadFilename();
    }

    /**
     * A local lansator always resolves to its raw file, whatever the slice index or resolution.
     */
    public String pathToDownloadedSlice(final int sliceIndex, final DpaWorkItem.Resolution resolution) {
        if (isLocal) {
            return pathToRawSlice();
        }
        // For remote lansators, LOW resolves to the one low-resolution file and any other
        // resolution resolves to the per-slice high-resolution file.
        return resolution == DpaWorkItem.Resolution.LOW
                ? pathToDownloadedLowResolutionSlice()
                : pathToDownloadedHighResolutionSlice(sliceIndex);
    }

    public String pathToNativeImage(final int sliceIndex, final DpaWorkItem.Resolution resolution) {
        return pathToCache() + nameOfNativeImage(sliceIndex, resolution);
    }

    public String pathToRawSlice() {
        return pathToCache() + GlobalConstants.g_LANSATOR_RAW;
    }

    /**
     * Appends the suffix to the given path, not to the cache directory.
     */
    public String pathToTemporaryFile(String path) {
        return path + ".temporary";
    }

    public String pathToTweenMagic() {
        return pathToCache() + GlobalConstants.g_TWEENING_DATA_FILE;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }

    public void setFlipVertically(boolean flipVertically) {
        this.flipVertically = flipVertically;
    }

    public void setHasAddress(boolean hasAddress) {
        this.hasAddress = hasAddress;
    }

    public void setIsRefyusedBy(boolean refyused) {
        isRefyusedBy = refyused;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLikedByMe(boolean likedByMe) {
        this.likedByMe = likedByMe;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setMagic(Magic magic) {
        this.magic = magic;
    }

    public void setOwnLansator(boolean ownLansator) {
        isOwnLansator = ownLansator;
    }

    public void setOwner(FeedUserItem owner) {
        this.owner = owner;
    }

    public void setRefyusedBy(FeedUserItem refyusedBy) {
        this.refyusedBy = refyusedBy;
    }

    public void setRefyusedByMe(boolean refyusedByMe) {
        this.refyusedByMe = refyusedByMe;
    }

    public void setS3Path(String s3Path) {
        this.s3Path = s3Path;
    }

    /**
     * Stores the per-frame drop flags that dropFrame reads, along with the mesh, transform
     * parameters and scale. droppedOffline must be non-null because its size is read.
     */
    public void setStabilizationInfo(BoolVec droppedOffline, VisualizationMeshStorage mesh, TransformationParametersVec params, float globalScale) {

        this.droppedOffline = droppedOffline;
        int c = 0;
        for (int i = 0; i < droppedOffline.size(); ++i) {
            if (droppedOffline.get(i) == false) {
                ++c;
            }
        }
        this.mesh = mesh;
        this.transformParameters = params;
        this.globalScale = globalScale;
    }

    public void setTweenLoaded(boolean tweenLoaded) {
        this.tweenLoaded = tweenLoaded;
    }

    /**
     * Thumb slice 2 of 5 gives 2, 1, 3, 0, 4, and thumb slice 0 of 3 gives 0, 1, 2. The loop stops
     * once both sides are out of range, so each index appears once. With zero slices the list
     * still holds the thumb slice. The cached list itself is returned, so a caller that removes
     * entries changes later results.
     */
    public LinkedList<Integer> sliceTraversalIndex() {

        if (traversalIndex == null) {
            traversalIndex = new LinkedList<>();
            final int thumbnailSlice = getMagic().getThumbSlice();
            final int slicesNumber = getMagic().getNoSlices();

            int d = 1;

            // walk outwards from the thumbnail slice, alternating left and right
            traversalIndex.add(thumbnailSlice);
            while (true) {
                int left = thumbnailSlice - d;
                if (left >= 0) traversalIndex.add(left);
                int right = thumbnailSlice + d;
                if (right < slicesNumber) traversalIndex.add(right);
                if (right >= slicesNumber && left < 0) break;

                ++d;
            }
        }

        return traversalIndex;
    }

    @Override
    public String toString() {
        // Lists nearly every field; magic, slices, owner and the native-library objects print
        // through their own toString.
        return "LansatorDescriptor{" +
                "isLocal=" + isLocal +
                ", lansatorId='" + lansatorId + '\'' +
                ", name='" + name + '\'' +
                ", userName='" + userName + '\'' +
                ", status='" + status + '\'' +
                ", profilePicture='" + profilePicture + '\'' +
                ", url='" + url + '\'' +
                ", s3Path='" + s3Path + '\'' +
                ", cacheDirectory='" + cacheDirectory + '\'' +
                ", doesntHaveLowResolutionSlice=" + doesntHaveLowResolutionSlice +
                ", totalHighResolutionLength=" + totalHighResolutionLength +
                ", totalLowResolutionLength=" + totalLowResolutionLength +
                ", previewWidth=" + previewWidth +
                ", previewHeight=" + previewHeight +
                ", lowResolutionSliceIndex=" + lowResolutionSliceIndex +
                ", commentsNo=" + commentsNo +
                ", likes=" + likes +
                ", isPrivate=" + isPrivate +
                ", echoes=" + echoes +
                ", slices=" + slices +
                ", address='" + address + '\'' +
                ", hasAddress=" + hasAddress +
                ", magic=" + magic +
                ", likedByMe=" + likedByMe +
                ", refyusedByMe=" + refyusedByMe +
                ", featured=" + featured +
                ", isLiked=" + isLiked +
                ", isRefyused=" + isRefyused +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", refyusedBy=" + refyusedBy +
                ", isRefyusedBy=" + isRefyusedBy +
                ", owner=" + owner +
                ", isOwnLansator=" + isOwnLansator +
                ", timeStamp=" + timeStamp +
                ", tweenLoaded=" + tweenLoaded +
                ", traversalIndex=" + traversalIndex +
                ", stabilizationData=" + stabilizationData +
                ", transformParameters=" + transformParameters +
                ", droppedOffline=" + droppedOffline +
                ", mesh=" + mesh +
                ", thumb=" + thumb +
                '}';
    }

    /**
     * Shares rather than copies slices, magic, owner, refyusedBy and the cached traversal order.
     * isLocal, cacheDirectory, thumb and the stabilization data keep this instance's values.
     * that.lansatorId must be non-null.
     */
    public void update(LansatorDescriptor that) {
        this.lansatorId = that.lansatorId;
        this.hashCode = that.lansatorId.hashCode();

        this.name = that.name;
        this.userName = that.userName;
        this.status = that.status;
        this.profilePicture = that.profilePicture;
        this.url = that.url;
        this.s3Path = that.s3Path;
        this.totalHighResolutionLength = that.totalHighResolutionLength;
        this.totalLowResolutionLength = that.totalLowResolutionLength;
        this.commentsNo = that.commentsNo;
        this.likes = that.likes;
        this.isPrivate = that.isPrivate;
        this.echoes = that.echoes;
        this.timeStamp = that.timeStamp;
        this.echoTimeStamp = that.echoTimeStamp;
        this.lowResolutionSliceIndex = that.lowResolutionSliceIndex;

        this.doesntHaveLowResolutionSlice = that.doesntHaveLowResolutionSlice;
        this.previewHeight = that.previewHeight;
        this.previewWidth = that.previewWidth;

        // From here on both descriptors share one slices list and one Magic, so a change made
        // through either is seen by both.
        this.slices = that.slices;
        this.address = that.address;
        this.hasAddress = that.hasAddress;
        this.magic = that.magic;

        this.likedByMe = that.likedByMe;
        this.refyusedByMe = that.refyusedByMe;
        this.featured = that.featured;
        this.latitude = that.latitude;
        this.longitude = that.longitude;

        this.refyusedBy = that.refyusedBy;
        this.isRefyused = that.isRefyused;
        this.isRefyusedBy = that.isRefyusedBy;

        this.owner = that.owner;
        this.isOwnLansator = that.isOwnLansator;

        // Taking the cached order keeps it in step with the shared magic; if that value is null,
        // this instance rebuilds the order on its next sliceTraversalIndex call.
        this.traversalIndex = that.traversalIndex;
        this.tweenLoaded = that.tweenLoaded;

        this.tilts = that.tilts;
    }
}
