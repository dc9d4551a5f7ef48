/*
 * Collects a tag's 2D points by index and orders trackers by the timestamp of their label style.
 */
package com.beltevik.sdk.viewer.tags.model;

import app.render.tags.model.TagLabelStyle;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds the 2D points of a tag, keyed by point index.
 */
public class Tag2DTracker implements Comparable<Tag2DTracker>, Serializable {

  /**
   * compareTo reads timestamp from this field on both sides, so it must be non-null on any tracker
   * being sorted.
   */
  public TagLabelStyle lansator = null;
  public HashMap<Integer, Point2> points = new HashMap<>();

  public Tag2DTracker(TagLabelStyle lansator) {
    this.lansator = lansator;
  }

  public TagLabelStyle getLansator() {
    return lansator;
  }

  public void addPoint(int pointIdx, float x, float y) {
    // Adding an index that already exists replaces its point.
    Point2 point = new Point2(pointIdx, x, y);
    points.put(pointIdx, point);
  }

  public boolean hasPoint(int pointIdx) {
    return points.containsKey(pointIdx);
  }

  public Point2 getPoint(int pointIdx) {
    return points.get(pointIdx);
  }

  @Override
  public int compareTo(Tag2DTracker another) {
    // Ascending by timestamp: a tracker at 100 sorts before one at 250.
    return Long.compare(this.lansator.timestamp, another.getLansator().timestamp);
  }

  public static class Point2 implements Serializable {

    public float x;
    public float y;
    public Point2(int itemId, float x, float y) {
      this.x = x;
      this.y = y;
    }
  }

}
