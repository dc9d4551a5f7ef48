/*
 * Record for a lansator that extends LansatorDescriptor with social state (likes, refyuses,
 * sharers, owner), coordinates and a blurred thumbnail. One constructor builds a local record from
 * a captured Lansator. Another parses a server JSON object into the inherited Magic settings,
 * slices and user fields. The refresh methods keep the current user's entry in sharers consistent
 * with likedByMe and refyusedByMe. Stabilization data stored by setStabilizationInfo is later read
 * by dropFrame to decide which frames of a slice to skip.
 */
package app.model2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;

import com.beltevik.lansator.AppController;
import com.beltevik.sdk.common.Magic;
import com.beltevik.sdk.common.ext.LansatorDescriptor;

import beltevik.vislib.BoolVec;
import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorSize;
import beltevik.vislib.TransformationParametersVec;

import app.feed2.AppLog;
import app.viewer.core.ui.render.support.CoroutineLauncher;
import app.util2.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("RestrictedApi")
public class LansatorRecord extends LansatorDescriptor implements Serializable {
    /**
     * likedByMe and refyusedByMe record the current user's own actions and decide whether that
     * user stays in sharers; isRefyused is filled separately from a different JSON key.
     */
    public boolean likedByMe = false;
    public boolean refyusedByMe = false;
    public boolean featured = false;

    public boolean isLiked = false;
    public boolean isRefyused = false;

    public double latitude;
    public double longitude;
    /**
     * refyusedBy and isRefyusedBy are set together, and only when the JSON carries key n.
     */
    public FeedUserItem refyusedBy = null;
    public boolean isRefyusedBy = false;
    public FeedUserItem owner = null;
    public boolean isOwnLansator = false;
    public int rank;

    /**
     * Stays 0 for local records; the JSON constructor sets it to -1 when the key is absent.
     */
    public long expiry = 0;

    public Thumbnail thumb = null;

    /**
     * Transient, so it is false again after deserialization.
     */
    public transient boolean loaded = false;
    public boolean tweenLoaded = false;

    /**
     * The current user's entry, when added, is always inserted at index 0.
     */
    public List<FeedUserItem> sharers = new ArrayList<>();

    public String profilePicture;
    /**
     * Only the local constructor sets this.
     */
    public String cacheDirectory;
    /**
     * The JSON constructor sets this to the same value as url.
     */
    public String s3Path;

    /**
     * Builds a local record with a single slice running from the lansator start frame to frame 750.
     */
    public LansatorRecord(Lansator lansator, String upload3dId, String cacheDirectory) {
        this.lansatorId = upload3dId;
        this.hashCode = upload3dId.hashCode();
        this.name = "";
        this.userName = "";
        this.status = "";
        this.profilePicture = "";
        this.isLocal = true;
        this.cacheDirectory = cacheDirectory;
        // A new Magic replaces the inherited one, and the rotation, size and slice settings below
        // are written into it.
        magic = new Magic();
        // Exactly one slice is declared, running from the start frame to the fixed frame 750; its
        // matching Slice lengths are computed at the end of this constructor.
        magic.setSlicesLength(1);
        magic.addSlice(lansator.getStartFrame(), 750, 0);
        magic.setEndFrame(lansator.getEndFrame());
        int rotation;
        // When gravity lies mostly along X, the result is 0 or 180: positive X gives 180 for a
        // back-camera recording and 0 for a front-camera one, and negative X gives the reverse.
        // When gravity lies mostly along Y, ties included, the result is -90.
        if (Math.abs(lansator.getGravityX()) > Math.abs(lansator.getGravityY())) {
            rotation = (lansator.getGravityX() > 0.0f ?
                    !lansator.wasRecordedUsingFrontCamera() : lansator.wasRecordedUsingFrontCamera()) ? 180 : 0;
        } else {
            rotation = -90;
        }
        // Maps degrees to rotation_mode: -90 to 2, 90 to 3, 180 to 1, and anything else to 0.
        switch (rotation) {
            case -90:
                magic.setRotation_mode(2);
                break;
            case 90:
                magic.setRotation_mode(3);
                break;
            case 180:
                magic.setRotation_mode(1);
                break;
            default:
                magic.setRotation_mode(0);
                break;
        }

        LansatorSize size = lansator.getProcessedSize();
        // The processed size is truncated to int and written to both the preview fields and Magic.
        previewWidth = (int)size.width;
        previewHeight = (int)size.height;
        magic.setWidth(previewWidth);
        magic.setHeight(previewHeight);
        // For local records, slice 0 is the low-resolution slice.
        lowResolutionSliceIndex = 0;
        slices = new ArrayList<>();

        Slice slice = new Slice();
        // Both lengths are 750 minus the start frame; e.g. a start frame of 120 gives 630.
        slice.highResolutionLength = slice.lowResolutionLength = (750 - lansator.getStartFrame());
        slices.add(slice);
    }

    /**
     * Dereferences AppController.userProfile, so a profile must be loaded; the new entry carries
     * only the user name and thumbnail.
     */
    public final void addCurrentUserEntry() {
        FeedUserItem userItem = new FeedUserItem();
        userItem.userName = AppController.userProfile.username;
        userItem.thumb = AppController.userProfile.thumbnail;
        sharers.add(0, userItem);
    }

    /**
     * Returns true when no sharer matches the current user name. As a side effect, a matching
     * entry is removed when the user neither likes nor refyuses the record, and the result is
     * still false in that case. The loop breaks right after the removal so iteration does not
     * continue over the changed list.
     */
    public final boolean hasNoCurrentUserEntry() {
        boolean noCurrentUser = true;

        for (FeedUserItem user : sharers) {
            if (AppController.userProfile.username.equals(user.userName)) {
                noCurrentUser = false;
                if (!this.likedByMe && !this.refyusedByMe) {
                    sharers.remove(user);
                    break;
                }
            }
        }

        return noCurrentUser;
    }

    /**
     * Re-adds the current user only when refyusedByMe is set and no entry was found; with
     * likedByMe alone and no entry, nothing is added here.
     */
    public void refreshLike() {
        boolean noCurrentUser = hasNoCurrentUserEntry();

        if (this.refyusedByMe && noCurrentUser) {
            addCurrentUserEntry();
        }
    }

    /**
     * Mirror of refreshLike: re-adds the user only when likedByMe is set and no entry was found.
     */
    public void refreshRefyuse() {
       boolean noCurrentUser = hasNoCurrentUserEntry();

        if (this.likedByMe && noCurrentUser) {
            addCurrentUserEntry();
        }
    }

    /**
     * Parses a server object keyed by short names. Keys read with getX and no has check (a, i, fy,
     * t, k, and inside fy dx, dy, f, cv, t, fr, l, s, m, r, w, h) throw JSONException when absent.
     * Optional keys fall back to defaults or to the logged-in user's profile.
     */
    public LansatorRecord(JSONObject json) throws JSONException {
        this.magic = new Magic();
        // readInto runs before any assignment below, so any field it fills that this constructor
        // also sets is overwritten.
        CoroutineLauncher.readInto(this, this.magic, json);
        this.lansatorId = json.getString("a");
        this.hashCode = this.lansatorId.hashCode();
        // Without a z object, the name, user name and picture come from the current user's
        // profile, and the record is marked as the user's own further down.
        this.name = json.has("z") ? json.getJSONObject("z").getString("f") : AppController.userProfile.displayName;
        this.userName = json.has("z") ? json.getJSONObject("z").getString("e") : AppController.userProfile.username;
        this.status = json.has("b") ? json.getString("b") : "";
        this.profilePicture = json.has("z") ? json.getJSONObject("z").getString("g") : AppController.userProfile.thumbnail;
        // Timestamp and expiry are read as int and widened to long; a missing expiry becomes -1.
        this.timeStamp = (long) json.getInt("i");
        this.expiry = json.has("j") ? (long) json.getInt("j") : -1;
        if (json.has("[")) {
            // A thumbnail that fails to decode is logged and skipped, so the rest of the record
            // still parses.
            try {
                this.thumb = new Thumbnail(Base64.decode(json.getString("["), 0));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        // isNull is also true for a missing key, so url is null when c is absent or JSON null.
        this.url = (json.isNull("c")) ? null : json.getString("c");
        JSONObject fyJson = json.getJSONObject("fy");
        this.magic.setDirectionX((float) fyJson.getDouble("dx"));
        this.magic.setDirectionY((float) fyJson.getDouble("dy"));
        this.magic.setNumProcessedFrames(fyJson.getInt("f"));
        this.magic.setCurvature((float) fyJson.getDouble("cv"));
        this.magic.setThumbnailIndex(fyJson.getInt("t"));
        this.magic.setFrontCamera(fyJson.getInt("fr"));
        // Only a positive o sets the Android flag; an absent or non-positive value leaves Magic
        // unchanged.
        if (fyJson.has("o") && fyJson.getInt("o") > 0) {
            this.magic.setAndroid(true);
        }
        if (fyJson.has("p")) {
            this.magic.setFlags(fyJson.getInt("p"));
        }
        JSONArray boundsArray = fyJson.getJSONArray("l");
        if (boundsArray != null) {
            int[] bounds = new int[boundsArray.length()];
            for (int i = 0; i < boundsArray.length(); i++) {
                // optInt yields 0 for entries that are not numbers.
                bounds[i] = boundsArray.optInt(i);
            }
            this.magic.setBounds(bounds);
        }
        JSONArray sliceArray = fyJson.getJSONArray("s");
        if (sliceArray != null) {
            this.magic.setSlicesLength(sliceArray.length());
            for (int i = 0; i < sliceArray.length(); i++) {
                JSONArray sliceEntry = sliceArray.getJSONArray(i);
                // Each slice entry is an array of at least three ints, passed in order to addSlice
                // in the same form the local constructor uses.
                this.magic.addSlice(sliceEntry.getInt(0), sliceEntry.getInt(1), sliceEntry.getInt(2));
            }
        }
        if (fyJson.has("so")) {
            this.magic.setStabilizationDataFrameOffset(fyJson.getInt("so"));
        }
        // m sets orientation: when it is horizontal, w and h go to width and height; otherwise
        // they are swapped. E.g. w=1920 and h=1080 with m=0 give width 1080 and height 1920.
        this.magic.setHoriz(fyJson.getInt("m") > 0);
        this.magic.setRotation_mode(fyJson.getInt("r"));
        if (this.magic.getHoriz()) {
            this.magic.setWidth(fyJson.getInt("w"));
            this.magic.setHeight(fyJson.getInt("h"));
        } else {
            this.magic.setWidth(fyJson.getInt("h"));
            this.magic.setHeight(fyJson.getInt("w"));
        }
        if (fyJson.has("cw") && fyJson.has("ch")) {
            this.magic.setCameraWidth(fyJson.getInt("cw"));
            this.magic.setCameraHeight(fyJson.getInt("ch"));
        }
        // Flags are set again here, so the final value is p when present and 0 otherwise, whatever
        // was set earlier.
        this.magic.setFlags(fyJson.has("p") ? fyJson.getInt("p") : 0);
        // The low-resolution slice is used only when both a and pw exist; otherwise the
        // missing-slice flag is set and the preview size is not touched.
        if (!fyJson.has("a") || !fyJson.has("pw")) {
            this.doesntHaveLowResolutionSlice = true;
        } else {
            this.lowResolutionSliceIndex = fyJson.getInt("a");
            this.magic.setThumbSlice(this.lowResolutionSliceIndex);
            if (fyJson.has("pw")) {
                this.previewWidth = fyJson.getInt("pw");
            }
            if (fyJson.has("ph")) {
                this.previewHeight = fyJson.getInt("ph");
            }
        }
        // setMagic receives the Magic only after every fy field has been applied to it.
        setMagic(this.magic);
        JSONObject userJson = json.has("z") ? json.getJSONObject("z") : null;
        FeedUserItem ownerItem = new FeedUserItem();
        // With a z object, the owner comes from it, with g, h and j optional. Without it, the
        // owner is the current user, status is cleared to null and the record is marked as own.
        if (userJson != null) {
            ownerItem.userName = userJson.getString("e");
            ownerItem.displayName = userJson.getString("f");
            if (userJson.has("g")) {
                ownerItem.thumb = userJson.getString("g");
            }
            if (userJson.has("h")) {
                ownerItem.verified = userJson.getInt("h") > 0;
            }
            if (userJson.has("j")) {
                ownerItem.setFollowed(userJson.getInt("j") > 0);
            }
        } else {
            ownerItem.userName = AppController.userProfile.username;
            ownerItem.displayName = AppController.userProfile.displayName;
            ownerItem.thumb = AppController.userProfile.thumbnail;
            ownerItem.verified = false;
            ownerItem.description = null;
            this.status = null;
            setOwnLansator(true);
        }
        this.owner = ownerItem;
        // A record also counts as own when the user is logged in and its user name equals the
        // gallery key.
        if (AppController.isUserLoggedIn() && this.userName.equals(AppController.instance.getGalleryKey())) {
            setOwnLansator(true);
        }
        this.commentsNo = json.getInt("t");
        this.s3Path = this.url;
        // k must hold one high-resolution length per Magic slice or getInt throws; e.g. three
        // slices with lengths 10, 20 and 30 add 60 to totalHighResolutionLength.
        JSONArray highResLengths = json.getJSONArray("k");
        JSONArray lowResLengths = json.has(",") ? json.getJSONArray(",") : null;
        for (int i = 0; i < this.magic.getNoSlices(); i++) {
            Slice slice = new Slice();
            slice.highResolutionLength = highResLengths.getInt(i);
            this.totalHighResolutionLength += slice.highResolutionLength;
            // Only the slice at lowResolutionSliceIndex gets a low-resolution length, taken from
            // the first element of the comma-keyed array; the total is assigned, not summed.
            if (this.lowResolutionSliceIndex == i && lowResLengths != null) {
                slice.lowResolutionLength = lowResLengths.getInt(0);
                this.totalLowResolutionLength = slice.lowResolutionLength;
            }
            slice.index = i;
            // This constructor never allocates slices, so the list must already exist before this
            // loop runs.
            this.slices.add(slice);
        }
        if (json.has("u")) {
            this.likes = json.getInt("u");
        }
        if (json.has("v")) {
            this.likedByMe = json.getInt("v") > 0;
        }
        if (json.has("x")) {
            this.isRefyused = json.getInt("x") > 0;
        }
        if (json.has("w")) {
            this.refyusedByMe = json.getInt("w") > 0;
        }
        if (json.has("d")) {
            // Privacy is inverted: a d of 0 or less means private, and a positive value means
            // public.
            this.isPrivate = json.getInt("d") <= 0;
        }
        if (json.has("s")) {
            this.echoes = json.getInt("s");
        }
        rank = 0;
        // rank stays 0 unless the colon key is present.
        if (json.has(":")) {
            rank = json.getInt(":");
        }

        if (json.has("n")) {
            this.isRefyusedBy = true;
            FeedUserItem refyuser = new FeedUserItem();
            refyuser.userName = json.getString("n");
            refyuser.displayName = json.getString("o");
            this.refyusedBy = refyuser;
        }
        // address and hasAddress change together, so hasAddress is false whenever p is missing or
        // JSON null.
        if (json.has("p") && !json.isNull("p")) {
            this.address = json.getString("p");
            setHasAddress(true);
        } else {
            setHasAddress(false);
        }
        // Coordinates are set only when present and non-null; otherwise latitude and longitude
        // keep their default of 0.
        if (!json.isNull("q")) {
            setLatitude(json.getDouble("q"));
        }
        if (!json.isNull("r")) {
            setLongitude(json.getDouble("r"));
        }
        // featured becomes true when the l string contains the character 1 anywhere, e.g. "01" or
        // "1".
        if (!json.isNull("l") && json.getString("l").contains("1")) {
            this.featured = true;
        }
        if (json.has("=")) {
            // Each sharer keeps only a user name and an optional thumbnail, and sharers are
            // appended in array order.
            JSONArray sharerArray = json.getJSONArray("=");
            if (sharerArray != null) {
                for (int i = 0; i < sharerArray.length(); i++) {
                    JSONObject sharerJson = sharerArray.getJSONObject(i);
                    FeedUserItem sharer = new FeedUserItem();
                    if (sharerJson != null) {
                        sharer.userName = sharerJson.getString("e");
                        if (sharerJson.has("g")) {
                            sharer.thumb = sharerJson.getString("g");
                        }
                    }
                    this.sharers.add(sharer);
                }
            }
        }

    }

    /**
     * Leaves every field at its declared default; nothing is parsed or derived.
     */
    public LansatorRecord() {
    }

    /**
     * The parameter is a boxed Double, so passing null throws NullPointerException on unboxing;
     * the same holds for setLongitude.
     */
    public void setLatitude(Double d) {
        this.latitude = d;
    }

    public void setHasAddress(boolean hasAddress) {
        this.hasAddress = hasAddress;
    }

    public void setLongitude(Double d) {
        this.longitude = d;
    }

    public void setOwnLansator(boolean ownLansator) {
        this.isOwnLansator = ownLansator;
    }

    public String getName() {
        return this.name;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public Boolean getFeatured() {
        return this.featured;
    }

    /**
     * Equality and hashCode both rest on lansatorId alone, so records with the same id are
     * interchangeable in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this != o) {
            // Requires an exact class match, so a subclass instance never equals a LansatorRecord.
            if (o == null || LansatorRecord.class != o.getClass()) {
                equal = false;
            } else {
                LansatorRecord upload3dDescriptor = (LansatorRecord) o;
                if (!Objects.equals(this.lansatorId, upload3dDescriptor.lansatorId)) {
                    equal = false;
                }
            }
        }
        return equal;
    }

    /**
     * Mode 2 is what the Lansator constructor assigns for -90 rotation.
     */
    public boolean isPortraitRotation() {
        return getMagic().getRotationMode() == 2;
    }

    @Override
    public String getId() {
        return lansatorId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getPreviewWidth() {
        return previewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return previewHeight;
    }

    @Override
    public int hashCode() {
        // Hashing only the id keeps hashCode consistent with equals; a null id yields 31 instead
        // of throwing.
        return Objects.hash(super.lansatorId);
    }

    @Override
    public String briefDescription() {
        // Uses the same prefix as toString but covers only identity, cache and size fields.
        StringBuilder sb = new StringBuilder();
        sb.append("LansatorDescriptor{");
        sb.append("isLocal=");
        sb.append(this.isLocal);
        sb.append(", lansatorId='");
        StringUtil.appendWithChar(sb, this.lansatorId, '\'', ", name='");
        StringUtil.appendWithChar(sb, this.name, '\'', ", cacheDirectory='");
        StringUtil.appendWithChar(sb, this.cacheDirectory, '\'', ", doesntHaveLowResolutionSlice=");
        sb.append(this.doesntHaveLowResolutionSlice);
        sb.append(", totalHighResolutionLength=");
        sb.append(this.totalHighResolutionLength);
        sb.append(", totalLowResolutionLength=");
        sb.append(this.totalLowResolutionLength);
        sb.append(", previewWidth=");
        sb.append(this.previewWidth);
        sb.append(", previewHeight=");
        sb.append(this.previewHeight);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public String toString() {
        // Lists nearly every field; slices, magic, owner, refyusedBy and thumb print through their
        // own toString, and sliceTraversalIndex() is called during formatting.
        StringBuilder sb = new StringBuilder();
        sb.append("LansatorDescriptor{");
        sb.append("isLocal=");
        sb.append(this.isLocal);
        sb.append(", lansatorId='");
        StringUtil.appendWithChar(sb, this.lansatorId, '\'', ", name='");
        StringUtil.appendWithChar(sb, this.name, '\'', ", userName='");
        StringUtil.appendWithChar(sb, this.userName, '\'', ", status='");
        StringUtil.appendWithChar(sb, this.status, '\'', ", profilePicture='");
        StringUtil.appendWithChar(sb, this.profilePicture, '\'', ", url='");
        StringUtil.appendWithChar(sb, this.url, '\'', ", s3Path='");
        StringUtil.appendWithChar(sb, this.s3Path, '\'', ", cacheDirectory='");
        StringUtil.appendWithChar(sb, this.cacheDirectory, '\'', ", doesntHaveLowResolutionSlice=");
        sb.append(this.doesntHaveLowResolutionSlice);
        sb.append(", totalHighResolutionLength=");
        sb.append(this.totalHighResolutionLength);
        sb.append(", totalLowResolutionLength=");
        sb.append(this.totalLowResolutionLength);
        sb.append(", previewWidth=");
        sb.append(this.previewWidth);
        sb.append(", previewHeight=");
        sb.append(this.previewHeight);
        sb.append(", lowResolutionSliceIndex=");
        sb.append(this.lowResolutionSliceIndex);
        sb.append(", commentsNo=");
        sb.append(this.commentsNo);
        sb.append(", likes=");
        sb.append(this.likes);
        sb.append(", isPrivate=");
        sb.append(this.isPrivate);
        sb.append(", echoes=");
        sb.append(this.echoes);
        sb.append(", slices=");
        sb.append(this.slices);
        sb.append(", address='");
        StringUtil.appendWithChar(sb, this.address, '\'', ", hasAddress=");
        sb.append(this.hasAddress);
        sb.append(", magic=");
        sb.append(this.magic);
        sb.append(", likedByMe=");
        sb.append(this.likedByMe);
        sb.append(", refyusedByMe=");
        sb.append(refyusedByMe);
        sb.append(", featured=");
        sb.append(this.featured);
        sb.append(", isLiked=");
        sb.append(this.isLiked);
        sb.append(", isRefyused=");
        sb.append(this.isRefyused);
        sb.append(", latitude=");
        sb.append(this.latitude);
        sb.append(", longitude=");
        sb.append(this.longitude);
        sb.append(", refyusedBy=");
        sb.append(this.refyusedBy);
        sb.append(", isRefyusedBy=");
        sb.append(this.isRefyusedBy);
        sb.append(", owner=");
        sb.append(this.owner);
        sb.append(", isOwnLansator=");
        sb.append(this.isOwnLansator);
        sb.append(", timeStamp=");
        sb.append(this.timeStamp);
        sb.append(", tweenLoaded=");
        sb.append(this.tweenLoaded);
        sb.append(", traversalIndex=");
        sb.append(sliceTraversalIndex());
        sb.append(", transformParameters=");
        sb.append(this.transformParameters);
        sb.append(", droppedOffline=");
        sb.append(this.droppedOffline);
        sb.append(", thumb=");
        sb.append(this.thumb);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean dropFrame(int frameIndex, int sliceIndex) {
        // Without stabilization data, no frame is dropped.
        if (droppedOffline == null) {
            return false;
        }
        // Converts the absolute frame index to an offset within the slice by subtracting that
        // slice's start frame; e.g. frame 130 in a slice starting at 100 checks entry 30. Offsets
        // past the end of droppedOffline count as kept.
        int startFrame = frameIndex - getMagic().getSliceStartFrame(sliceIndex);
        return (startFrame < droppedOffline.size()) && droppedOffline.get(startFrame);
    }

    @Override
    public void setStabilizationInfo(BoolVec droppedOffline, TransformationParametersVec transformationParameters, float globalScale) {
        // The kept-frame count is used only for the verbose debug message; the stored data is what
        // dropFrame reads later.
        int keptFrames = 0;
        this.droppedOffline = droppedOffline;
        for (int i = 0; i < droppedOffline.size(); i++) {
            if (!droppedOffline.get(i)) {
                keptFrames++;
            }
        }
        if (LansatorDescriptor.VERBOSE_FRAMES) {
            AppLog.logDebug("framesKept", "Processor says to keep " + keptFrames + " frames.");
        }
        this.transformParameters = transformationParameters;
        this.globalScale = globalScale;
    }

    public static class Thumbnail implements Serializable {
        /**
         * The bitmap is transient, so only width and height survive serialization and the image
         * must be rebuilt afterward.
         */
        public transient Bitmap bitmap;
        public int width;
        public int height;

        // Data: width byte, height byte, then three bytes per pixel; the result is blurred.
        public Thumbnail(byte[] thumbnailImageData) {
            this.width = 0;
            this.height = 0;
            // The two leading bytes are read without masking, so they are signed: 64 stays 64, but
            // 200 reads as -56.
            this.width = thumbnailImageData[0];
            this.height = thumbnailImageData[1];
            try {
                // Any trailing partial triple is ignored; e.g. 50 bytes give 16 pixels.
                // createBitmap needs at least width times height pixels, or it throws and the
                // catch logs the error.
                int pixelSize = (thumbnailImageData.length - 2) / 3;
                int[] pixels = new int[pixelSize];
                for (int pixelIndex = 0; pixelIndex < pixelSize; pixelIndex++) {
                    int red = thumbnailImageData[(pixelIndex * 3) + 2] & 0xFF;
                    int green = thumbnailImageData[(pixelIndex * 3) + 3] & 0xFF;
                    int blue = thumbnailImageData[(pixelIndex * 3) + 4] & 0xFF;
                    // The first byte of each triple becomes blue and the third becomes red,
                    // whatever the variable names say.
                    pixels[pixelIndex] = Color.rgb(blue, green, red);
                }
                if (this.bitmap != null && !this.bitmap.isRecycled()) {
                    this.bitmap.recycle();
                }
                this.bitmap = Bitmap.createBitmap(pixels, this.width, this.height, Bitmap.Config.ARGB_8888);
                // Blurs with radius 3 on the shared RenderScript context and copies the result
                // back into the same bitmap, then destroys the allocations and the script to
                // release them.
                RenderScript rs = AppController.instance.getRenderScript();
                Allocation input = Allocation.createFromBitmap(rs, this.bitmap);
                Allocation output = Allocation.createTyped(rs, input.getType());
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setRadius(3);
                script.setInput(input);
                script.forEach(output);
                output.copyTo(bitmap);
                input.destroy();
                output.destroy();
                script.destroy();
            } catch (Exception e) {
                // On failure, width and height stay set, and bitmap may be null or left unblurred.
                AppLog.logException(e);
            }
        }

    }
}
