/*
 * An on-demand or news-feed item, partly read from XML by Simple XML (unknown content skipped) and
 * partly set in code: the owning program, the news-feed flag, display features and the player's
 * media item. equals and hashCode use only id and the three URLs, so copies from separate fetches
 * compare equal; PlayerControlHelper relies on this to match the enqueued segment against the
 * playing one. toShortInfo turns a segment into the list-row model.
 */
package com.calravel.rbm.data;

import com.calravel.player.SbtMediaItem;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/** An on-demand item of a program or an item of a news feed. */
@Root(name = "segment", strict = false)
public class Segment implements Serializable {

    /**
     * An Integer, so a missing id stays null; toShortInfo turns null into 0.
     */
    @Attribute(required = false)
    private Integer id;

    /**
     * Absent means 0.
     */
    @Attribute(required = false)
    private int position;

    /** "yyyy-MM-dd HH:mm:ss z" */
    @Attribute(name = "air-date", required = false)
    private Date airDate;

    /** Seconds. */
    @Attribute(name = "original-length", required = false)
    private int originalLength;

    @Attribute(name = "display-method", required = false)
    private DisplayMethod displayMethod;

    @Attribute(name = "display-style", required = false)
    private String displayStyle;

    @Element(required = false)
    private String title;

    @Element(required = false)
    private String url;

    @Element(name = "audio-url", required = false)
    private String audioUrl;

    @Element(name = "video-url", required = false)
    private String videoUrl;

    @Element(name = "image-url", required = false)
    private String imageUrl;

    @Element(required = false)
    private String description;

    @ElementList(entry = "category", inline = true, required = false)
    private List<String> categories = new ArrayList<>();

    @ElementList(entry = "author", inline = true, required = false)
    private List<String> authors = new ArrayList<>();

    /**
     * Has no XML annotation, so it is never read from the document and is filled only through the
     * setter.
     */
    private List<String> displayFeatures = new ArrayList<>();

    /**
     * Not in the XML; false until code marks the segment as a feed item.
     */
    private boolean newsFeed;

    /**
     * Not in the XML; MediaBackendImpl sets it on each fetched segment so the player knows the
     * owning program.
     */
    private Program program;

    /**
     * Transient, so Java serialization skips it and a deserialized segment has none until it is
     * set again.
     */
    private transient SbtMediaItem sbtMediaItem;

    public Integer getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public Date getAirDate() {
        return airDate;
    }

    public void setAirDate(Date airDate) {
        this.airDate = airDate;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(int originalLength) {
        this.originalLength = originalLength;
    }

    public DisplayMethod getDisplayMethod() {
        return displayMethod;
    }

    public void setDisplayMethod(DisplayMethod displayMethod) {
        this.displayMethod = displayMethod;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public List<String> getDisplayFeatures() {
        return displayFeatures;
    }

    public void setDisplayFeatures(List<String> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getCategories() {
        return categories;
    }

    /**
     * Appends to the list, keeping duplicates and order.
     */
    public void addAuthor(String author) {
        authors.add(author);
    }

    /**
     * Joins in insertion order: ["A", "B"] gives "A, B", and no authors gives "".
     */
    public String formatAuthors() {
        return String.join(", ", authors);
    }

    public boolean isNewsFeed() {
        return newsFeed;
    }

    public void setNewsFeed(boolean newsFeed) {
        this.newsFeed = newsFeed;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public SbtMediaItem getSbtMediaItem() {
        return sbtMediaItem;
    }

    public void setSbtMediaItem(SbtMediaItem sbtMediaItem) {
        this.sbtMediaItem = sbtMediaItem;
    }

    /**
     * A non-empty video URL also counts, so a video-only segment has audio by this test.
     */
    public boolean hasAudio() {
        return notEmpty(audioUrl) || notEmpty(videoUrl);
    }

    public SegmentShortInfo toShortInfo() {
        // Formats as minutes and two-digit seconds without an hour part: 125 gives "2:05" and 3725
        // gives "62:05". A length of 0 or below gives null.
        String duration = originalLength > 0
                ? String.format("%d:%02d", originalLength / 60, originalLength % 60) : null;
        // podcast is taken from hasAudio() and hasTranscript is always false. Categories go into a
        // LinkedHashSet, which keeps first-seen order and drops duplicates, so ["News", "Local",
        // "News"] becomes {News, Local}.
        return new SegmentShortInfo(id == null ? 0 : id, title, imageUrl, hasAudio(), false,
                new LinkedHashSet<>(categories), duration, notEmpty(videoUrl), url, description, this);
    }

    /**
     * Both null and "" count as empty.
     */
    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Segment)) return false;
        Segment s = (Segment) o;
        // Title, dates, program and the other fields are ignored, so two segments with the same id
        // and URLs are equal even when their titles differ.
        return Objects.equals(id, s.id) && Objects.equals(url, s.url)
                && Objects.equals(audioUrl, s.audioUrl) && Objects.equals(videoUrl, s.videoUrl);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal segments land in the same hash bucket.
        return Objects.hash(id, url, audioUrl, videoUrl);
    }
}
