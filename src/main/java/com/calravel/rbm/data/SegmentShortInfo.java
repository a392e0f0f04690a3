/*
 * Immutable row model that holds what a list row needs. Segment.toShortInfo builds one and passes
 * itself as the segment, so a tapped row can reach the full item. Each field is set once in the
 * constructor; the categories set and the segment are stored as given, not copied.
 */
package com.calravel.rbm.data;

import java.util.Set;

/** What a list row shows of a segment (or of an ad, see VisualAd.AdShortInfo). */
public class SegmentShortInfo {

    /**
     * From Segment.toShortInfo this is the segment id, or 0 when the segment had none.
     */
    private final long id;
    private final String title;
    private final String imageUrl;
    /**
     * From Segment.toShortInfo this is true when the segment has an audio or a video URL.
     */
    private final boolean podcast;
    private final boolean hasTranscript;
    private final Set<String> categories;
    /**
     * Already formatted, such as "2:05" for 125 seconds, or null when the length is unknown.
     */
    private final String duration;
    private final boolean hasVideo;
    private final String url;
    private final String description;
    /**
     * The item the row came from; when built by toShortInfo, it is the segment itself.
     */
    private final Segment segment;

    public SegmentShortInfo(long id, String title, String imageUrl, boolean podcast, boolean hasTranscript,
                            Set<String> categories, String duration, boolean hasVideo, String url,
                            String description, Segment segment) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.podcast = podcast;
        this.hasTranscript = hasTranscript;
        this.categories = categories;
        this.duration = duration;
        this.hasVideo = hasVideo;
        this.url = url;
        this.description = description;
        this.segment = segment;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isPodcast() {
        return podcast;
    }

    public boolean hasTranscript() {
        return hasTranscript;
    }

    public Set<String> getCategories() {
        return categories;
    }

    public String getDuration() {
        return duration;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public Segment getSegment() {
        return segment;
    }
}
