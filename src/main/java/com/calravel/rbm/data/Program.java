/*
 * A station's program as Simple XML reads it. Because strict is false, unknown attributes and
 * elements are skipped. Only id is required; a missing optional attribute leaves its field null,
 * or false for directFeed. Segments are listed inline as segment children, and MediaBackendImpl
 * finds a program by its id across all stations.
 */
package com.calravel.rbm.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Root(name = "program", strict = false)
public class Program implements Serializable {

    /** How the program's segments are paged on its details screen. */
    public enum ProgramGroupingStyle {
        DAY, WEEK, MONTH, YEAR, SEPARATE
    }

    /**
     * Required, so a program element without an id fails to parse.
     */
    @Attribute
    private int id;

    @Attribute(required = false)
    private String title;

    @Attribute(name = "grouping-style", required = false)
    private ProgramGroupingStyle groupingStyle;

    /**
     * Absent in the XML means false.
     */
    @Attribute(name = "direct-feed", required = false)
    private boolean directFeed;

    @Attribute(name = "direct-feed-url", required = false)
    private String directFeedUrl;

    /** Daily air time, "HH:mm". */
    @Attribute(name = "start-time", required = false)
    private String startTime;

    @Attribute(name = "end-time", required = false)
    private String endTime;

    /**
     * Inline means the segment elements sit directly inside the program element with no wrapper
     * element. The list starts empty, so a program without segments keeps an empty list.
     */
    @ElementList(entry = "segment", inline = true, required = false)
    private List<Segment> segments = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ProgramGroupingStyle getGroupingStyle() {
        return groupingStyle;
    }

    /**
     * Setters let code override the parsed grouping style and feed address after reading.
     */
    public void setGroupingStyle(ProgramGroupingStyle groupingStyle) {
        this.groupingStyle = groupingStyle;
    }

    public boolean isDirectFeed() {
        return directFeed;
    }

    public String getDirectFeedUrl() {
        return directFeedUrl;
    }

    public void setDirectFeedUrl(String directFeedUrl) {
        this.directFeedUrl = directFeedUrl;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public List<Segment> getSegments() {
        return segments;
    }
}
