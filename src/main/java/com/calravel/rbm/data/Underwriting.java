/*
 * Simple XML fills this from an `underwriting` element and then calls the @Commit method, which
 * points each parsed visual ad back at this underwriting. setVisualAds repeats that linking, so
 * getUnderwriting on an ad works whether the list came from XML or from code. The has-methods
 * classify the ad: an audio preroll needs video-preroll off and a non-empty preroll-url, and a
 * video preroll needs video-preroll on and at least one visual ad.
 */
package com.calravel.rbm.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An ad of a station: an audio or video preroll with visual ads, or a banner. */
@Root(name = "underwriting", strict = false)
public class Underwriting implements Serializable {

    @Attribute(required = false)
    private int id;

    /** "preroll" or "banner". */
    @Attribute(required = false)
    private String type;

    @Attribute(required = false)
    private boolean skippable;

    /** Seconds a visual ad stays when there is no audio. */
    @Attribute(name = "display-duration", required = false)
    private int displayDuration;

    /** Seconds before the preroll is played again. */
    @Attribute(name = "replay-interval", required = false)
    private int replayInterval;

    /** The preroll is the video of a visual ad rather than the audio at preroll-url. */
    @Attribute(name = "video-preroll", required = false)
    private boolean videoPreroll;

    @Element(name = "preroll-url", required = false)
    private String prerollUrl;

    @ElementList(entry = "visual-ad", inline = true, required = false)
    private List<VisualAd> visualAds = new ArrayList<>();

    /**
     * Runs once the whole element, visual-ad list included, has been read.
     */
    @Commit
    private void linkVisualAds() {
        for (VisualAd ad : visualAds) ad.setUnderwriting(this);
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public int getDisplayDuration() {
        return displayDuration;
    }

    public void setDisplayDuration(int displayDuration) {
        this.displayDuration = displayDuration;
    }

    public int getReplayInterval() {
        return replayInterval;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public void setPrerollUrl(String prerollUrl) {
        this.prerollUrl = prerollUrl;
    }

    public List<VisualAd> getVisualAds() {
        return visualAds;
    }

    public void setVisualAds(List<VisualAd> visualAds) {
        this.visualAds = visualAds;
        // Relinks so each newly set ad reports this underwriting.
        linkVisualAds();
    }

    public boolean hasAudioPreroll() {
        // No preroll-url element, or an empty one, means no audio preroll even with video-preroll
        // off.
        return !videoPreroll && prerollUrl != null && !prerollUrl.isEmpty();
    }

    public boolean hasVideoPreroll() {
        // With video-preroll set but no visual-ad children, this is false, so such an underwriting
        // plays neither preroll.
        return videoPreroll && !visualAds.isEmpty();
    }

    public boolean hasFullVisualAd() {
        for (VisualAd ad : visualAds) {
            // Style is checked first because isFull throws NullPointerException on a null style,
            // as AdsTest shows.
            if (ad.getStyle() != null && ad.isFull()) return true;
        }
        return false;
    }

    public boolean hasAnyVisualAd() {
        return !visualAds.isEmpty();
    }
}
