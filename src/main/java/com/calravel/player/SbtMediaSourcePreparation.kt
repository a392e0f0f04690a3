package com.calravel.player

/**
 * Prepares one item of a source: resolves its play address through the item's
 * postUriCreationModifier. It runs synchronously, so cancel() has nothing in flight to stop.
 */
class SbtMediaSourcePreparation(private val base: SbtMediaSourceBase, private val index: Int) {
    fun execute() {
        val item = base.getItem(index)
        try {
            // Applied to originalUri each time, so preparing the same item again does not stack
            // modifications.
            item.uri = item.postUriCreationModifier(item.originalUri)
        } catch (e: Exception) {
            base.onItemPrepError(index, item, e)
            // Returns so that a failed item is not also reported as prepared.
            return
        }
        base.onItemPrepared(index, item)
    }

    fun cancel() {}
}
