package com.calravel.rbm.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.io.Serializable;

/** An element overlay of a station layout: a flag such as "HideNewsRiverDescription", or a named value such as the default thumbnail. */
@Root(name = "overlay", strict = false)
public class Overlay implements Serializable {

    /**
     * Both fields are optional. A flag overlay may carry only a name, leaving value null.
     */
    @Attribute(required = false)
    private String name;

    @Text(required = false)
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The url when it is not empty, else this overlay's value (a default image). */
    public String resolve(String url) {
        // A null or empty url falls back to value, which may itself be null.
        return url != null && !url.isEmpty() ? url : value;
    }
}
