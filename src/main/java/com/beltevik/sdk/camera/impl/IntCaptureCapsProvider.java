/*
 * Answers per-camera capability queries by looking up a camera id in the map given to the
 * constructor and reading one field of the matching CameraProfile. Each method does a single map
 * lookup. When the id has no entry, each method returns its own fallback: false, an empty float
 * array, null or 1.0f. The map is stored by reference and is public, so entries that other code
 * adds or removes show up in later queries.
 */
package com.beltevik.sdk.camera.impl;

import app.camera2.TargetResolution;
import app.camera.capture.CameraProfile;
import app.camera.capture.CameraSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntCaptureCapsProvider implements CameraSettings {
   public HashMap<String, CameraProfile> cameraCapsMap;

   public IntCaptureCapsProvider(HashMap<String, CameraProfile> cameraCapsMap) {
      this.cameraCapsMap = cameraCapsMap;
   }

   @Override
   public boolean isEnabled(String camera) {
      CameraProfile caps = this.cameraCapsMap.get(camera);
      return caps != null;
   }

   @Override
   public boolean hasFlag(String camera) {
      CameraProfile caps = this.cameraCapsMap.get(camera);
      if (caps == null) {
         return false;
      } else {
         // True only when the profile lists two or more focal lengths, so a single-entry or empty
         // array gives false.
         return caps.focalLengths.length > 1;
      }
   }

   @Override
   public float[] getFloatArray(String camera) {
      CameraProfile caps = this.cameraCapsMap.get(camera);
      if (caps == null) {
         return new float[0];
      } else {
         // Returns the profile's own array, not a copy, so writes into it change the stored
         // profile.
         return caps.focalLengths;
      }
   }

   @Override
   public List<TargetResolution> getTargets(String cameraId) {
      CameraProfile caps = this.cameraCapsMap.get(cameraId);
      // An unknown id gives null here, whereas getFloatArray gives an empty array.
      if (caps == null) return null;

      // Copies the target keys into a new list, so sorting leaves the profile's map untouched.
      ArrayList list = new ArrayList<>(caps.sizesByTarget.keySet());
      TargetResolution.sortByArea(list, true);
      return list;
   }

   @Override
   public Integer getInteger(String camera) {
      CameraProfile caps = this.cameraCapsMap.get(camera);
      if (caps == null) {
         return null;
      } else {
         return caps.sensorOrientation;
      }
   }

   @Override
   public Integer[] getIntegerArray(String camera) {
      CameraProfile caps = this.cameraCapsMap.get(camera);
      if (caps == null) {
         return null;
      } else {
         return caps.presets;
      }
   }

   @Override
   public float getFloat(String camera) {
      CameraProfile caps = this.cameraCapsMap.get(camera);
      if (caps == null) {
         // An unknown camera reports a maximum zoom of 1.0f.
         return 1.0f;
      } else {
         return caps.maxZoom;
      }
   }

   @Override
   public boolean hasSetting(String camera) {
      CameraProfile caps = this.cameraCapsMap.get(camera);
      if (caps == null) {
         return false;
      } else {
         Boolean hasFlash = caps.hasFlash;
         // A null hasFlash counts as false, which also keeps the unboxing from throwing.
         return hasFlash != null && hasFlash;
      }
   }
}
