package com.aldavio.lock.apps

/** Agregado de las apps que no van con nombre: totales, de sistema, ocultas y conteo por categoría */
data class OtrasApps(val total: Int, val sistema: Int, val ocultas: Int, val porCategoria: Map<String, Int>)
