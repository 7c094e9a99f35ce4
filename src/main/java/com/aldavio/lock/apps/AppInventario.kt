package com.aldavio.lock.apps

/**
 * Una app instalada en el inventario.
 */
data class AppInventario(
    val paquete: String,
    val nombre: String?,
    val version: String?,
    val sistema: Boolean,
    val oculta: Boolean,
)
