package com.aldavio.lock.datos

/**
 * Los cuatro consentimientos independientes.
 */
data class Consentimientos(
    val administracion: Boolean,
    val usoApps: Boolean,
    val ubicacion: Boolean,
    val alojamientoFuera: Boolean
)
