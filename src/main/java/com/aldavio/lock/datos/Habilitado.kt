/*
 * Pairs an assignment id with a desde time and an optional hasta.
 */
package com.aldavio.lock.datos

data class Habilitado(val asignacionId: String, val desde: Long, val hasta: Long?)
