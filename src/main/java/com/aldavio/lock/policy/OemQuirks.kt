/*
 * Rótulo del fabricante para los reportes de política.
 */
package com.aldavio.lock.policy

import android.os.Build

object OemQuirks {
    fun label(): String = Build.MANUFACTURER.trim().lowercase().ifEmpty { "desconocido" }
}
