/*
 * Keeps a feed item's thumb slice in the app cache, in a folder named by the item id, with a file
 * name made by formatting the H264 pattern with the thumb slice. getBytesDownloaded and saveData
 * build the same path and share one test: a file shorter than the slice's expected length is
 * partial. That test lets a download resume, since the partial size is reported and new bytes are
 * appended instead of replacing the file.
 */
package com.beltevik.lansator.volley;

import com.android.volley.Response;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.feed.FeedItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SliceRequest extends LansatorRequest {

    private FeedItem item;
    private boolean paused = false;

    /**
     * Caching is turned off, and the request starts unpaused.
     */
    public SliceRequest(int method, String url, FeedItem item, Response.Listener<byte[]> stStringListener, Response.ErrorListener stErrorListener) {
        super(method, url, stStringListener, stErrorListener);
        this.listener = stStringListener;
        this.item = item;
        this.setShouldCache(false);
        this.paused = false;
    }

    public long getBytesDownloaded(){
        long stRetVal = 0;
        File stSaveFolder = new File(AppController.getInstance().getCacheDir().getAbsolutePath() + "/" + this.item.getId());
        stSaveFolder.mkdirs();
        File stSaveFile = new File(stSaveFolder, String.format(GlobalConstants.g_SERVER_H264_PATTERN, this.item.getMagic().getThumbSlice()));
        // A missing or complete file counts as zero. With a slice length of 1000, a 400-byte file
        // returns 400, while a 1000-byte file returns 0.
        if(stSaveFile.exists() && stSaveFile.length() < this.item.getSliceLength(this.item.getMagic().getThumbSlice())){
            stRetVal = stSaveFile.length();
        }
        return stRetVal;
    }
    public boolean isPaused(){
        return this.paused;
    }

    public void pause(){
        // Only a request that is still pending can be paused; one already delivered or canceled is
        // canceled instead.
        if(!this.hasHadResponseDelivered() && !this.isCanceled()){
            this.paused = true;
        }else{
            this.cancel();
        }
    }

    public void saveData(byte[] data){
        if(data != null && item != null) {
            File stSaveFolder = new File(AppController.getInstance().getCacheDir().getAbsolutePath() + "/" + this.item.getId());
            stSaveFolder.mkdirs();
            File stSaveFile = new File(stSaveFolder, String.format(GlobalConstants.g_SERVER_H264_PATTERN, this.item.getMagic().getThumbSlice()));
            FileOutputStream stFileStream = null;
            try {
                // Append to a partially downloaded slice, otherwise overwrite.
                stFileStream = new FileOutputStream(stSaveFile, stSaveFile.exists() && stSaveFile.length() < this.item.getSliceLength(this.item.getMagic().getThumbSlice()));
                stFileStream.write(data);
                stFileStream.flush();
                stFileStream.close();
            } catch (IOException e) {
                // A failed write deletes the file, so the next size check reads zero and the slice
                // starts over.
                stSaveFile.delete();
            } finally {
                if (stFileStream != null) {
                    try {
                        stFileStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // The request is canceled after the save attempt, even when data or item is null and
        // nothing was written.
        this.cancel();
    }

}
