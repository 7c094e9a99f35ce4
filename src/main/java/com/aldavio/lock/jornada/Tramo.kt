/*
 * A half-open millisecond interval. ms clamps a reversed span to zero, and vacio is true when the
 * interval is empty or reversed.
 */
package com.aldavio.lock.jornada

/** Un tramo [desde, hasta) en instantes absolutos. */
data class Tramo(val desde: Long, val hasta: Long) {
    val ms: Long get() = (hasta - desde).coerceAtLeast(0)
    fun contains(instante: Long): Boolean = instante in desde until hasta
    val vacio: Boolean get() = hasta <= desde
}
