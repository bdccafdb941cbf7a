package com.velbelor.utility;

/**
 * Type of NearLocation's unused current-position overlay field; the map markers are drawn on the
 * GoogleMap instead, so it holds nothing.
 */
public class HelloItemizedOverlay {
}
