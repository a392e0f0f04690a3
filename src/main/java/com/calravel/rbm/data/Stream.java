/*
 * Holds one stream of a station; both attributes are optional, so url and the boxed bitrate come
 * back null when the element omits them.
 */
package com.calravel.rbm.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import java.io.Serializable;

@Root(name = "stream", strict = false)
public class Stream implements Serializable {

    @Attribute(required = false)
    private String url;

    @Attribute(required = false)
    private Integer bitrate;

    public String getUrl() {
        return url;
    }

    public Integer getBitrate() {
        return bitrate;
    }
}
