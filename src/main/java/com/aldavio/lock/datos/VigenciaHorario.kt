/*
 * A schedule in force from desde (epoch ms), with the local date it was received; a null
 * horario closes the previous one.
 */
package com.aldavio.lock.datos

import com.aldavio.lock.jornada.HorarioAgente
import java.time.LocalDate

data class VigenciaHorario(val desde: Long, val horario: HorarioAgente?, val recibido: LocalDate?)
