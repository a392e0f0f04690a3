/*
 * Holds one visual ad. The Simple XML framework fills six optional fields, and setters fill the
 * rest. The style string is parsed on demand into a cached Type and Size pair. The ad can also be
 * turned into a segment summary or into extras built from itself, with the extras cached on the
 * instance.
 */
package com.calravel.rbm.data;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.calravel.rbm.data.extra.ExtrasService.VisualAdsExtra;

import java.io.Serializable;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets XML with elements not mapped in this class still deserialize.
 */
@Root(strict = false)
public class VisualAd implements Serializable{

    public static final String STYLE_FULL_SMALL = "FullSmall";
    public static final String STYLE_FULL_MEDIUM = "FullMedium";
    public static final String STYLE_FULL_LARGE = "FullLarge";
    public static final String STYLE_FULL_XLARGE = "FullXLarge";

    public static final String STYLE_BANNER_SMALL = "BannerSmall";
    public static final String STYLE_BANNER_MEDIUM = "BannerMedium";
    public static final String STYLE_BANNER_LARGE = "BannerLarge";
    public static final String STYLE_BANNER_XLARGE = "BannerXLarge";
    /**
     * Parsed by style(): "FullSmall" gives FULL/SMALL, while "RSSThumbnail" has no full or banner
     * prefix and gives UNKNOWN/UNKNOWN.
     */
    public static final String STYLE_RSS_THUMBNAIL = "RSSThumbnail";

    private static final long serialVersionUID = 563019479088462724L;

    private Underwriting underwriting;

    private int id;

    @Element(name = "click-url", required = false)
    private String clickUrl;

    @Element(name = "orientation", required = false)
    private String orientation;

    @Element(name = "style", required = false)
    private String style;

    @Element(name = "visual-url", required = false)
    private String visualUrl;

    /**
     * width and height stay 0 when the XML omits them.
     */
    @Element(name = "width", required = false)
    private int width;

    @Element(name = "height", required = false)
    private int height;

    /**
     * Cache for style(). Being transient, it is null after Java deserialization and is reparsed
     * from style on the next call.
     */
    private transient Style mStyle;

    private VisualAdsExtra extras;

    private String rawHtml;

    public Integer getId() {
        return id;
    }

    public Underwriting getUnderwriting() {
        return underwriting;
    }

    public void setUnderwriting(Underwriting underwriting) {
        this.underwriting = underwriting;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getVisualUrl() {
        return visualUrl;
    }

    public void setVisualUrl(String visualUrl) {
        this.visualUrl = visualUrl;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The first call parses and later calls reuse the result; style must be non-null, since parse
     * calls toUpperCase on it.
     */
    public Style style(){
        if (mStyle == null){
            mStyle = Style.parse(style);
        }

        return mStyle;
    }

    /**
     * This is a case-sensitive prefix test on the raw string, unlike style(), which ignores case;
     * a null style throws here.
     */
    public boolean isBanner(){
        return style.startsWith("Banner");
    }

    public boolean isFull(){
        return style.startsWith("Full");
    }

    @Override
    public String toString() {
        // Prints the underwriting, id and XML-bound fields; extras, rawHtml and the cached style
        // are left out.
        return "VisualAd{" +
                "underwriting=" + underwriting +
                ", id=" + id +
                ", clickUrl='" + clickUrl + '\'' +
                ", orientation='" + orientation + '\'' +
                ", style='" + style + '\'' +
                ", visualUrl='" + visualUrl + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    public enum Type {
        FULL,
        BANNER,
        UNKNOWN
    }

    public enum Size {
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE,
        UNKNOWN;

        /**
         * Any exception, from an unknown name or a null string, becomes UNKNOWN: "xlarge" gives
         * XLARGE, while "huge" gives UNKNOWN.
         */
        public static Size parse(String string){
            return Exceptional.of(()->valueOf(string.toUpperCase())).getOrElse(UNKNOWN);
        }
    }

    public static class Style {
        public final Type type;
        public final Size size;

        public Style(Type type, Size size) {
            this.type = type;
            this.size = size;
        }

        public static Style parse(String string){
            String upperCase = string.toUpperCase();
            // find() searches anywhere in the text. For "FullXLarge", the upper-cased "FULLXLARGE"
            // yields group 1 "FULL" and group 2 "XLARGE", because "large" cannot match at the X.
            // For "BannerFoo", the .* branch captures "FOO".
            Matcher matcher = Pattern.compile("(full|banner)(small|medium|large|xlarge|.*)", Pattern.CASE_INSENSITIVE).matcher(upperCase);

            if (matcher.find()) {
                String strType = matcher.group(1);
                String strSize = matcher.group(2);

                // Group 1 can only be FULL or BANNER, and both groups are upper case, so they
                // compare directly with enum names; a size such as "FOO" falls to UNKNOWN.
                Type type = Stream.of(Type.values()).filter(t -> strType.equals(t.name())).findFirst().orElse(Type.UNKNOWN);
                Size size = Stream.of(Size.values()).filter(s -> strSize.equals(s.name())).findFirst().orElse(Size.UNKNOWN);
                return new Style(type, size);
            } else {
                // Without a full or banner prefix, for example the RSS thumbnail style, both parts
                // are UNKNOWN.
                return new Style(Type.UNKNOWN, Size.UNKNOWN);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Two styles are equal exactly when both type and size match.
            if (o == null || getClass() != o.getClass()) return false;
            Style style = (Style) o;
            return type == style.type &&
                    size == style.size;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, size);
        }
    }

    public static class AdShortInfo extends SegmentShortInfo{
        private final VisualAdsExtra extra;

        public AdShortInfo( long id, String title, String imageUrl, boolean podcast, boolean hasTranscript, String duration, boolean hasVideo, String url, VisualAdsExtra extra) {
            // A visual ad has no tags, and the two trailing fields are passed as null.
            super(id, title, imageUrl, podcast, hasTranscript, Collections.emptySet(), duration, hasVideo, url, null, null);

            this.extra = extra;
        }

        public VisualAdsExtra getExtra() {
            return extra;
        }
    }

    public SegmentShortInfo toSegmentShortInfo() {
        // Builds an ad summary with id 0, an empty title, visualUrl as the image and clickUrl as
        // the URL. extras is passed as stored, so it is null unless extras() or a deserialized
        // value set it.
        return new AdShortInfo(0, "", visualUrl, false, false, null, false, clickUrl, extras);
    }

    public VisualAdsExtra extras() {
        // The first call builds the extras from this ad and stores them, so later calls return the
        // same instance.
        return extras != null ? extras : (extras = new VisualAdsExtra(this)) ;
    }

    public String getRawHtml() {
        return rawHtml;
    }

    public void setRawHtml(String rawHtml) {
        this.rawHtml = rawHtml;
    }
}
