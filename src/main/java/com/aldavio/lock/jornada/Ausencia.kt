/*
 * Holds one leave or holiday date range, tagged by type. cubre counts both end dates as inside the
 * range.
 */
package com.aldavio.lock.jornada

import java.time.LocalDate

/**
 * Ausencia o feriado: rango de días [desde, hasta] (feriados, vacaciones,
 * incapacidades, "no debe registrarse").
 */
data class Ausencia(
    val desde: LocalDate,
    val hasta: LocalDate,
    val tipo: String,
) {
    fun cubre(fecha: LocalDate): Boolean = !fecha.isBefore(desde) && !fecha.isAfter(hasta)
}
