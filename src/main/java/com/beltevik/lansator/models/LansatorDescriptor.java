/*
 * Represents one lansator for the feed, built either from a locally recorded Lansator or from a
 * server JSON object with single-character keys. Both constructors fill the inherited id, names
 * and preview size, plus a Magic object that holds frame geometry, rotation mode, flags and slice
 * ranges, and both add Slice entries whose lengths are totalled. Thumb turns an embedded byte
 * preview into a blurred bitmap using the app's shared RenderScript. After construction,
 * setStabilizationInfo supplies the per-frame flags that dropFrame reads, and syncLiked or
 * syncRefyused reconcile recentUsers with the current user kept in AppController.
 */
package com.beltevik.lansator.models;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;

import c.d.a.n.ExceptionLogger;
import c.d.b.e.a.DescriptorJsonReader;

import com.beltevik.lansator.AppController;
import com.beltevik.sdk.common.ext.Magic;

import beltevik.vislib.BoolVec;
import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorSize;
import beltevik.vislib.TransformationParametersVec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed item for one lansator. Equality and hashing use only lansatorId, so two descriptors with the same
 * id are interchangeable in sets and maps.
 */
public class LansatorDescriptor extends com.beltevik.sdk.common.ext.LansatorDescriptor implements Serializable {

    /**
     * Set from JSON keys "v" and "w" when their values are greater than zero; syncLiked and
     * syncRefyused read them to decide whether the current user belongs in recentUsers.
     */
    public boolean likedByMe = false;
    public boolean refyusedByMe = false;

    public boolean featured = false;

    /**
     * Neither constructor assigns this field.
     */
    public boolean isLiked = false;

    /**
     * Set from JSON key "x" when it is greater than zero, separately from refyusedByMe.
     */
    public boolean isRefyused = false;

    /**
     * Set only when JSON keys "q" and "r" hold non-null values; otherwise latitude and longitude
     * stay 0.
     */
    public double latitude;

    public double longitude;

    /**
     * Filled, together with isRefyusedBy, only when JSON key "n" is present; key "o" is then
     * required for the name.
     */
    public FeedUserItem refyusedBy = null;
    public boolean isRefyusedBy = false;

    /**
     * The JSON constructor always creates this, from "z" or else from the current user; the local
     * constructor leaves it null.
     */
    public FeedUserItem owner = null;
    public boolean isOwnLansator = false;

    /**
     * Read from JSON key "j"; -1 when the key is absent.
     */
    public long position = 0;

    public Thumb thumb = null;

    /**
     * Transient, so it is not serialized and reads back as false after deserialization.
     */
    public transient boolean dirty = false;

    public boolean tweenLoaded = false;

    /**
     * Users who recently liked or refyused this lansator, in server order; the sync methods may
     * add the current user at index 0 or remove them.
     */
    public List<FeedUserItem> recentUsers = new ArrayList<>();

    public String profilePicture;

    public String cacheDirectory;

    /**
     * The JSON constructor sets this to the same value as url.
     */
    public String s3Path;

    /**
     * From JSON key ":", or 0 when the key is absent.
     */
    public int sortOrder;

    public void setLatitude(Double lat) {
        this.latitude = lat;
    }

    public void setHasAddress(boolean enable) {
        this.hasAddress = enable;
    }

    public void setLongitude(Double longi) {
        this.longitude = longi;
    }

    public void setOwnLansator(boolean isOwnLansator) {
        this.isOwnLansator = isOwnLansator;
    }

    /**
     * Small preview decoded from a byte buffer: byte 0 is the width, byte 1 the height, then three
     * bytes per pixel. Because bitmap is transient, only width and height survive serialization.
     */
    public static class Thumb implements Serializable {

        public int width = 0;
        public int height = 0;
        public transient Bitmap bitmap;

        public Thumb(byte[] buffer) {
            width = buffer[0];
            height = buffer[1];
            try {
                // Trailing bytes that do not form a full triple are ignored; for example, a 4 by 3
                // thumb needs 2 + 36 = 38 bytes, which gives (38 - 2) / 3 = 12 pixels.
                int[] fastPix = new int[(buffer.length - 2) / 3];
                for (int t = 0; t < fastPix.length; t++) {
                    int r = buffer[2 + 3 * t] & 0xff;
                    int g = buffer[2 + 3 * t + 1] & 0xff;
                    int b = buffer[2 + 3 * t + 2] & 0xff;
                    // The first byte of each triple goes to the blue channel and the third byte to
                    // red, so the triples are read in blue-green-red order.
                    fastPix[t] = Color.rgb(b, g, r);
                }

                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // createBitmap needs width * height entries in fastPix; a shorter array or a
                // non-positive size throws, the exception is caught below, and bitmap stays null.
                bitmap = Bitmap.createBitmap(fastPix, width, height, Bitmap.Config.ARGB_8888);

                RenderScript rs = AppController.instance.getRenderScript();

                // Blurs with radius 3 on AppController's RenderScript: the input allocation wraps
                // the bitmap, the output allocation has the same type, and copyTo writes the
                // result back into the same bitmap.
                Allocation theInputAllocation = Allocation.createFromBitmap(rs, bitmap);
                Allocation theOutputAllocation = Allocation.createTyped(rs, theInputAllocation.getType());
                ScriptIntrinsicBlur theRenderscriptBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                theRenderscriptBlur.setRadius(3f);
                theRenderscriptBlur.setInput(theInputAllocation);
                theRenderscriptBlur.forEach(theOutputAllocation);
                theOutputAllocation.copyTo(bitmap);

                // cleanup
                theInputAllocation.destroy();
                theOutputAllocation.destroy();
                theRenderscriptBlur.destroy();
            } catch (Exception e) {
                // Any failure is logged and swallowed, so the Thumb still exists with width and
                // height set, but bitmap may be null or left unblurred.
                ExceptionLogger.log(e);
            }
        }
    }

    /**
     * Builds a local descriptor with a single slice starting at the lansator's start frame. lansatorId
     * must be non-null.
     */
    public LansatorDescriptor(Lansator lansator, String lansatorId, String cacheDirectory) {
        this.lansatorId = lansatorId;
        // This assigns an inherited hashCode field from the id; it is separate from the hashCode()
        // method below.
        hashCode = lansatorId.hashCode();
        name = "";
        userName = "";
        status = "";
        profilePicture = "";
        isLocal = true;
        this.cacheDirectory = cacheDirectory;
        magic = new Magic();
        magic.setSlicesLength(1);
        magic.addSlice(lansator.getStartFrame(), 750, 0);
        magic.setEndFrame(lansator.getEndFrame());

        // rotation in degrees derived from gravity and camera facing
        int rotation;
        // When gravity lies mostly along x, the result is 180 or 0: it is 180 for positive x
        // gravity with the back camera, or for non-positive x gravity with the front camera, and 0
        // otherwise. Gravity mostly along y gives -90. For example, x -0.8 and y 0.1 with the
        // front camera yields 180.
        if (Math.abs(lansator.getGravityX()) > Math.abs(lansator.getGravityY())) {
            if (lansator.getGravityX() > 0.0F ? !lansator.wasRecordedUsingFrontCamera() : lansator.wasRecordedUsingFrontCamera()) {
                rotation = 180;
            } else {
                rotation = 0;
            }
        } else {
            rotation = -90;
        }
        // Maps degrees to Magic rotation modes: 0 to mode 0, 180 to mode 1, -90 to mode 2 and 90
        // to mode 3.
        switch (rotation) {
            case -90:
                // Mode 2 is what isRotationVertical checks, so the -90 branch marks the lansator as
                // vertical.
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

        LansatorSize processedSize = lansator.getProcessedSize();
        // The processed size is truncated to int and stored both in Magic and in the preview
        // fields.
        magic.setWidth(previewWidth = (int) processedSize.width);
        magic.setHeight(previewHeight = (int) processedSize.height);
        // The only slice, index 0, also serves as the low-resolution slice.
        lowResolutionSliceIndex = 0;
        slices = new ArrayList<>();
        Slice slice = new Slice();
        // Both lengths are 750 minus the start frame, the same 750 passed to addSlice above; for
        // example, a start frame of 100 gives 650.
        slice.highResolutionLength = slice.lowResolutionLength = 750 - lansator.getStartFrame();
        slices.add(slice);
    }

    public LansatorDescriptor() {
    }


    /**
     * Parses a server feed object. DescriptorJsonReader reads into this object and the fresh Magic
     * first, so the explicit setters below run after it.
     */
    public LansatorDescriptor(JSONObject lansatorObject) throws JSONException {
        magic = new Magic();
        DescriptorJsonReader.read(this, magic, lansatorObject);
        lansatorId = lansatorObject.getString("a");
        hashCode = lansatorId.hashCode();
        // When "z" is present, its "f", "e" and "g" give the name, user name and picture, and "g"
        // is required here. Otherwise the current user's values are used, so
        // AppController.currentUser must be set.
        name = lansatorObject.has("z") ? lansatorObject.getJSONObject("z").getString("f") :
                AppController.currentUser.name;
        userName = lansatorObject.has("z") ? lansatorObject.getJSONObject("z").getString("e") :
                AppController.currentUser.userName;
        status = lansatorObject.has("b") ? lansatorObject.getString("b") : "";
        profilePicture = lansatorObject.has("z") ? lansatorObject.getJSONObject("z").getString("g") :
                AppController.currentUser.profilePicture;
        // The timestamp key "i" is required, and getInt throws when it is missing.
        timeStamp = lansatorObject.getInt("i");
        position = lansatorObject.has("j") ? lansatorObject.getInt("j") : -1;
        if (lansatorObject.has("[")) {
            try {
                thumb = new Thumb(Base64.decode(lansatorObject.getString("["), Base64.DEFAULT));
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }

        // isNull is also true for a missing key, so url is null when "c" is absent or JSON null.
        url = lansatorObject.isNull("c") ? null : lansatorObject.getString("c");

        // The "fy" object is required; its keys "dx", "dy", "f", "cv", "t", "fr", "l", "s", "m",
        // "r", "w" and "h" are all read with getters that throw when a key is missing.
        JSONObject fyInfo = lansatorObject.getJSONObject("fy");
        magic.setDirectionX((float) fyInfo.getDouble("dx"));
        magic.setDirectionY((float) fyInfo.getDouble("dy"));
        magic.setNumProcessedFrames(fyInfo.getInt("f"));
        magic.setCurvature((float) fyInfo.getDouble("cv"));
        magic.setThumbnailIndex(fyInfo.getInt("t"));
        magic.setFrontCamera(fyInfo.getInt("fr"));

        // The Android flag is only ever set to true here, and only for a positive "o".
        if (fyInfo.has("o") && fyInfo.getInt("o") > 0) {
            magic.setAndroid(true);
        }
        if (fyInfo.has("p")) {
            int flags = fyInfo.getInt("p");
            magic.setFlags(flags);
        }


        JSONArray boundsJson = fyInfo.getJSONArray("l");
        if (boundsJson != null) {
            // Bounds are copied as ints; optInt gives 0 for an entry that is not a number.
            int[] bounds = new int[boundsJson.length()];
            for (int t = 0; t < boundsJson.length(); t++) {
                bounds[t] = boundsJson.optInt(t);
            }
            magic.setBounds(bounds);
        }

        //read slice info
        JSONArray slicesJson = fyInfo.getJSONArray("s");
        if (slicesJson != null) {
            // Each entry of "s" is an array whose first three ints are passed to addSlice in
            // order; the slice loop further down runs up to magic.getNoSlices().
            magic.setSlicesLength(slicesJson.length());
            for (int t = 0; t < slicesJson.length(); t++) {
                JSONArray segInfo = slicesJson.getJSONArray(t);
                magic.addSlice(segInfo.getInt(0),
                        segInfo.getInt(1),
                        segInfo.getInt(2));
            }
        }

        //read the Stabilization data frame offset
        if (fyInfo.has("so")) {
            int frameOffset = fyInfo.getInt("so");
            magic.setStabilizationDataFrameOffset(frameOffset);
        }

        // When "m" is positive, the frame is horizontal and "w" and "h" are used as they are.
        // Otherwise they are swapped; for example, w 1920 and h 1080 with m 0 give width 1080 and
        // height 1920.
        magic.setHoriz(fyInfo.getInt("m") > 0);
        magic.setRotation_mode(fyInfo.getInt("r"));
        if (magic.getHoriz()) {
            magic.setWidth(fyInfo.getInt("w"));
            magic.setHeight(fyInfo.getInt("h"));
        } else {
            magic.setWidth(fyInfo.getInt("h"));
            magic.setHeight(fyInfo.getInt("w"));
        }

        // The camera size is set only when both "cw" and "ch" are present.
        if (fyInfo.has("cw") && fyInfo.has("ch")) {
            magic.setCameraWidth(fyInfo.getInt("cw"));
            magic.setCameraHeight(fyInfo.getInt("ch"));
        }

        // Flags end up as "p", or 0 when it is absent, whatever the earlier setFlags call stored.
        magic.setFlags(fyInfo.has("p") ? fyInfo.getInt("p") : 0);


        // The low-resolution slice index "a" and the preview size are read only when both "a" and
        // "pw" exist; otherwise the descriptor is marked as having no low-resolution slice.
        if (fyInfo.has("a") && fyInfo.has("pw")) {
            lowResolutionSliceIndex = fyInfo.getInt("a");
            magic.setThumbSlice(lowResolutionSliceIndex);
            if (fyInfo.has("pw")) {
                previewWidth = fyInfo.getInt("pw");
            }
            if (fyInfo.has("ph")) {
                previewHeight = fyInfo.getInt("ph");
            }
        } else {
            doesntHaveLowResolutionSlice = true;
        }

        JSONObject z = lansatorObject.has("z") ? lansatorObject.getJSONObject("z") : null;
        // The owner is always created, from "z" when present; "e" and "f" are then required, while
        // "g", "h" and "j" are optional.
        owner = new FeedUserItem();
        if (z != null) {
            owner.userName = z.getString("e");
            owner.name = z.getString("f");

            if (z.has("g")) {
                owner.profilePicture = z.getString("g");
            }

            if (z.has("h")) {
                owner.verified = z.getInt("h") > 0;
            }

            if (z.has("j")) {
                owner.setPrivate(z.getInt("j") > 0);
            }

        } else {
            // no owner info: fall back to the current user
            owner.userName = AppController.currentUser.userName;
            owner.name = AppController.currentUser.name;
            owner.profilePicture = AppController.currentUser.profilePicture;
            owner.verified = false;
            owner.status = null;
            status = null;
            // With no "z", the lansator is treated as the current user's own.
            setOwnLansator(true);
        }
        // userName was filled from "z" or the current user, so a lansator can become own either way.
        if (AppController.isLoggedIn()
                && userName.equals(AppController.instance.getUserName())) {
            // the lansator belongs to the signed-in user
            setOwnLansator(true);
        }

        // The comment count "t" is required.
        commentsNo = lansatorObject.getInt("t");

        s3Path = url;
        // "k" must hold a high-resolution length for every slice; "," is optional, and only its
        // first entry is used.
        JSONArray highResSegmentLength = lansatorObject.getJSONArray("k");
        JSONArray lowResSegmentLength = null;

        if (lansatorObject.has(",")) {
            lowResSegmentLength = lansatorObject.getJSONArray(",");
        }

        // Builds one Slice per Magic slice, and high-resolution lengths add up into the total; for
        // example, "k" [100, 200, 300] gives 600. Only the slice at lowResolutionSliceIndex gets a
        // low-resolution length, and the low total equals that single value.
        for (int t = 0; t < magic.getNoSlices(); t++) {
            Slice slice = new Slice();
            slice.highResolutionLength = highResSegmentLength.getInt(t);
            totalHighResolutionLength += slice.highResolutionLength;

            //set the low resolution for the default slice
            if (lowResolutionSliceIndex == t && lowResSegmentLength != null) {
                slice.lowResolutionLength = lowResSegmentLength.getInt(0);
                totalLowResolutionLength = slice.lowResolutionLength;
            }
            slice.index = t;
            slices.add(slice);
        }

        if (lansatorObject.has("u")) {
            likes = lansatorObject.getInt("u");
        }

        if (lansatorObject.has("v")) {
            likedByMe = lansatorObject.getInt("v") > 0;
        }
        if (lansatorObject.has("x")) {
            isRefyused = lansatorObject.getInt("x") > 0;
        }

        if (lansatorObject.has("w")) {
            refyusedByMe = lansatorObject.getInt("w") > 0;
        }

        if (lansatorObject.has("d")) {
            // Private when "d" is 0 or less; for example, "d" 1 leaves the lansator non-private.
            isPrivate = lansatorObject.getInt("d") <= 0;
        }

        if (lansatorObject.has("s")) {
            echoes = lansatorObject.getInt("s");
        }

        sortOrder = 0;
        if (lansatorObject.has(":")) {
            sortOrder = lansatorObject.getInt(":");
        }

        if (lansatorObject.has("n")) {
            isRefyusedBy = true;
            refyusedBy = new FeedUserItem();
            refyusedBy.userName = lansatorObject.getString("n");
            refyusedBy.name = lansatorObject.getString("o");
        }

        if (lansatorObject.has("p") && !lansatorObject.isNull("p")) {
            // The address comes from "p" when it is present and not JSON null; hasAddress records
            // the result either way.
            this.address = lansatorObject.getString("p");
            this.setHasAddress(true);
        } else {
            this.setHasAddress(false);
        }

        // Latitude and longitude are set only for keys that are present and non-null.
        if (!lansatorObject.isNull("q")) {
            this.setLatitude(lansatorObject.getDouble("q"));
        }

        if (!lansatorObject.isNull("r")) {
            this.setLongitude(lansatorObject.getDouble("r"));
        }

        // getString turns a number into text, so any value containing the digit 1, such as 1, 10
        // or 21, marks the lansator as featured.
        if (!lansatorObject.isNull("l") && lansatorObject.getString("l").contains("1")) {
            this.featured = true;
        }

        //Parse recent users who liked/refyused this Lansator.
        if (lansatorObject.has("=")) {
            JSONArray jsonArray = lansatorObject.getJSONArray("=");
            if (jsonArray != null) {
                // Each entry needs a user name under "e", while the picture under "g" is optional;
                // entries keep server order.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    FeedUserItem recentUser = new FeedUserItem();
                    if (jsonObject != null) {
                        recentUser.userName = jsonObject.getString("e");
                        if (jsonObject.has("g")) {
                            recentUser.profilePicture = jsonObject.getString("g");
                        }
                    }
                    recentUsers.add(recentUser);


                }

            }
        }

    }

    /**
     * Shorter form of toString, limited to the id, the cache directory and the resolution fields.
     */
    @Override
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
     * Includes magic, slices and thumb through their own toString output, and calls
     * sliceTraversalIndex().
     */
    @Override
    public String toString() {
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
                ", traversalIndex=" + sliceTraversalIndex() +
                ", transformParameters=" + transformParameters +
                ", droppedOffline=" + droppedOffline +
                ", thumb=" + thumb +
                '}';
    }


    public String getName() {
        return name;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Boolean getFeatured() {
        return featured;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class comparison means an instance of a subclass is never equal to a
        // LansatorDescriptor.
        if (o == null || LansatorDescriptor.class != o.getClass()) return false;
        LansatorDescriptor that = (LansatorDescriptor) o;
        return Objects.equals(lansatorId, that.lansatorId);
    }

    @Override
    public String getId() {
        return lansatorId;
    }

    /**
     * getMagic and getMagic_2 return the same object, typed as com.beltevik.sdk.common.Magic and
     * as the imported ext Magic respectively.
     */
    @Override
    public com.beltevik.sdk.common.Magic getMagic() {
        return magic;
    }

    @Override
    public Magic getMagic_2() {
        return magic;
    }

    @Override
    public int getPreviewHeight() {
        return previewHeight;
    }

    @Override
    public int getPreviewWidth() {
        return previewWidth;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Hashes only lansatorId, which keeps it consistent with equals; a null id hashes without
     * throwing.
     */
    @Override
    public int hashCode() {
        return Objects.hash(lansatorId);
    }

    @Override
    public void setMagic(Magic magic) {
        this.magic = magic;
    }

    /**
     * Stores the per-frame drop flags as droppedOffline for dropFrame to read, together with the
     * transform parameters and the global scale.
     */
    @Override
    public void setStabilizationInfo(BoolVec stabilizationInfo, TransformationParametersVec transParams, float globalScale) {
        droppedOffline = stabilizationInfo;

        for (int i = 0; i < droppedOffline.size(); i++) {
            stabilizationInfo.get(i);
        }

        transformParameters = transParams;
        this.globalScale = globalScale;
    }

    public boolean isRotationVertical() {
        return magic.getRotationMode() == 2;
    }

    /**
     * The frame index is made relative to its slice's start frame; for example, start 100 and
     * frame 105 read entry 5. Frames past the end of the flags are not dropped, nor is any frame
     * before setStabilizationInfo has run.
     */
    @Override
    public boolean dropFrame(int frameIndex, int sliceIndex) {
        if (droppedOffline != null
                && frameIndex - magic.getSliceStartFrame(sliceIndex) < droppedOffline.size()) {
            return droppedOffline.get(frameIndex - magic.getSliceStartFrame(sliceIndex));
        }
        return false;
    }

    /**
     * Adds the current user to the front of recentUsers when they refyused this lansator and are
     * not listed yet; despite its name, isOnServerList is true when the user is absent.
     */
    public void syncRefyused() {
        boolean isOnServerList = isCurrentUserAbsent();
        if (refyusedByMe && isOnServerList) {
            insertCurrentUser();
        }
    }


    /**
     * Same reconciliation as syncRefyused, driven by likedByMe.
     */
    public void syncLiked() {
        boolean isOnServerList = isCurrentUserAbsent();
        if (likedByMe && isOnServerList) {
            insertCurrentUser();
        }
    }

    /**
     * Returns true when no entry matches the current user's name. If a match exists while neither
     * likedByMe nor refyusedByMe is set, that first match is removed and the scan stops; otherwise
     * the scan checks every entry.
     */
    public final boolean isCurrentUserAbsent() {
        boolean isOnServerList = true;
        Iterator iterator = recentUsers.iterator();
        while (iterator.hasNext()) {
            FeedUserItem refyuser = (FeedUserItem) iterator.next();
            if (AppController.currentUser.userName.equals(refyuser.userName)) {
                isOnServerList = false;
                if (!likedByMe && !refyusedByMe) {
                    recentUsers.remove(refyuser);
                    break;
                }
            }
        }
        return isOnServerList;
    }

    /**
     * Builds an entry from the current user's name and picture and places it at index 0, so the
     * current user is listed first.
     */
    public final void insertCurrentUser() {
        FeedUserItem refyuser = new FeedUserItem();
        refyuser.userName = AppController.currentUser.userName;
        refyuser.profilePicture = AppController.currentUser.profilePicture;
        recentUsers.add(0, refyuser);
    }
}
