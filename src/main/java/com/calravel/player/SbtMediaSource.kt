package com.calravel.player

/** A playlist of items, prepared as a whole and item by item. */
interface SbtMediaSource {
    val items: List<SbtMediaItem>
    val preparationState: PreparationState
    /**
     * The player sets itself here in prepare and clears it before cancelling a source it leaves.
     */
    var listener: Listener?

    /** -1 when the source is empty. */
    fun getFirstItemIndex(): Int

    /** -1 when there is no next item. */
    fun getNextItemIndex(index: Int): Int

    /** -1 when there is no previous item. */
    fun getPreviousItemIndex(index: Int): Int

    fun getSize(): Int

    fun getItem(index: Int): SbtMediaItem

    fun prepare()

    /**
     * The outcome arrives through Listener.onItemPrepared or onItemError, not as a return value.
     */
    fun prepareItem(index: Int)

    /**
     * The player clears listener before calling this, so late reports reach no one.
     */
    fun cancel()

    enum class ContentType { ITEM_LIVE, ITEM_ON_DEMAND, ITEM_VIDEO }

    interface Listener {
        fun onSourcePrepared()
        fun onItemPrepared(index: Int, item: SbtMediaItem)
        fun onItemError(index: Int, item: SbtMediaItem, throwable: Throwable)
    }
}

/** `size` as a property: an interface cannot declare both it and getSize(). */
val SbtMediaSource.size: Int get() = getSize()
