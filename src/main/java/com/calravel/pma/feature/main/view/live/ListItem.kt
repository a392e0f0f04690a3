package com.calravel.pma.feature.main.view.live

/**
 * One adapter row. [viewType] is packed: the type (a ViewType ordinal) in the low 8 bits, the id
 * above it, so rows of one type with different ids get separate view pools.
 */
class ListItem<T>(val value: T, val viewType: Int) {
    var extra: Any? = null

    /**
     * The type must be 0..255 or it spills into the id bits. Example: type 2, id 5 gives (5 shl 8)
     * or 2 = 1282.
     */
    constructor(value: T, type: Int, id: Int) : this(value, (id shl 8) or type)

    companion object {
        fun unpackType(packed: Int): Int = packed and 0xFF
    }
}
