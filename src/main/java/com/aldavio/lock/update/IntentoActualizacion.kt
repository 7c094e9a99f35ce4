/*
 * The last attempted version code and the millisecond time it was recorded.
 */
package com.aldavio.lock.update

data class IntentoActualizacion(
    val versionCode: Long,
    val at: Long,
)
