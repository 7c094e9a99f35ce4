package com.aldavio.lock.apps

/**
 * Lo que el sistema dice de una app instalada, sin decisión de política.
 */
data class AppLeida(
    val paquete: String,
    /** Versión, nula si no hay. */
    val version: String?,
    val sistema: Boolean,
    val oculta: Boolean,
)
