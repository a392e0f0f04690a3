/*
 * Helpers for StationLayout lists: picking one layout per sort order for the current screen,
 * naming layouts for analytics, and building thumbnail URLs. Thumbnail resolution combines the
 * layout's overlay, its news-river and fit-width flags, an image size derived from the display
 * style's relative size and aspect ratio, and a text-below percentage into a Resizer call.
 */
package com.calravel.model

import android.content.Context
import com.google.common.base.Objects
import com.calravel.App
import com.calravel.R
import com.calravel.pma.common.imageloader.Resizer
import com.calravel.rbm.data.DisplayStyle
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.StationLayoutDisplayStyle
import com.calravel.rbm.data.StationLayoutDisplayStyle.AspectRatio
import com.calravel.rbm.data.StationLayoutDisplayStyle.RelativeSize

object StationLayouts {

  /**
   * Layouts that share a sortOrder are alternatives for one slot, and GetBetterLayoutFunction
   * turns each group into one layout using screen size and orientation. The result has one entry
   * per distinct sortOrder, in first-seen order.
   */
  @JvmStatic
  fun selectForConfiguration(stationLayouts: List<StationLayout>, context: Context): List<StationLayout> {
    val screenSize = ScreenSize.getSystemValue(context)
    val orientation = context.resources.configuration.orientation
    return stationLayouts.groupBy { stationLayout -> stationLayout.sortOrder }.values
      .map(GetBetterLayoutFunction(screenSize, orientation))
  }

  /**
   * Without a header title, a layout of type X with sortOrder 3 is named X_3.
   */
  fun getNameForAnalytic(layout: StationLayout): String {
    return layout.headerTitle ?: "${layout.layoutType}_${layout.sortOrder}"
  }


  fun resolveThumbnailUrl(stationLayout: StationLayout, url: String?): String? {
    val overlay = stationLayout.searchThumbnailOverlay()
    val resolvedUrl = overlay.resolve(url)
    // When the resolved URL is already the overlay's value, that value is not passed again as the
    // default image.
    val resolvedDefaultImageUrl = if (Objects.equal(resolvedUrl, overlay.value)) "" else overlay.value
    // Falls back to 70 when no app context is available.
    val textBelowPercentage: Int = App.ctx()?.resources?.getInteger(R.integer.textBelowPercentage) ?: 70
    // News-river layouts and fit-width styles use the resolved URL unchanged, and only other
    // styles are resized to the style's width and height.
    return if (stationLayout.isNewsRiver) {
      resolvedUrl
    } else if (!stationLayout.displayStyle.isFitWidth)
      Resizer.getResizedImageUrl(
        stationLayout.displayStyle.imageWidth,
        stationLayout.displayStyle.imageHeight,
        textBelowPercentage,
        getImageJustify(stationLayout),
        resolvedUrl, resolvedDefaultImageUrl
      )
    else {
      resolvedUrl
    }
  }

  /**
   * Height by relative size is SMALL 140, MEDIUM 196 and LARGE 238, and any other size falls back
   * to the MEDIUM value.
   */
  internal val DisplayStyle.imageHeight: Int
    get() = when (displayStyle.size) {
      RelativeSize.SMALL -> 140
      RelativeSize.MEDIUM -> 196
      RelativeSize.LARGE -> 238
      else -> 196
    }

  /**
   * Width follows from the height through the aspect ratio, so a LARGE image's width is scaled
   * from 238.
   */
  internal val DisplayStyle.imageWidth: Int
    get() = displayStyle.aspectRatio.applyToHeightSafe(imageHeight)

  /**
   * A top text overlay justifies the image to the bottom and a bottom overlay justifies it to the
   * top; any other position gives NONE.
   */
  private fun getImageJustify(stationLayout: StationLayout): Resizer.ImageJustify {
    val isTop = "top" == stationLayout.textOverlayPosition
    val isBelow = "bottom" == stationLayout.textOverlayPosition
    return when (StationLayoutDisplayStyle.parse(stationLayout.displayStyle.value).aspectRatio) {
      AspectRatio.FIT_WIDTH, AspectRatio.BOX, AspectRatio.RECT, AspectRatio.RATIO_4x3, AspectRatio.RATIO_16x9, AspectRatio.UNKNOWN -> if (isTop) Resizer.ImageJustify.BOTTOM else if (isBelow) Resizer.ImageJustify.TOP else Resizer.ImageJustify.NONE
      else -> if (isTop) Resizer.ImageJustify.BOTTOM else if (isBelow) Resizer.ImageJustify.TOP else Resizer.ImageJustify.NONE
    }
  }
}
