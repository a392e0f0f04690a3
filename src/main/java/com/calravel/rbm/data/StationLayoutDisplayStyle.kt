/*
 * Parses a raw layout style string into a relative size and an aspect ratio, and provides ratio
 * arithmetic for sizing. The companion parse runs a case-insensitive regex, then passes the first
 * group to RelativeSize.parse and the second to AspectRatio.parse; a failure at either step yields
 * UNKNOWN for that part. AspectRatio converts between width and height and picks, from a
 * collection, the items whose projected ratio is nearest its own.
 */
package com.calravel.rbm.data

import com.google.common.base.Function
import com.google.common.collect.Ordering
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs

@Deprecated("TODO: Merge into {@link StationLayoutDisplayStyle2} ")
class StationLayoutDisplayStyle(@JvmField val size: RelativeSize, @JvmField val aspectRatio: AspectRatio) {

    /**
     * The width and height parts; FIT_WIDTH and UNKNOWN both store 0,0, so only ratio() tells them
     * apart.
     */
    enum class AspectRatio(private val mW: Int, private val mH: Int) {
        /**
         * UNKNOWN reports negative infinity so that closestTo returns the whole input unchanged,
         * whereas FIT_WIDTH's zero width yields positive infinity.
         */
        UNKNOWN(0, 0) {
            override fun ratio(): Float {
                return Float.NEGATIVE_INFINITY
            }
        },
        RATIO_2x3(2, 3),
        BOX(1, 1),
        RATIO_4x3(4, 3),
        RATIO_3x2(3, 2),
        RATIO_16x9(16, 9),
        RECT(2, 1),
        FIT_WIDTH(0, 0),
        ;

        open fun ratio(): Float {
            return ratio(mW, mH)
        }

        fun widthByHeight(height: Int): Int {
            // Rounds up, so height 100 at 16x9 gives 177.78 and then 178.
            return Math.ceil(height.toDouble() * mW / mH).toInt()
        }

        fun widthByHeight(height: Float): Float {
            return (height * mW / mH)
        }

        fun applyToHeightSafe(height: Float): Float {
            // A zero height part means no ratio applies, so 0 is returned instead of dividing by
            // zero.
            return if (mH == 0) 0f else widthByHeight(height)
        }

        fun applyToHeightSafe(height: Int): Int {
            return if (mH == 0) 0 else widthByHeight(height)
        }

        fun heightFromWidthSafe(width: Float): Float {
            return if (mW == 0) 0f else (width * mH / mW)
        }

        /**
         * Returns every element tied for the smallest distance between its projected value and
         * this ratio; ties are found by exact float equality.
         */
        fun <T> closestTo(xs: Collection<T>, proj: Function<in T, Float>): Collection<T> {
            val ratio = ratio()

            return if (xs.isEmpty()) {
                emptyList<T>()
            } else if (ratio == Float.POSITIVE_INFINITY) {
                // unbounded ratio: take the element with the largest projected value
                listOf(Collections.max(xs) { a, b -> proj.apply(a).compareTo(proj.apply(b)) })
            } else if (ratio == Float.NEGATIVE_INFINITY){
                Collections.unmodifiableCollection(xs)
            } else {
                // For example, at 4x3 (1.333), projections 1.5, 1.333 and 1.333 sort by distances
                // 0, 0 and 0.167, and the loop keeps the two exact matches.
                val sorted: List<T> = Ordering.natural<Float>()
                    .onResultOf(object : Function<T, Float> {
                        override fun apply(input: T): Float {
                            return abs(ratio - proj.apply(input))
                        }
                    })
                    .immutableSortedCopy(xs)
                val first: T = sorted[0]
                val bestDistance: Float = abs(ratio - proj.apply(first))

                val output: MutableList<T> = ArrayList(xs.size)

                // keep every element that is as close as the best one
                for (x in sorted) {
                    // The list is sorted by distance, so the first larger distance ends the run of
                    // ties.
                    if (bestDistance != abs(ratio - proj.apply(x))) {
                        break
                    }
                    output.add(x)
                }
                output
            }
        }

        companion object {
            fun parse(rawAspectRatio: String?): AspectRatio {
                if (rawAspectRatio != null) {
                    // Matching is exact and case-sensitive; any other text, including unlisted NxM
                    // ratios, falls through to UNKNOWN.
                    when (rawAspectRatio) {
                        "Box" -> return BOX
                        "2x3" -> return RATIO_2x3
                        "4x3" -> return RATIO_4x3
                        "3x2" -> return RATIO_3x2
                        "16x9" -> return RATIO_16x9
                        "Rect" -> return RECT
                        "FitWidth" -> return FIT_WIDTH
                    }
                }
                return UNKNOWN
            }

            fun ratio(width: Int, height: Int): Float {
                // A zero width is treated as unbounded, which is how FIT_WIDTH gets positive
                // infinity.
                return if (width == 0) Float.POSITIVE_INFINITY
                else width.toFloat() / height
            }
        }
    }

    enum class RelativeSize {
        UNKNOWN,
        SMALL,
        MEDIUM,
        LARGE,
        RIVER_DEFAULT,
        RIVER_LEFT,
        RIVER_RIGHT,
        ;

        fun isForNewsRiver(): Boolean {
            return this == RIVER_DEFAULT || this == RIVER_RIGHT || this == RIVER_LEFT
        }

        companion object {
            fun parse(value: String?): RelativeSize {
                // The input is lowercased first, so "RiverLeft" maps to RIVER_LEFT.
                return if (null == value) UNKNOWN
                else when (value.lowercase(Locale.getDefault())) {
                    "small" -> SMALL
                    "med" -> MEDIUM
                    "large" -> LARGE
                    "river" -> RIVER_DEFAULT
                    "riverleft" -> RIVER_LEFT
                    "riverright" -> RIVER_RIGHT
                    else -> UNKNOWN
                }
            }
        }
    }

    companion object {
        /**
         * Group 1 is the size and group 2 the optional ratio; trailing text is ignored. For
         * "RiverRight" the greedy optional suffix takes "Right" rather than stopping at "River".
         */
        val PATTERN: Pattern =
            Pattern.compile("(small|med|large|River(?:Right|Left)?)(Box|Rect|FitWidth|\\d+x\\d+)?.*", Pattern.CASE_INSENSITIVE)

        @JvmStatic
        fun parse(rawValue: String?): StationLayoutDisplayStyle {
            if (rawValue.isNullOrEmpty()) return StationLayoutDisplayStyle(
                RelativeSize.UNKNOWN,
                AspectRatio.UNKNOWN
            )
            val matcher = PATTERN.matcher(rawValue)
            // find() searches anywhere in the string, so "MedBox" gives MEDIUM and BOX; no match
            // gives UNKNOWN for both parts.
            return if (matcher.find()) {

                val size: RelativeSize = RelativeSize.parse(matcher.group(1))
                val ratio: AspectRatio = AspectRatio.parse(matcher.group(2))
                StationLayoutDisplayStyle(size, ratio)
            } else {
                StationLayoutDisplayStyle(RelativeSize.UNKNOWN, AspectRatio.UNKNOWN)
            }
        }
    }
}
