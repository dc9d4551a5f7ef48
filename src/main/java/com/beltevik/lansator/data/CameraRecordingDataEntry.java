/*
 * Holds one public, mutable directory string that starts empty rather than null.
 */
package com.beltevik.lansator.data;

public class CameraRecordingDataEntry {

    public String directory = "";
    
}
