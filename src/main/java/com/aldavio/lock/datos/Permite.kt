package com.aldavio.lock.datos

/** Lo que el plan actual deja operar. */
data class Permite(val uso: Boolean, val ubicacion: Boolean)
