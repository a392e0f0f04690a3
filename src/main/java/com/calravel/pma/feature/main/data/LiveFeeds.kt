/*
 * Downloads an RSS document and streams it through an XmlPullParser, turning each item element
 * into a news-feed Segment. One Segment is open at a time: a start item tag opens it, its child
 * elements fill its fields, and the end item tag resolves its thumbnail and appends it. parseDate
 * turns pubDate text into the Date stored as airDate.
 */
package com.calravel.pma.feature.main.data

import android.util.Xml
import com.calravel.model.StationLayouts
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import org.xmlpull.v1.XmlPullParser
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Reads news feeds (RSS 2.0) into segments. */
object LiveFeeds {

    /**
     * Blocking. The feed's items in order, at most [limit] of them (0: all). Each item's image is
     * the thumbnail that [stationLayout], where the feed is shown, resolves for it.
     */
    @JvmStatic
    fun fetchNews(url: URL, stationLayout: StationLayout?, limit: Int, program: Program?, station: Station?): List<Segment> {
        val result = ArrayList<Segment>()
        // use closes the stream when parsing ends, breaks early or throws. Parser and I/O errors
        // are not caught here and reach the caller.
        url.openStream().use { input ->
            val parser = Xml.newPullParser()
            // With namespaces on, parser.name is the local name and parser.namespace the URI, so
            // media:thumbnail reports the name "thumbnail" with a non-empty namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            // A null encoding lets the parser detect it from the document itself.
            parser.setInput(input, null)
            var item: Segment? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // The end tag is checked before the start-tag filter below, whose continue would
                // otherwise skip END_TAG events. The item != null check ignores an end item tag
                // that has no open item.
                if (parser.eventType == XmlPullParser.END_TAG && parser.name == "item" && item != null) {
                    if (stationLayout != null) item.imageUrl = StationLayouts.resolveThumbnailUrl(stationLayout, item.imageUrl)
                    result.add(item)
                    item = null
                    // With limit 3, the third finished item is added and the loop stops. A limit
                    // of 0 or less never stops early.
                    if (limit > 0 && result.size >= limit) break
                }
                if (parser.eventType != XmlPullParser.START_TAG) continue
                if (parser.name == "item") {
                    item = Segment().apply { isNewsFeed = true; this.program = program }
                    continue
                }
                // Elements outside an item, such as the channel's own title, are skipped.
                val segment = item ?: continue
                // Plain RSS elements have no namespace; media:* are Media RSS.
                val plain = parser.namespace.isNullOrEmpty()
                // Relative urls resolve against the feed's own url, so "img/a.jpg" becomes a full
                // address next to the feed.
                val href = parser.getAttributeValue(null, "url")?.let { URL(url, it).toString() }
                val type = parser.getAttributeValue(null, "type").orEmpty()
                // The first matching branch wins. An image candidate is taken only while imageUrl
                // is still empty, so the first image found in an item is kept. thumbnail and
                // content match in any namespace.
                when {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the loop continues after the element.
                    plain && parser.name == "title" -> segment.title = parser.nextText().trim()
                    plain && parser.name == "link" -> segment.url = URL(url, parser.nextText().trim()).toString()
                    plain && parser.name == "description" -> segment.description = parser.nextText().trim()
                    plain && parser.name == "pubDate" -> segment.airDate = parseDate(parser.nextText().trim())
                    plain && parser.name == "category" -> segment.categories.add(parser.nextText().trim())
                    plain && parser.name == "enclosure" && type.startsWith("audio") -> segment.audioUrl = href
                    (plain && parser.name == "enclosure" && type.startsWith("image")
                        || parser.name == "thumbnail"
                        || parser.name == "content" && (parser.getAttributeValue(null, "medium") == "image" || type.startsWith("image")))
                        && segment.imageUrl.isNullOrEmpty() -> segment.imageUrl = href
                }
            }
        }
        return result
    }

    /** RFC 822 dates, e.g. "Tue, 07 May 2024 08:30:00 GMT" or "... +0200"; null when unreadable. */
    private fun parseDate(text: String) = try {
        // A new formatter is built on each call, so concurrent fetches share no formatter state.
        // Locale.US reads English day and month names whatever the device locale.
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(text)
    } catch (e: ParseException) {
        null
    }
}
