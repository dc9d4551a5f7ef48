/*
 * Range-change listener for the trim seek bar. It finds which handle moved by comparing against
 * the activity's last values and mirrors the percentages when the horizontal swipe direction is
 * positive. It then converts them to frame numbers and pushes the handles at least five frames
 * apart. Finally it stores the start and end frames and previews the frame under the moved handle.
 */
package com.beltevik.lansator;

/**
 * Maps the seek bar's 0–100 percent range onto processed frames and trims the lansator to it.
 */
class FullScreenActivity$19 implements RangeSeekBar$OnRangeSeekBarChangeListener<Double> {
    final FullScreenActivity activity;

    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Double minValue, Double maxValue) {
        boolean maxValueChanged = false;
        boolean minValueChanged = false;
        boolean updatePlayPosition = false;
        boolean upperHandlePressed = false;
        if (maxValue != activity.lastMaxValue) {
            maxValueChanged = true;
            updatePlayPosition = true;
        }
        if (minValue != activity.lastMinValue) {
            minValueChanged = true;
        }
        // These are stored before mirroring, so the last values stay in seek-bar coordinates.
        activity.lastMaxValue = (double) maxValue.doubleValue();
        activity.lastMinValue = (double) minValue.doubleValue();
        float direction_x = activity.lansator_.getSwipeDirectionX();
        float direction_y = activity.lansator_.getSwipeDirectionY();
        // At a 180-degree orientation the direction is negated, so the mirroring test below uses
        // the rotated direction.
        if (activity.lansator_.getFullScreenOrientation() == 180) {
            direction_x *= -1.0f;
            direction_y *= -1.0f;
        }
        // The seek bar runs against the swipe direction here, so mirror the range
        if (Math.abs(direction_x) > Math.abs(direction_y) && direction_x > 0.0f) {
            // E.g. handles at 20 and 70 become 30 and 80. upperHandlePressed is set only here, so
            // later it means the range is mirrored.
            Double mirroredMax = 100.0 - minValue.doubleValue();
            minValue = 100.0 - maxValue;
            maxValue = mirroredMax;
            upperHandlePressed = true;
        }
        float min_pct = minValue.floatValue() / 100.0f;
        float max_pct = maxValue.floatValue() / 100.0f;
        // The cast truncates. With 100 processed frames, 30% and 80% give frames 30 and 80, and
        // 33.9% gives 33.
        int min_frame_number = (int) (((float) activity.lansator_.getNumberOfProcessedFrames()) * min_pct);
        int max_frame_number = (int) (((float) activity.lansator_.getNumberOfProcessedFrames()) * max_pct);
        // Keep at least five frames between the two handles
        if (minValueChanged) {
            // When mirrored, the seek bar's min handle drives max_frame_number, so the gap is
            // closed by raising it and the handle is set to 100 minus that percent.
            if (upperHandlePressed) {
                if (max_frame_number - min_frame_number < 5) {
                    max_frame_number = min_frame_number + 5;
                    // Math.max(1, ...) avoids dividing by zero when no frames are processed.
                    Double percent = 100.0 * (float) max_frame_number / (float) Math.max(1, activity.lansator_.getNumberOfProcessedFrames());
                    activity.filterSelectionComponent.setSelectedMin(100.0 - percent);
                    activity.lastMinValue = percent.doubleValue();
                }
            } else if (max_frame_number - min_frame_number < 5) {
                min_frame_number = max_frame_number - 5;
                Double percent = 100.0 * (float) min_frame_number / (float) Math.max(1, activity.lansator_.getNumberOfProcessedFrames());
                activity.filterSelectionComponent.setSelectedMin(percent);
                activity.lastMinValue = percent.doubleValue();
            }
        }
        if (maxValueChanged) {
            if (upperHandlePressed) {
                // When mirrored, the max handle drives min_frame_number, so that value is pulled
                // down to five below the max instead.
                if (max_frame_number - min_frame_number < 5) {
                    min_frame_number = max_frame_number - 5;
                    Double percent = 100.0 * (float) min_frame_number / Math.max(1, activity.lansator_.getNumberOfProcessedFrames());
                    activity.filterSelectionComponent.setSelectedMax(100.0 - percent);
                    activity.lastMaxValue = percent.doubleValue();
                }
            } else if (max_frame_number - min_frame_number < 5) {
                max_frame_number = min_frame_number + 5;
                Double percent = 100.0 * (float) max_frame_number / Math.max(1, activity.lansator_.getNumberOfProcessedFrames());
                activity.filterSelectionComponent.setSelectedMax(percent);
                activity.lastMaxValue = percent.doubleValue();
            }
        }
        if (minValueChanged || maxValueChanged) {
            activity.lansator_.setStartFrame(min_frame_number);
            activity.lansator_.setEndFrame(max_frame_number);
            // From here min_frame_number holds the preview frame, the one under the moved handle.
            // A max change shows the end frame, or the start frame if mirrored. A min-only change
            // shows the start frame, or the end frame if mirrored.
            if (updatePlayPosition) {
                if (!upperHandlePressed) {
                    min_frame_number = max_frame_number;
                }
            } else if (upperHandlePressed) {
                min_frame_number = max_frame_number;
            }
            activity.lansatorViewer.resetIMUInformationToFrame(min_frame_number);
            activity.bundle = activity.lansatorViewer.getImageBundle(min_frame_number, new boolean[1]);
            if (activity.bundle != null) {
                CGHelpers.CATransform3D rotationTransform = CGHelpers.CATransform3DIdentity();
                activity.setImageBundle(activity.bundle, rotationTransform, false);
                activity.visibleImageIndex_ = min_frame_number;
                if (activity.visibleImageIndex_ >= 0.0f) {
                    LansatorImage newImage = activity.lansatorViewer.getIntegerValuedImage(min_frame_number, new boolean[1]);
                    // Only a frame with a bitmap replaces the cached pre-trim frame, so a failed
                    // lookup keeps the previous one.
                    if (!(newImage == null || newImage.bitmapImage() == null)) {
                        activity.lastFrameBeforeTrimming = newImage;
                        activity.lastFrameBeforeTrimmingId = activity.visibleImageIndex_;
                    }
                }
            }
        }
    }

    FullScreenActivity$19(FullScreenActivity activity) {
        this.activity = activity;
    }
}
