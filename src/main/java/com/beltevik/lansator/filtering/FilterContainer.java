/*
 * Builds the fragment shader pieces for a chain of filters and forwards GL lifecycle calls to
 * them. An optional multiple-pixel filter runs first as function 0, then per-pixel filters run in
 * ascending priority order as functions numbered priority plus one. Declarations, function
 * definitions and call statements are generated separately from the same entries, so they must be
 * assembled from an unchanged set of filters. After the program is linked,
 * retrieveUniformLocations must come before setupUniforms so each filter writes to valid
 * locations.
 */
package com.beltevik.lansator.filtering;

import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stores array of filters that can be applied to pixel data.
 */
public class FilterContainer
{
  /**
   * Null means no multiple-pixel filter; every method checks for that before use.
   */
  private MultiplePixelFilter multiple_pixel_filter_ = null;
  // Stores filters that use per pixel processing only (i.e. only look at the current pixel's RGB value when computing fragment RGB).
  private ConcurrentSkipListMap<Integer, PerPixelFilter> per_pixel_filters_ = new ConcurrentSkipListMap<Integer, PerPixelFilter> ();

  /**
   * Copied into every filter by bindGLResources and then cleared, so it must be set true again to
   * force another reinitialization.
   */
  public boolean reinitialization_needed = true;
  public boolean is_drawn_on_screen = true;

  /**
   * Emits the call statement; index i must match a function made by createFilterFunction, e.g.
   * priority 0 gives applyFilter1.
   */
  private String applyFilter (int i)
  {
    return "color = applyFilter" + i + " (color, texture_coordinate);";
  }

  /**
   * Wraps a filter body as a GLSL function taking the running color and texture coordinate, so the
   * body can refer to input_color and texture_coordinate.
   */
  private String createFilterFunction (int i, String body)
  {
    return "highp vec4 applyFilter" + i + " (highp vec4 input_color, highp vec2 texture_coordinate){" + body + "}";
  }

  /**
   * Creates shader code for applying all filters.
   */
  public String applyFilters ()
  {
    String result = "";

    // Apply the mulitple pixel filter first.
    if (multiple_pixel_filter_ != null)
      result += applyFilter (0);

    for (Entry<Integer, PerPixelFilter> e : per_pixel_filters_.entrySet ())
    {
      // The skip-list map iterates keys in ascending order, so priority 0 runs before 9999; the
      // offset of one keeps index 0 for the multiple-pixel filter.
      result += applyFilter (e.getKey () + 1);
    }
    return result;
  }

  public void bindGLResources ()
  {
    if (multiple_pixel_filter_ != null)
    {
      multiple_pixel_filter_.reinitialization_needed = reinitialization_needed;
      multiple_pixel_filter_.is_drawn_on_screen = is_drawn_on_screen;
      multiple_pixel_filter_.bindGLResources ();
    }

    for (Entry<Integer, PerPixelFilter> e : per_pixel_filters_.entrySet ())
    {
      e.getValue ().reinitialization_needed = reinitialization_needed;
      e.getValue ().is_drawn_on_screen = is_drawn_on_screen;
      e.getValue ().bindGLResources ();
    }

    // Cleared after propagation so later binds do not reinitialize again unless requested.
    reinitialization_needed = false;
  }

  /**
   * Get combined filter code.
   */
  public String getFragmentFilterFunctions ()
  {
    String result = "";

    // Apply the mulitple pixel filter first.
    if (multiple_pixel_filter_ != null)
      result += createFilterFunction (0, multiple_pixel_filter_.getFragmentFilterFunctionBody ());

    for (Entry<Integer, PerPixelFilter> e : per_pixel_filters_.entrySet ())
    {
      result += createFilterFunction (e.getKey () + 1, e.getValue ().getFragmentFilterFunctionBody ());
    }
    return result;
  }

  /**
   * Provides additional variable declarations needed by filters.
   */
  public String getFragmentVariableDeclarations ()
  {
    String result = "";
    if (multiple_pixel_filter_ != null)
      result += multiple_pixel_filter_.getFragmentVariableDeclarations ();
    for (Entry<Integer, PerPixelFilter> e : per_pixel_filters_.entrySet ())
    {
      result += e.getValue ().getFragmentVariableDeclarations ();
    }
    return result;
  }

  /**
   * Get vertex shader code.
   */
  public String getVertexShaderSource ()
  {
    if (multiple_pixel_filter_ != null)
      return multiple_pixel_filter_.getVertexShaderSource ();

    // Default vertex stage maps a unit quad to clip space: a vertex coordinate of 0 gives -1 and 1
    // gives 1, while the raw 0..1 coordinate is passed on as the texture coordinate.
    return "#version 100\n" +
           "attribute vec2 quad_vertex;" +
           "varying vec2 texture_coordinate;" +
           "void main (){" +
           "    highp float x = quad_vertex.x * 2.0 - 1.0;" +
           "    highp float y = quad_vertex.y * 2.0 - 1.0;" +
           "    gl_Position = vec4 (x, y, 0.0, 1.0);" +
           "    texture_coordinate = quad_vertex;" +
           "}";
  }

  public boolean hasMultiplePixelFilter ()
  {
    return multiple_pixel_filter_ != null;
  }

  public boolean hasPerPixelFilter (int priority)
  {
    return per_pixel_filters_.containsKey (priority);
  }

  /**
   * An existing filter at the same priority is replaced.
   */
  public void putPerPixelFilter (int priority, PerPixelFilter filter)
  {
    per_pixel_filters_.put (priority, filter);
  }

  public void removePerPixelFilter (int priority)
  {
    per_pixel_filters_.remove (priority);
  }

  public void resetMultiplePixelFilter ()
  {
    multiple_pixel_filter_ = null;
  }

  public void retrieveUniformLocations (int program)
  {
    if (multiple_pixel_filter_ != null)
      multiple_pixel_filter_.getUniformLocations (program);
    for (Entry<Integer, PerPixelFilter> e : per_pixel_filters_.entrySet ())
    {
      e.getValue ().getUniformLocations (program);
    }
  }

  public void setMultiplePixelFilter (MultiplePixelFilter multiple_pixel_filter)
  {
    this.multiple_pixel_filter_ = multiple_pixel_filter;
  }

  public void setupUniforms ()
  {
    if (multiple_pixel_filter_ != null)
      multiple_pixel_filter_.setupUniforms ();
    for (Entry<Integer, PerPixelFilter> e : per_pixel_filters_.entrySet ())
    {
      e.getValue ().setupUniforms ();
    }
  }

  public void unbindGLResources ()
  {
    if (multiple_pixel_filter_ != null)
      multiple_pixel_filter_.unbindGLResources ();
    for (Entry<Integer, PerPixelFilter> e : per_pixel_filters_.entrySet ())
    {
      e.getValue ().unbindGLResources ();
    }
  }
}
