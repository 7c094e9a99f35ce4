/*
 * Stateless text helpers for the lock screen. fechaCorta and momento share one list of Spanish
 * three-letter month abbreviations, marcable reduces a phone number to dialable characters, and
 * recortar trims text to a cap without splitting a surrogate pair, which PantallaLocal.parsear
 * relies on. The month list and the date regex are the only shared values, and neither changes
 * after initialization.
 */
package com.aldavio.lock.marca

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Formato de los textos de la pantalla de bloqueo: fechas cortas, momentos, números
 * marcables y recortes con tope. Puro Kotlin, sin Android.
 */
object TextoPantalla {
    private val MESES = listOf(
        "ene", "feb", "mar", "abr", "may", "jun",
        "jul", "ago", "sep", "oct", "nov", "dic"
    )
    private val FECHA = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$")

    /** Convierte "AAAA-MM-DD" en "D mes AAAA"; cualquier otro texto se devuelve recortado tal cual. */
    fun fechaCorta(texto: String?): String? {
        val s = texto?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Text not shaped exactly like four, two and two digits, such as "15/03/2024", comes back
        // trimmed but otherwise unchanged.
        val (anio, mes, dia) = FECHA.matchEntire(s)?.destructured ?: return s
        val indice = mes.toInt() - 1
        // "2024-03-05" becomes "5 mar 2024" because toInt drops the leading zero; "2024-13-05"
        // fails the month check and comes back unchanged, and the day is only checked against 1 to
        // 31.
        if (indice in 0 until 12 && dia.toInt() in 1 until 32) {
            return "${dia.toInt()} ${MESES[indice]} $anio"
        }
        return s
    }

    /** "D mes AAAA, HH:MM" del instante en la zona dada (o la del sistema si es null). */
    fun momento(instante: Instant, zona: ZoneId?): String {
        val hora = instante.atZone(zona ?: ZoneId.systemDefault())
        // Locale.ROOT keeps ASCII digits whatever the device locale is.
        val hhmm = String.format(Locale.ROOT, "%02d:%02d", hora.hour, hora.minute)
        return "${hora.dayOfMonth} ${MESES[hora.monthValue - 1]} ${hora.year}, $hhmm"
    }

    /** Deja solo los dígitos del número, conservando un "+" inicial si lo había. */
    fun marcable(numero: String): String {
        // "+52 (55) 1234" gives "+52551234", while a plus sign that is not first, as in "55+12",
        // is dropped to give "5512".
        val limpio = numero.filter { it.isDigit() || it == '+' }
        return if (limpio.startsWith("+")) {
            "+" + limpio.drop(1).filter { it.isDigit() }
        } else {
            limpio.filter { it.isDigit() }
        }
    }

    /** Recorta a un tope en unidades UTF-16 sin partir un par surrogate (un emoji
     *  arranca con un high surrogate: cortarlo deja un surrogate huérfano que no codifica
     *  en UTF-8). */
    fun recortar(texto: String?, max: Int): String? {
        val trim = texto?.trim() ?: return null
        if (trim.isEmpty()) return null
        if (trim.length <= max) return trim
        // Si la última unidad que quedaría es un high surrogate, su low quedó del otro lado: se descarta.
        val finExclusivo = if (Character.isHighSurrogate(trim[max - 1])) max - 1 else max
        return trim.substring(0, finExclusivo).trimEnd()
    }
}
