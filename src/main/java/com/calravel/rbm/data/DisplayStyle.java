/*
 * Holds a style string as parsed and parses it into StationLayoutDisplayStyle on each request.
 */
package com.calravel.rbm.data;

import java.io.Serializable;

/** A station layout's display style, e.g. "medBox" or "RiverLeft". */
public class DisplayStyle implements Serializable {

    private final String value;

    public DisplayStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public StationLayoutDisplayStyle getDisplayStyle() {
        return StationLayoutDisplayStyle.parse(value);
    }

    /**
     * Parses again on each call and is true only when the parsed aspect ratio is FIT_WIDTH.
     */
    public boolean isFitWidth() {
        return getDisplayStyle().aspectRatio == StationLayoutDisplayStyle.AspectRatio.FIT_WIDTH;
    }
}
