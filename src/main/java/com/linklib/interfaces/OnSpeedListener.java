package com.linklib.interfaces;

/** Marker for speed listeners registered with LinkManager. */
public interface OnSpeedListener {
}
