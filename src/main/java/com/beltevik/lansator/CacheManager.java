package com.beltevik.lansator;

import android.os.Handler;
import androidx.annotation.NonNull;
import android.util.Log;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.helpers.AppPreferences;
import com.beltevik.lansator.util.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * CacheManager maintains a list of what is in the cache and decides when to free up space
 */

public class CacheManager {
    private static final String TAG = "CacheManager";
    private boolean VERBOSE = false;
    private boolean PROFILE = false;

    private long cacheCapacityBytes;
    final HashMap<String,CacheEntry> cacheEntries = new HashMap<>();

    public boolean isInitialized = false;
    DownloadProcessAgent dpa = null;

    private boolean disableCleanup = false;
    private Long lastCleanupTimeNS = 0L;

    Timer evaluateCacheStateTimer = new Timer("evaluate cache state for one lansator");

    // preferences
    AppPreferences preferences;

    // downloadProcessAgent accessor
    final DownloadProcessAgent Dpa() {
        return dpa;
    }

    CacheManager( DownloadProcessAgent dpa ){
        this.dpa = dpa;
        preferences = AppController.getInstance().component().getPreferences();
        // initialize the cache
        initialize();
    }


    /**
     * Fills only the flags for the work item's resolution. Local fyuses are checked only for a raw
     * slice, and only by presence in the entry's file map, not on disk.
     */
    private void checkForDownloadedSlices( DpaWorkItem w, int sliceNum, DpaWorkItem.Resolution res, CacheEntry entry, CacheEvaluation evaluation )
    {
        if( w.lansator.isLocal ){
            File f = entry.files.get( w.lansator.pathToRawSlice() );
            if (f != null) {
                evaluation.sawRawSlice[sliceNum] = true;
            }
        }
        else if( res == DpaWorkItem.Resolution.HIGH ){
            // check for existence of the high resolution slice file for this lansator
            File f = entry.files.get( w.lansator.pathToDownloadedHighResolutionSlice(sliceNum) );
            if( f != null && f.exists() && f.length() > 3000 ) {
                evaluation.sawHighResolutionSlice[sliceNum] = true;
                if( VERBOSE ) DLog.i(TAG, "saw " + w + " " + f.getAbsolutePath() + " exist? " + f.exists() );
            }
        } else if( res == DpaWorkItem.Resolution.LOW ){
            File f = entry.files.get( w.lansator.pathToDownloadedLowResolutionSlice() );
            if( f != null && f.exists() && f.length() > 3000 ) {
                // The low resolution flag is indexed by the lansator's lowResolutionSliceIndex, not
                // by sliceNum.
                evaluation.sawLowResolutionSlice[w.lansator.lowResolutionSliceIndex] = true;
                if( VERBOSE ) DLog.i(TAG, "saw " + w + " " + f.getAbsolutePath() + " exist? " + f.exists() );
            }
        }

    }

    private void checkForProcessedImages( DpaWorkItem w, int sliceNum, DpaWorkItem.Resolution res, CacheEntry entry, CacheEvaluation evaluation )
    {
        // check for existence of all the expanded image files for this lansator
        // how many do we expect?
        boolean saw_all_images = false;

        // an empty frame range counts as having all images
        boolean have_image = true;
        // Only the first and last frame of the slice are probed. For frames 10..40 the step is 30,
        // so frames 10 and 40 are looked up. When first equals last, the step is 1 and one frame
        // is checked. When last < first, the loop never runs and the slice counts as complete.
        int first_frame = w.lansator.getMagic().getSliceStartFrame(sliceNum);
        int last_frame = w.finalFrameNumber(sliceNum);
        int step = Math.max(last_frame - first_frame, 1);

        int frame = first_frame;
        while(frame <= last_frame) {
            if (w.useRGBAProcessingPath() || w.overrideUseRGBAProcessingPath) {
                File f = entry.files.get(w.lansator.pathToCompressedImage(frame, res));
                if (f != null)
                    have_image = true;
                else
                    have_image = false;
            } else {
                File f = entry.files.get( w.lansator.pathToNativeImage(frame,res) );
                if( f != null )
                    have_image = true;
                else
                    have_image = false;
            }
            // The frame advances before the break, but a missing image has already cleared
            // have_image, so the break still ends the scan with false.
            frame += step;
            if(!have_image )
                break;
        }
        // have all images
        if( have_image )
            saw_all_images = true;

        // note the result in the evaluation
        // which resolution?
        if( res == DpaWorkItem.Resolution.LOW ){
            evaluation.sawAllLowResolutionImages[sliceNum] = saw_all_images;
            if( VERBOSE ) DLog.i(TAG, w + " saw all low res? " + saw_all_images);
        } else {
            evaluation.sawAllHighResolutionImages[sliceNum] = saw_all_images;
            if( VERBOSE ) DLog.i(TAG, w + " saw all high res? " + saw_all_images);
        }
    }

    private void initialize()
    {
        final AppPreferences.OnChangeListener cacheSizeSettingChangeListener = new AppPreferences.OnChangeListener() {
            @Override
            public void onChange(String newValueString) {
                // Non-numeric preference values are logged and leave the capacity unchanged.
                try {
                    Log.d(TAG, "Updating max cache size to: " + newValueString);
                    File catch_dir = new File(IOHelper.getCacheDirectory());
                    setCacheCapacityBytes(Long.valueOf(newValueString), catch_dir.getUsableSpace());
                    Dpa().setCacheHasChanged(true);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed in updating the cache size.", e);
                }
            }
        };
        // The handler binds to the constructing thread's Looper, so construction must happen on a
        // thread that has one. The scan runs only after the constructor returns.
        Handler h = new Handler();
        // scan the cache on the handler's thread
        h.postDelayed(new Runnable() {
            public void run() {
                // setup a cacheEntry for each directory (lansator id) in the cache directory
                File catch_dir = new File(IOHelper.getCacheDirectory());
                if( catch_dir.exists() ){
                    File [] subfiles=catch_dir.listFiles();
                    if( subfiles != null ){
                        synchronized (cacheEntries) {
                            for (File f : subfiles) {
                                if (f.isDirectory()) {
                                    String catalog_name = f.getName();
                                    // Lansator ids are expected to be 10-16 characters long
                                    if ( catalog_name.length() < 10 || catalog_name.length() > 16 ||
                                            "background".equals(catalog_name) ||
                                            "volley".equals(catalog_name) ||
                                            catalog_name.startsWith("com.android") ) {
                                        continue;
                                    }
                                    String lansator_id = f.getName();
                                    CacheEntry c = makeCacheEntry(f);
                                    // includes directories with orphaned files
                                    if( c != null )
                                        cacheEntries.put(lansator_id, c);
                                }
                            }
                        }
                    }
                    // setup max cache size
                    setCacheCapacityBytes( preferences.getMaxCacheSize(cacheSizeSettingChangeListener), catch_dir.getUsableSpace() );
                }
                // Set even when the directory is missing or unreadable, so initialized means the
                // scan was attempted.
                isInitialized = true;
            }
        }, 0);
    }

    // Create the cache entry object for a lansator and populate with all the files that are found
    final CacheEntry makeCacheEntry(File f)
    {
        // ignore directories excluded by the download process agent
        if( Dpa().fileIsInExcludedDirectory(f) )
            return null;

        CacheEntry c = new CacheEntry();

        c.directory = f;
        c.neverActive = true;

        // add all files in f
        c.totalSizeBytes = 0;
        c.files = new HashMap<>();
        File[] files = f.listFiles();
        if( files != null ) {
            for (File g : files) {
                c.files.put(g.getAbsolutePath(), g);
                c.totalSizeBytes += g.length();
            }
        }
        return c;
    }

    // delete the oldest inactive fyuses when the total cache size nears the cache capacity
    private void mayBeRemoveInactiveCache( long totalBytes )
    {
        // only need to do when close to total capacity
        double highWaterFraction = 0.90;
        // Eviction starts at 90% of capacity and stops once more than 40% of capacity has been
        // freed. For a 1000 MB capacity it starts at 900 MB and frees over 400 MB.
        double lowWaterFraction = 0.60;
        if( totalBytes < (long) (highWaterFraction * cacheCapacityBytes) )
            return;

        // create sorted list of inactive fyuses
        List<FileWithLastModified> inactive_list = new ArrayList<>();
        synchronized( cacheEntries ) {
            for (CacheEntry c : cacheEntries.values()) {
                if (c.neverActive) {
                    inactive_list.add(new FileWithLastModified(c.directory));
                }
            }
        }

        // The sort is ascending by the timestamp captured when each item was built, so the oldest
        // directories are removed first.
        Collections.sort( inactive_list );

        long removeUntil = cacheCapacityBytes - (long) (lowWaterFraction * cacheCapacityBytes);
        long total_removed = 0;

        // remove oldest inactive caches until enough bytes were freed
        for( FileWithLastModified f : inactive_list ){
            File d = f.getFile();
            long bytes_removed = removeLansatorFromCache(d);
            total_removed += bytes_removed;
            if( total_removed > removeUntil )
                break;
        }
    }

    /**
     * The cap is the preferred size, limited to the current cache plus free space. With a 2 GB
     * preference, 300 MB cached and 1 GB free, the cap is 1.3 GB. The 262144000 byte floor (250
     * MiB) is applied afterwards and can exceed that limit.
     */
    private void setCacheCapacityBytes( long appPreferenceCacheBytesCapacity, long usableStorage )
    {
        long totalSize = totalCacheSizeBytes();
        // cache capacity is user selection limited by available storage
        long cap = Math.min(appPreferenceCacheBytesCapacity, totalSize + usableStorage);
        setCacheCapacityBytes(cap);
        DLog.i(TAG, "Initial cache size bytes: " + cap );
    }

    private long totalCacheSizeBytes()
    {
        long totalBytes = 0;
        synchronized( cacheEntries ){
            // add up all the cache entry total sizes
            for( CacheEntry c : cacheEntries.values() ){
                totalBytes += c.totalSizeBytes;
            }
        }
        return totalBytes;
    }

    // add this file to the cacheEntry (and catalogue it in the directory list too)
    public void addFile( String lansatorID, File f )
    {
        CacheEntry c = null;
        synchronized( cacheEntries ){
            c = cacheEntries.get( lansatorID );
        }

        if( c != null ) {
            synchronized (c) {
                c.totalSizeBytes += f.length();
                c.files.put(f.getAbsolutePath(), f);
            }
            if( VERBOSE ) DLog.i(TAG, "add file " + f.getAbsolutePath() );
        }
    }

    // create a cacheEntry for the given lansatorID if one doesnt exist
    public void addLansator( String lansatorID )
    {
        boolean is_cached;
        synchronized( cacheEntries ){
            is_cached = cacheEntries.containsKey( lansatorID );
        }

        if( !is_cached ) {
            CacheEntry c = makeCacheEntry(new File(IOHelper.getCacheDirectory() + File.separator + lansatorID));
            if( c != null ) {
                synchronized (cacheEntries) {
                    // Entries created here are active from the start, so inactive eviction never
                    // picks them.
                    c.neverActive = false;
                    cacheEntries.put(lansatorID, c);
                    if( VERBOSE ) DLog.i(TAG, "add lansator " + lansatorID);
                }
            }
        }
    }

    public boolean cacheIsTooBig()
    {
        Timer t = new Timer("totalCacheSizeBytes computation time");
        t.start();
        long totalCacheSize = totalCacheSizeBytes();
        t.stop();

        // Strictly greater: a cache exactly at capacity is not too big.
        boolean is_too_big = totalCacheSize > cacheCapacityBytes;
        if( VERBOSE ) {
            // Base 2 representation (GB = 2^30)
            long bs = 1L << 10;
            float GB = (float) (bs << 20);
            DLog.i(TAG, "cacheTooBig: " + totalCacheSize / GB + " GB >? " + cacheCapacityBytes / GB + " GB = " + is_too_big + " " + t);
        }
        return is_too_big;
    }

    /**
     * cleanUp the cache
     */
    public boolean cleanUp( boolean throttle )
    {
        boolean perf = false;

        if( !throttle || !disableCleanup ){

            long now = System.nanoTime();
            if( throttle ){
                synchronized( lastCleanupTimeNS ){
                    // limit the frequency of cleanUp to 1 pass per second
                    long msTime = (now - lastCleanupTimeNS) / 1000000;
                    if( VERBOSE ) DLog.i(TAG, "cleanUp if intervalMS " + msTime + " < 1000" );
                    if( msTime < 1000 ) {
                        return perf;
                    }
                    lastCleanupTimeNS = now;
                }
            } else {
                synchronized( lastCleanupTimeNS ){
                    lastCleanupTimeNS = now;
                }
            }

            // remove inactive fyuses if cache is close to full
            mayBeRemoveInactiveCache(totalCacheSizeBytes());

            // Each step discards more work and is taken only while the cache is still too big:
            // suspended items, then processed items, then active items.
            if( cacheIsTooBig() ){
                if( cacheIsTooBig() ){
                    // remove suspended processing
                    Dpa().removeSuspendedFyuses();
                    if( cacheIsTooBig() ){
                        // remove processed work items
                        Dpa().removeProcessedFyuses();
                        if( cacheIsTooBig() ) {
                            // remove active work items but keep them as suspended work items
                            for (DpaWorkItem removed : Dpa().removeActiveFyuses()) {
                                Dpa().addSuspendedWorkItem(removed);
                            }
                        }
                    }
                }
            }
            perf = true;
        }
        return perf;
    }

    // remove a file from the cache entry
    // decrement the cache size according to the removed file size
    public void deleteFile( String lansatorID, File f )
    {
        CacheEntry c = null;
        synchronized( cacheEntries ){
            c = cacheEntries.get(lansatorID);
        }

        if( c != null ) {
            synchronized (c) {
                c.totalSizeBytes -= f.length();
                c.files.remove(f.getAbsolutePath());
            }
            if( VERBOSE ) DLog.i(TAG, "delete file " + f.getAbsolutePath());
        }
    }

    // delete lansator cache and return the number of bytes freed
    public long deleteLansator( String lansatorID )
    {
        long bytesRemoved = 0;

        synchronized( cacheEntries ){
            CacheEntry c = cacheEntries.remove( lansatorID );
            if( c != null ) {
                if( VERBOSE ) DLog.i(TAG, "delete lansator " + lansatorID);
                bytesRemoved = c.totalSizeBytes;
            }
        }

        return bytesRemoved;
    }

    public CacheEvaluation evaluateCacheState( DpaWorkItem w )
    {
        if( PROFILE ) evaluateCacheStateTimer.start();

        // If the lansator has no entry, every flag stays false.
        CacheEvaluation e = new CacheEvaluation(w);

        CacheEntry c;
        synchronized( cacheEntries ){
            c = cacheEntries.get(w.lansator.lansatorId);
        }

        if( c != null ) {
            // for each slice, see if cache has raw slice, and/or high/low resolution slices and expanded images
            for (int sliceNum = 0; sliceNum < w.lansator.slices.size(); sliceNum++) {
                checkForDownloadedSlices(w, sliceNum, w.resolution, c, e);
                checkForProcessedImages(w, sliceNum, w.resolution, c, e);
            }
            if( PROFILE ) {
                evaluateCacheStateTimer.stop();
                DLog.i(TAG, "PROFILE " + evaluateCacheStateTimer.toString(true) );
            }
        }
        return e;
    }

    public long getCacheCapacityBytes() {
        return cacheCapacityBytes;
    }

    /**
     * Clearing neverActive keeps the lansator out of inactive eviction.
     */
    public void markActive( String lansatorID )
    {
        synchronized( cacheEntries ){
            CacheEntry c = cacheEntries.get( lansatorID );
            if( c != null )
                c.neverActive = false;
        }
    }

    // remove the lansator cache and return the number of bytes freed
    public long removeLansatorFromCache( File f )
    {
        long total_removed = 0;

        String lansatorID = f.getName();
        File[] files = f.listFiles();
        if (files != null) {
            // delete the cache entry
            total_removed = deleteLansator(lansatorID);

            // delete files
            for (File g : files) {
                deleteFile(lansatorID, g);
                g.delete();
            }
            // delete directory
            f.delete();
        }

        // notify the listener that the lansator has been removed

        if( Dpa().listener != null ) {
            // Listener failures are logged so they cannot abort a cleanup pass.
            try {
                List<DpaWorkItem> work_items = Dpa().workItems(f.getName());
                Dpa().listener.onLansatorRemoved(f.getName(), work_items);
            } catch( Exception e ){
                DLog.e(TAG, "caught exception from listener onLansatorRemoved " + f.getName() );
            }
        }

        return total_removed;
    }

    public void removeLansatorFromCache( String lansatorID ){
        File f = new File( IOHelper.getCacheDirectory() + File.separator + lansatorID );
        removeLansatorFromCache(f);
    }

    public void setCacheCapacityBytes(long cacheCapacityBytes) {
        setCacheCapacityBytes(cacheCapacityBytes, true);
    }

    public void setCacheCapacityBytes(long cacheCapacityBytes, boolean isMinimumCapacityEnforced) {
        if (isMinimumCapacityEnforced) {
            this.cacheCapacityBytes = Math.max(cacheCapacityBytes, 262144000L);
        } else {
            this.cacheCapacityBytes = cacheCapacityBytes;
        }
        DLog.i( TAG, "setCacheCapacityBytes " + cacheCapacityBytes );
    }

    public void setDisableCleanup(boolean disable)
    {
        disableCleanup = disable;
    }

    public void test_dumpCache()
    {
        synchronized( cacheEntries ){
            DLog.i(TAG, "============== " + cacheEntries.size() + " cache entries ==============");
            for( CacheEntry cacheEntry : cacheEntries.values() )
                DLog.i(TAG, cacheEntry.directory.getAbsolutePath() + " files: " + cacheEntry.files.values().size());
        }
    }

    public class CacheEntry {

        File directory; // cache directory
        HashMap<String,File> files;
        long totalSizeBytes;
        // set for entries found on disk; cleared once the lansator is marked active
        boolean neverActive;
    }

    public class CacheEvaluation {
        boolean[] sawRawSlice;
        boolean[] sawHighResolutionSlice;
        boolean[] sawLowResolutionSlice;
        boolean[] sawAllHighResolutionImages;
        boolean[] sawAllLowResolutionImages;
        int totalDownloadSizeBytes;
        int totalProcessSizeBytes;

        public CacheEvaluation( DpaWorkItem w ){
            int size = w.slices.size();
            totalDownloadSizeBytes = 0;
            totalProcessSizeBytes = 0;
            sawRawSlice = new boolean[size];
            sawHighResolutionSlice = new boolean[size];
            sawLowResolutionSlice = new boolean[size];
            sawAllHighResolutionImages = new boolean[size];
            sawAllLowResolutionImages = new boolean[size];

            for( int i=0; i<size; i++ ) {
                sawRawSlice[i] = false;
                sawHighResolutionSlice[i] = false;
                sawLowResolutionSlice[i] = false;
                sawAllHighResolutionImages[i] = false;
                sawAllLowResolutionImages[i] = false;
            }
        }

    }

    static class Dummy implements Comparator
    {
        private Dummy()
        {

        }

        @Override
        public int compare(Object o1, Object o2) {
            return 0;
        }

    }

    static class FileWithLastModified implements Comparable<FileWithLastModified>
    {
        private File file;
        private long lastModified;

        public FileWithLastModified(File file)
        {
            this.file = file;
            // The timestamp is read once, so later changes to the file do not disturb a sort in
            // progress.
            this.lastModified = file.lastModified();
        }

        @Override
        public int compareTo(@NonNull FileWithLastModified other) {
            return Long.compare(lastModified, other.lastModified);
        }

        public File getFile() {
            return file;
        }
    }

}
