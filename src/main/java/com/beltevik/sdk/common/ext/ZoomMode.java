/*
 * Names three zoom modes, with no behaviour attached to them here.
 */
package com.beltevik.sdk.common.ext;

public enum ZoomMode {NONE, FULL, FULL_WITH_NONE_FOR_360}
