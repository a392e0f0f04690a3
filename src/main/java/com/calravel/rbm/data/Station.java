/*
 * Simple XML reads a `station` element into this object: its attributes fill the scalar fields,
 * and its stream, station-layout, program and underwriting children fill four lists. Those
 * children sit directly under the station, with no wrapper elements. With strict = false, elements
 * and attributes the class does not map are ignored instead of failing the read. The list getters
 * hand out the lists themselves, so callers that change them change the station. Equality and
 * hashing use only the id, so a station parsed twice counts as the same one in sets and maps.
 */
package com.calravel.rbm.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Root(name = "station", strict = false)
public class Station implements Serializable {

    /**
     * The only required attribute: a station element without id fails to parse, while a Station
     * made by its constructor has id 0.
     */
    @Attribute
    private int id;

    /**
     * Absent means false.
     */
    @Attribute(required = false)
    private boolean primary;

    @Attribute(required = false)
    private String name;

    @Attribute(name = "now-playing-url", required = false)
    private String nowPlayingUrl;

    @Attribute(name = "rewind-url", required = false)
    private String rewindUrl;

    @Attribute(name = "schedule-live-source", required = false)
    private String scheduleLiveSource;

    @Attribute(name = "logo-chromecast-url", required = false)
    private String logoChromecastUrl;

    @Attribute(name = "full-large-logo-url", required = false)
    private String fullLargeLogoUrl;

    @Attribute(name = "pbs-url", required = false)
    private String pbsUrl;

    // colours as "#RRGGBB"
    @Attribute(name = "header-bg-color", required = false)
    private String headerBgColor;

    @Attribute(name = "header-text-color", required = false)
    private String headerTextColor;

    @Attribute(name = "schedule-bg-color", required = false)
    private String scheduleBgColor;

    @Attribute(name = "schedule-scale-color", required = false)
    private String scheduleScaleColor;

    @Attribute(name = "schedule-text-color", required = false)
    private String scheduleTextColor;

    @Attribute(name = "schedule-marker-color", required = false)
    private String scheduleMarkerColor;

    /**
     * A Station made by its constructor starts with an empty list here, not null, and so do the
     * three lists below.
     */
    @ElementList(entry = "stream", inline = true, required = false)
    private List<Stream> streams = new ArrayList<>();

    @ElementList(entry = "station-layout", inline = true, required = false)
    private List<StationLayout> stationLayouts = new ArrayList<>();

    @ElementList(entry = "program", inline = true, required = false)
    private List<Program> programs = new ArrayList<>();

    @ElementList(entry = "underwriting", inline = true, required = false)
    private List<Underwriting> underwritings = new ArrayList<>();

    public int getId() {
        return id;
    }

    public boolean isPrimary() {
        return primary;
    }

    public String getName() {
        return name;
    }

    public String getNowPlayingUrl() {
        return nowPlayingUrl;
    }

    public String getRewindUrl() {
        return rewindUrl;
    }

    public String getScheduleLiveSource() {
        return scheduleLiveSource;
    }

    public String getLogoChromecastUrl() {
        return logoChromecastUrl;
    }

    public String getFullLargeLogoUrl() {
        return fullLargeLogoUrl;
    }

    public String getPbsUrl() {
        return pbsUrl;
    }

    public String getHeaderBgColor() {
        return headerBgColor;
    }

    public String getHeaderTextColor() {
        return headerTextColor;
    }

    public String getScheduleBgColor() {
        return scheduleBgColor;
    }

    public String getScheduleScaleColor() {
        return scheduleScaleColor;
    }

    public String getScheduleTextColor() {
        return scheduleTextColor;
    }

    public String getScheduleMarkerColor() {
        return scheduleMarkerColor;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    /** The first stream, the one listed first in the configuration. */
    public Stream getDefaultStream() {
        // Gives null rather than throwing when there are no streams, so callers must check the
        // result.
        return streams.isEmpty() ? null : streams.get(0);
    }

    public List<StationLayout> getStationLayouts() {
        return stationLayouts;
    }

    public List<Program> getPrograms() {
        return programs;
    }

    public List<Underwriting> getUnderwritings() {
        return underwritings;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also turns a null argument into false; only ids are compared, matching
        // hashCode below.
        return o instanceof Station && ((Station) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, so equal stations hash alike.
        return id;
    }
}
