package com.aldavio.lock.datos

/** Una asignacion: su identificador y desde cuando rige. */
data class Asignacion(val id: String, val desde: Long)
