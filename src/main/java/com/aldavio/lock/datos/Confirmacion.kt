package com.aldavio.lock.datos

/** Confirmacion de un aviso: asignacion, version confirmada, momento en epoch ms y marca de entrega. */
data class Confirmacion(
    val asignacionId: String,
    val version: String,
    val at: Long,
    val entregada: Boolean,
)
