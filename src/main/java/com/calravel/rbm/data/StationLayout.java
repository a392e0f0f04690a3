package com.calravel.rbm.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One block of a station's live screen. */
@Root(name = "station-layout", strict = false)
public class StationLayout implements Serializable {

    /** Layouts with the same sort order are alternatives for one slot (by screen size and orientation). */
    @Attribute(name = "sort-order", required = false)
    private int sortOrder;

    /** "Rss" (or "Grid"), "Playlist", "Html", "NewsRiver", "Favorite". */
    @Attribute(name = "layout-type", required = false)
    private String layoutType;

    @Attribute(name = "header-title", required = false)
    private String headerTitle;

    @Attribute(name = "feed-url", required = false)
    private String feedUrl;

    @Attribute(name = "display-style", required = false)
    private String displayStyle;

    /** "top" or "bottom". */
    @Attribute(name = "text-overlay-position", required = false)
    private String textOverlayPosition;

    /** "small", "normal", "large", "xlarge"; empty or "any" for all. */
    @Attribute(name = "screen-size", required = false)
    private String screenSize;

    /** "portrait" or "landscape"; empty or "any" for both. */
    @Attribute(required = false)
    private String orientation;

    /**
     * An absent attribute leaves false.
     */
    @Attribute(name = "show-more", required = false)
    private boolean showMore;

    /** HTML of Html layouts. */
    @Element(required = false)
    private String content;

    /**
     * Searched by name through searchThumbnailOverlay.
     */
    @ElementList(entry = "overlay", inline = true, required = false)
    private List<Overlay> elementOverlays = new ArrayList<>();

    public int getSortOrder() {
        return sortOrder;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public DisplayStyle getDisplayStyle() {
        // A new DisplayStyle is built from the raw string on every call. The setter stores the raw
        // string only.
        return new DisplayStyle(displayStyle);
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public String getTextOverlayPosition() {
        return textOverlayPosition;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public String getOrientation() {
        return orientation;
    }

    public boolean isShowMore() {
        return showMore;
    }

    public String getContent() {
        return content;
    }

    public List<Overlay> getElementOverlays() {
        return elementOverlays;
    }

    /** The overlay naming the default thumbnail, or an empty one. */
    public Overlay searchThumbnailOverlay() {
        // The first overlay named exactly "thumbnail" wins.
        for (Overlay overlay : elementOverlays) {
            if ("thumbnail".equals(overlay.getName())) return overlay;
        }
        // An empty Overlay instead of null, so callers can read it without a null check.
        return new Overlay();
    }

    public boolean isNewsRiver() {
        // The exact layout type is tested first, so a NewsRiver layout never builds a DisplayStyle
        // here. Any other layout counts when its display style's size is one for news rivers.
        return "NewsRiver".equals(layoutType) || getDisplayStyle().getDisplayStyle().size.isForNewsRiver();
    }
}
