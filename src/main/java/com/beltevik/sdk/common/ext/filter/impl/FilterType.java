/*
 * Enumerates selectable filters in two groups, marked by the first constructor argument: 1 for the
 * default and the named looks, 2 for adjustments such as brightness or shadows. Each constant also
 * passes a display string, a zero third argument and a numeric code.
 */
package com.beltevik.sdk.common.ext.filter.impl;

import java.io.Serializable;

public enum FilterType implements Serializable {

  DEFAULT(1, "Default", 0, 0x00),
  BAUDELAIRE(1, "Boudelaire", 0, 0x0),
  GINGER(1, "Ginger", 0, 0x0),
  BUKOWSKI(1, "Bukowski", 0, 0x0),
  EASTMAN(1, "Eastman", 0, 0x0),
  DOLORES(1, "Dolores", 0, 0x0),
  EMMA(1, "Emma", 0, 0x0),
  SUZANNE(1, "Suzanne", 0, 0x0),
  HORENSTEIN(1, "Horenstein", 0, 0x0),

  BRIGHTNESS(2, "BRIGHTNESS", 0, 0x01),
  CONTRAST(2, "CONTRAST", 0, 0x02),
  SATURATION(2, "SATURATION", 0, 0x03),
  SHARPEN(2, "SHARPEN", 0, -1),
  VIGNETTE(2, "VIGNETTE", 0, 0x07),
  EXPOSURE(2, "EXPOSURE", 0, 0x04),
  HIGHLIGHTS(2, "HIGHLIGHTS", 0, 0x05),
  SHADOWS(2, "SHADOWS", 0, 0x06);

  FilterType(int index, String name, int conventionalFilterType, int filterParamType) {
  }
}
