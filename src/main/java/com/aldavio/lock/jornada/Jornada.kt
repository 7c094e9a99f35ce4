/*
 * Turns the agent's weekly windows into concrete epoch-millisecond Tramo intervals for a date, in
 * the agent's zone. A date's list combines that weekday's windows with the after-midnight tail of
 * the previous weekday's overnight windows, merged by Tramos.unir. enJornada finds the instant's
 * local date and tests it against that list. dia returns the whole local day as one interval.
 */
package com.aldavio.lock.jornada

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Resolución de "¿es hoy un día laboral del agente?" y "¿en qué tramos?".
 * Función pura sobre la copia local del HorarioAgente: corre sin red.
 *
 * Los tramos que cruzan medianoche se parten: el tramo del día D termina a las
 * 00:00 de D+1 y su cola se cuenta en D+1; los tramos de un mismo día se unen.
 */
object Jornada {

    /** Si el instante cae dentro de algún tramo laboral de su día. */
    fun enJornada(h: HorarioAgente, instante: Instant): Boolean {
        // The date comes from the agent's zone, not the device's. An instant at 01:00 local checks
        // that day's list, which includes the tail of the previous night's window.
        val fecha = instante.atZone(h.zonaHoraria).toLocalDate()
        val t = instante.toEpochMilli()
        return tramosDelDia(h, fecha).any { it.contains(t) }
    }

    /** Día libre por ausencia/feriado. */
    fun enAusencia(h: HorarioAgente, fecha: LocalDate): Boolean = h.ausencias.any { it.cubre(fecha) }

    /** Tramos efectivos de un día concreto, ya materializados y unidos; vacío en ausencia. */
    fun tramosDelDia(h: HorarioAgente, fecha: LocalDate): List<Tramo> {
        // An absence on this date removes both today's windows and the tail of yesterday's
        // overnight window. Yesterday's own part still ends at 00:00 on this date.
        if (enAusencia(h, fecha)) return emptyList()
        val dow = fecha.dayOfWeek.value
        val dowAyer = fecha.minusDays(1).dayOfWeek.value
        val manana = fecha.plusDays(1)
        val bruto = mutableListOf<Tramo>()
        for (v in h.semana) {
            if (v.dia == dow) {
                bruto.add(
                    Tramo(
                        desde = instante(h, fecha, v.desdeMin),
                        hasta = if (v.cruzaMedianoche) {
                            instante(h, manana, 0)
                        } else instante(h, fecha, v.hastaMin),
                    ),
                )
            }
            // Cola del tramo nocturno de AYER al cruzar medianoche hacia hoy.
            if (v.dia == dowAyer && v.cruzaMedianoche && v.hastaMin > 0) {
                bruto.add(Tramo(instante(h, fecha, 0), instante(h, fecha, v.hastaMin)))
            }
        }
        return Tramos.unir(bruto)
    }

    /** El día completo de esa fecha, de 00:00 a 00:00 del día siguiente. */
    fun dia(h: HorarioAgente, fecha: LocalDate): Tramo =
        Tramo(instante(h, fecha, 0), instante(h, fecha.plusDays(1), 0))

    /**
     * ZonedDateTime.of moves a time inside a daylight-saving gap forward, and uses the earlier
     * offset in an overlap.
     */
    private fun instante(h: HorarioAgente, fecha: LocalDate, minutos: Int): Long =
        ZonedDateTime.of(fecha, LocalTime.of(minutos / 60, minutos % 60), h.zonaHoraria)
            .toInstant().toEpochMilli()
}
