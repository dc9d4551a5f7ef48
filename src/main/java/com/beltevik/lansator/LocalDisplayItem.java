/*
 * Represents a locally stored capture that can be stabilized offline and then asked which frames
 * were dropped. stabilize runs OfflineImageStabilizer only when an intermediate stabilization file
 * exists, reloads the stabilization file for transform parameters and the frame-drop vector, and
 * rewrites the magic file with new frame counts. dropFrame reads that vector, so it reports no
 * drops until stabilize has succeeded.
 */
package com.beltevik.lansator;

import beltevik.vislib.BoolVec;
import beltevik.vislib.OfflineImageStabilizer;
import beltevik.vislib.StabilizationData;
import beltevik.vislib.TransformationParametersVec;
import beltevik.vislib.VisualizationMeshStorage;

import java.io.File;

public class LocalDisplayItem extends DisplayItem {
    private final static String TAG = "LocalDisplayItem";
    private StabilizationData stabilizationData = null;
    private TransformationParametersVec transformParameters = null;
    private BoolVec droppedOffline = null;
    private VisualizationMeshStorage mesh = null;

    public LocalDisplayItem(String id) {
        // Empty metadata, HIGH resolution, zero frames and the default lansator directory.
        super(id, "", "", "", "", "", "", Resolution.HIGH, 0, IOHelper.getLansatorDirectory());
    }

    public LocalDisplayItem(String id, String dir) {
        super(id, "","","","","","",DisplayItem.Resolution.HIGH,0,dir);
    }

    public LocalDisplayItem(String id, String name, String author, String date, String location,
                                 String tags, String descreption, Resolution resolution, int mNumberOfFrames)
    {
        super(id, name, author, date, location, tags, descreption, resolution, mNumberOfFrames, IOHelper.getLansatorDirectory());
    }

    @Override
    public boolean dropFrame(int frame, int sliceIndex) {
        if (droppedOffline!=null) {
            // The vector is indexed within the slice: frame 105 in a slice starting at 100 checks
            // entry 5, and indexes past the vector's end count as kept.
            int internalFrame = frame - getMagic().getSliceStartFrame(sliceIndex);
            if (internalFrame < droppedOffline.size()) {
                return droppedOffline.get(internalFrame);
            }
        }
        return false;
    }


    public void stabilize(DisplayItem.Slice aSlice) {
        // Without the intermediate file the method returns without touching the drop vector or the
        // magic file.
        if ((new File(this.pathToIntermediateStabilizationFile())).exists()) {
            // Load the ISD file to get access to the frame drop vector.

            BoolVec vFrameDropped = new BoolVec();
            int numStabilizedFrames = 0;

            LansatorClass lansatorId = new LansatorClass();

            OfflineImageStabilizer s = new OfflineImageStabilizer();
            float[] one = new float[1];
            boolean postProcess = s.postProcessLansator(pathToCache(), lansatorId, pathToStabilizationFile(), vFrameDropped, one, mesh);
            if (!postProcess) {
                DLog.e("processEntry", "No ISD file found or otherwise failed to post process lansator.");
                // Clearing the vector on failure makes dropFrame report every frame as kept.
                droppedOffline = null;
                return;
            }
            droppedOffline = null;

                stabilizationData = new StabilizationData();
                // The file read back here is the one passed to postProcessLansator above.
                stabilizationData.loadFromFile(pathToStabilizationFile());
                transformParameters = stabilizationData.getTransformationParameters();
                droppedOffline = stabilizationData.getFrameDropVector();
            // Count the frames that were not dropped.
            for (int i = 0; i < droppedOffline.size(); ++i) {
                if (!droppedOffline.get(i)) {
                    numStabilizedFrames++;
                }
            }

            // Update the processed/stabilized frame counts.
            lansatorId.setNumberOfProcessedFrames(numStabilizedFrames);
            // Every non-dropped frame counts as both processed and stabilized.
            lansatorId.setNumberOfStabilizedFrames(lansatorId.getNumberOfProcessedFrames());

            // The thumbnail is the middle kept frame: 9 frames give index 4, and 0 frames give
            // (-1)/2, which Java's integer division truncates to 0.
            lansatorId.setThumbnailIndex((lansatorId.getNumberOfProcessedFrames() - 1) / 2);
            lansatorId.clearSlices();
            lansatorId.writeToMagicFile(pathToMagic());
        }
    }
}
