package com.calravel.rbm.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** Root of the station configuration (stations.xml). */
@Root(name = "configuration", strict = false)
public class StationsConfiguration {

    /** Station name at Triton; none when the stations don't stream through Triton. */
    @Attribute(name = "triton-station", required = false)
    private String tritonStation;

    /** Push topics offered to the user. */
    @ElementList(entry = "topic", required = false)
    private List<String> topics = new ArrayList<>();

    /**
     * Inline: station elements sit directly under configuration. Topics are not inline, so they
     * are wrapped in their own container element.
     */
    @ElementList(entry = "station", inline = true, required = false)
    private List<Station> stations = new ArrayList<>();

    public String getTritonStation() {
        return tritonStation;
    }

    public List<String> getTopics() {
        return topics;
    }

    public List<Station> getStations() {
        return stations;
    }
}
