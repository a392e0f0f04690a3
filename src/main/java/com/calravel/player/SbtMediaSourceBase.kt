/*
 * In-memory media source over a fixed list of items that reports readiness to a listener and
 * prepares items one at a time on demand. Source preparation completes at once: prepare moves IDLE
 * to DONE and notifies, and later calls in DONE only notify again. Per-item work goes to
 * SbtMediaSourcePreparation objects cached by index, which report back through onItemPrepared or
 * onItemPrepError. cancel flags the source, resets it to IDLE and cancels every cached
 * preparation.
 */
package com.calravel.player

import android.annotation.SuppressLint
import android.util.SparseArray

class SbtMediaSourceBase(items: List<SbtMediaItem>) : SbtMediaSource {
  final override val items = mutableListOf<SbtMediaItem>()
  override var preparationState = PreparationState.IDLE
    private set
  override var listener: SbtMediaSource.Listener? = null

  private val preparations = SparseArray<SbtMediaSourcePreparation>()
  private var cancelled = false

  init {
    this.items.addAll(items)
  }

  /**
   * Indexes step through the list with -1 meaning none, so with 3 items the next of 2 and the
   * previous of 0 both give -1.
   */
  override fun getFirstItemIndex() = if (size > 0) 0 else -1

  override fun getNextItemIndex(index: Int) = if (index in 0 until size - 1) index + 1 else -1

  override fun getPreviousItemIndex(index: Int) = if (index in 1 until size) index - 1 else -1

  override fun getSize() = items.size

  @Throws(IndexOutOfBoundsException::class)
  override fun getItem(index: Int): SbtMediaItem {
    if (index < 0 || index >= size) {
      throw IndexOutOfBoundsException()
    }

    return items[index]
  }

  @SuppressLint("SwitchIntDef")
  override fun prepare() {
    when (preparationState) {
      PreparationState.DONE -> notifyPrepared()
      // After cancel the state is IDLE again, so a new prepare clears the cancelled flag; other
      // states are ignored.
      PreparationState.IDLE -> {
        cancelled = false
        prepareSourceInternal()
      }
      else -> {}
    }
  }

  /**
   * Reuses the cached preparation for this index, so repeated calls run execute on the same
   * object.
   */
  override fun prepareItem(index: Int) {
    getPreparation(index).execute()
  }

  override fun cancel() {
    // The flag suppresses later onItemPrepared callbacks, while error callbacks are still
    // forwarded.
    cancelled = true
    preparationState = PreparationState.IDLE

    (0 until preparations.size()).forEach { i ->
      preparations.valueAt(i).cancel()
    }
  }

  override fun toString(): String {
    return "SbtMediaSourceBase{" +
        "items=" + items +
        ", preparationState=" + preparationState +
        ", listener=" + listener +
        '}'
  }

  private fun prepareSourceInternal() {
    preparationState = PreparationState.DONE
    notifyPrepared()
  }

  private fun notifyPrepared() {
    listener?.onSourcePrepared()
  }

  private fun getPreparation(index: Int): SbtMediaSourcePreparation {
    val preparation = preparations[index]
    if (preparation != null) {
      return preparation
    }

    val newPreparation = SbtMediaSourcePreparation(this, index)
    preparations.put(index, newPreparation)
    return newPreparation
  }

  fun onItemPrepared(index: Int, item: SbtMediaItem) {
    if (!cancelled) listener?.onItemPrepared(index, item)
  }

  fun onItemPrepError(index: Int, item: SbtMediaItem, throwable: Throwable) {
    // Dropping the failed preparation lets the next prepareItem for this index create a new one.
    preparations.remove(index)
    listener?.onItemError(index, item, throwable)
  }
}
