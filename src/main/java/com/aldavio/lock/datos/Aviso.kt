package com.aldavio.lock.datos

/** Aviso con su [version] y su [texto]. */
data class Aviso(val version: String, val texto: String)
