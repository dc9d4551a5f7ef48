package app.lansator.processing;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.lansator.core.LansatorDataManager;
import app.render.param.EmptyMarker;
import app.settings2.Preferences;
import app.util.AppUtils;

import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorContainerType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class LansatorSaver {
  public LansatorDataManager container;
  public File containerFile;

  /**
   * The lansator file's container; a random UUID name gives each saver its own working directory.
   */
  public LansatorSaver(File workingDir) {
    container = new LansatorDataManager(workingDir, AppUtils.getTempDir(AppUtils.toSafeName(UUID.randomUUID().toString())));
  }

  /**
   * A target equal to the container file or its parent directory keeps the container's own file. A
   * directory gets a file of the container's name inside it. Anything else is used as the file.
   * Packing happens only when writing the metadata succeeds; a container that can't be opened
   * throws an IOException.
   */
  public void save(File outputFile, Lansator lansator, Bitmap thumb) throws IOException {
    containerFile = container.getContainerFile();

    if (outputFile.equals(containerFile) || outputFile.getPath().equals(containerFile.getParent())) {
      containerFile = containerFile;
    } else if (outputFile.isDirectory()) {
      containerFile = new File(outputFile, containerFile.getName());
    } else {
      containerFile = outputFile;
    }

    try {
      if (!container.open()) {
        throw new IOException("Cannot open " + container.getContainerFile());
      }
      container.saveThumbnail(thumb, lansator);
      if (container.writeLansatorMetadata(lansator)) {
        AppUtils.composeFromDir(container.getWorkingDir().getPath(), containerFile, LansatorContainerType.PROCESSED);
      }
    } finally {
      // Only the working directory is dropped: repacking it would write the filter into the original too.
      container.opened = false;
      container.close();
    }
  }

  /**
   * Sets the start and end frame.
   */
  public void setFrameRange(int startFrame, int endFrame, Lansator lansator) {
    if (lansator == null) return;
    lansator.setStartFrame(startFrame);
    lansator.setEndFrame(endFrame);
    // Only the lower bound is enforced. For example, thumbnail 2 with range 5..40 becomes 5.
    if (lansator.getThumbnailIndex() < startFrame) lansator.setThumbnailIndex(startFrame);
  }

  /**
   * Writes the tone filter and the adjustment filters to the lansator.
   * Without a tone filter, "raw" is set as the selected filter.
   */
  public void applyFilters(Collection<Preferences> filters, Lansator lansator) {
    // A null lansator is a no-op.
    if (lansator == null) return;
    List<String> filtersList = new ArrayList<>();
    List<List<String>> filterParamsList = new ArrayList<>();
    boolean filterSet = false;

    for (Preferences filter : filters) {
      // An EmptyMarker becomes the tone filter, and if there are several, the last one wins. Every
      // other entry appends its rows to the adjustment lists.
      if (filter instanceof EmptyMarker) {
        lansator.setSelectedFilterID(filter.getName());
        lansator.setSelectedFilterParameter(Float.toString(filter.getValue()));
        filterSet = true;
      } else {
        filter.loadRows(filtersList, filterParamsList);
      }
    }
    if (!filterSet) {
      lansator.setSelectedFilterID("raw");
      lansator.setSelectedFilterParameter("");
    }

    lansator.setListOfAdjustmentFilters(TextUtils.join(",", filtersList.toArray()));
    // Each inner list is joined through its toString(), so the parameters of different filters
    // stay grouped.
    lansator.setListOfAdjustmentFilterParameters(TextUtils.join(",", filterParamsList));
  }
}
