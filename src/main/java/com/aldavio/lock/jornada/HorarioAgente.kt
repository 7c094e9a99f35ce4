/*
 * Converts the agent's schedule to JSON and back. aJson writes times as "HH:mm" and dates in ISO
 * form. desdeJson returns null when huella, zonaHoraria or validoHasta is missing or invalid. It
 * silently skips week windows or absences that are malformed. minutos and hhmm convert between
 * "HH:mm" text and minutes after midnight.
 */
package com.aldavio.lock.jornada

import java.time.DateTimeException
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Copia LOCAL del horario del agente: semana laboral, ausencias y zona horaria.
 * Se serializa a JSON y se reconstruye desde él, sin necesidad de red.
 */
data class HorarioAgente(
    val huella: String,
    val zonaHoraria: ZoneId,
    val semana: List<VentanaDia>,
    val ausencias: List<Ausencia>,
    /** Fecha hasta la que vale la copia. */
    val validoHasta: LocalDate,
) {
    fun aJson(): JSONObject {
        val sem = JSONArray()
        semana.forEach {
            // Times are written through hhmm, so desdeJson can read them back with minutos.
            sem.put(JSONObject().put("dia", it.dia)
                .put("desde", hhmm(it.desdeMin)).put("hasta", hhmm(it.hastaMin)))
        }
        val aus = JSONArray()
        ausencias.forEach {
            aus.put(JSONObject().put("desde", it.desde.toString()).put("hasta", it.hasta.toString())
                .put("tipo", it.tipo))
        }
        return JSONObject().put("huella", huella).put("zonaHoraria", zonaHoraria.id)
            .put("semana", sem).put("ausencias", aus)
            .put("validoHasta", validoHasta.toString())
    }

    companion object {
        /**
         * Accepts only two-digit hours 00 to 23 and minutes 00 to 59. "24:00" and "9:30" are both
         * rejected.
         */
        private val HORA = Regex("^([01]\\d|2[0-3]):([0-5]\\d)$")
        /**
         * On load, an absence whose tipo is outside this set is skipped. aJson writes tipo
         * unchanged.
         */
        private val TIPOS = setOf("FERIADO", "VACACIONES", "INCAPACIDAD", "SIN_REGISTRO")

        /** Reconstruye la copia guardada; null si está corrupta o incompleta. */
        fun desdeJson(o: JSONObject): HorarioAgente? {
            val huella = o.texto("huella") ?: return null
            val zona = o.texto("zonaHoraria")?.let {
                try {
                    ZoneId.of(it)
                } catch (e: DateTimeException) {
                    null
                }
            } ?: return null
            // Uses ISO yyyy-MM-dd parsing; an unparseable date makes the whole copy null.
            val validoHasta = o.texto("validoHasta")?.parsearFecha() ?: return null
            val semana = mutableListOf<VentanaDia>()
            o.optJSONArray("semana")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val it = arr.optJSONObject(i) ?: continue
                    // opt() (no optInt): optInt convierte el string "3" a 3 y dejaría
                    // pasar un día como texto. Solo un número JSON es válido acá.
                    val dia = if (it.opt("dia") is Number) it.optInt("dia") else 0
                    val desde = it.texto("desde")?.let(::minutos)
                    val hasta = it.texto("hasta")?.let(::minutos)
                    // A window with a day outside 1..7 or an unreadable time is skipped, and the
                    // other windows are kept.
                    if (dia in 1..7 && desde != null && hasta != null) {
                        semana.add(VentanaDia(dia, desde, hasta))
                    }
                }
            }
            val ausencias = mutableListOf<Ausencia>()
            o.optJSONArray("ausencias")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val it = arr.optJSONObject(i) ?: continue
                    val desde = it.texto("desde")?.parsearFecha() ?: continue
                    val hasta = it.texto("hasta")?.parsearFecha() ?: continue
                    val tipo = it.texto("tipo") ?: continue
                    // A reversed range is skipped, while a single-day range where desde equals
                    // hasta is accepted.
                    if (!desde.isAfter(hasta) && tipo in TIPOS) ausencias.add(Ausencia(desde, hasta, tipo))
                }
            }
            // An empty semana or empty ausencias still produces a valid copy.
            return HorarioAgente(huella, zona, semana, ausencias, validoHasta)
        }

        fun minutos(hhmm: String?): Int? {
            if (hhmm == null) return null
            val m = HORA.matchEntire(hhmm) ?: return null
            // Example: "07:45" gives 7*60+45 = 465.
            return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
        }

        /**
         * Example: 465 gives "07:45". Locale.ROOT keeps the digits ASCII. Values of 1440 or more
         * yield an hour above 23, which minutos would reject.
         */
        fun hhmm(minutos: Int): String = String.format(Locale.ROOT, "%02d:%02d", minutos / 60, minutos % 60)

        private fun String.parsearFecha(): LocalDate? = runCatching { LocalDate.parse(this) }.getOrNull()

        /**
         * A missing key, a JSON null, or a blank string all give null. Other values are trimmed,
         * and optString turns a non-string value into its text form.
         */
        private fun JSONObject.texto(clave: String): String? =
            if (isNull(clave)) null else optString(clave, "").trim().takeIf { it.isNotEmpty() }
    }
}
