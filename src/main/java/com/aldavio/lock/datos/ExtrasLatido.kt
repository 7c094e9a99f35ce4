/*
 * Turns the raw JSON of a heartbeat response into one immutable value, one field at a time, so a
 * missing or malformed key yields null or false for that field instead of failing the whole parse.
 * desdeJson is the only entry point and calls the private helpers asignacion and consentimientos,
 * plus texto for string fields. Opcion wrappers separate a key that is absent (null) from one that
 * is present but unreadable (Opcion holding null).
 */
package com.aldavio.lock.datos

import com.aldavio.lock.jornada.HorarioAgente
import java.time.Instant
import org.json.JSONObject

/**
 * Lo que la app lee de la respuesta del latido además de los comandos: `heartbeatIntervalSec`,
 * `asignacion`, `consentimientos`, `permite`, `horario`, `aviso`, `catalogoHuella`, `pedir` y
 * `pantalla`. Si llega `horario`, se materializa vía HorarioAgente.desdeJson.
 */
data class ExtrasLatido(
    /** Período pedido para los latidos, en segundos; `null` si falta o no es un número. */
    val heartbeatIntervalSec: Int?,
    /**
     * `null` = la respuesta no trae `asignacion`. Un [Opcion] con `valor` null = la clave llegó pero
     * sin una asignación legible.
     */
    val asignacion: Opcion<Asignacion?>?,
    /** `null` = la respuesta no trae `consentimientos`. */
    val consentimientos: Opcion<Consentimientos?>?,
    /** Qué permite operar el plan actual; `null` si no llega. */
    val permite: Permite?,
    /**
     * `null` = la respuesta no trae `horario`. Un [Opcion] con `valor` null = llegó vacío o no se
     * pudo materializar.
     */
    val horario: Opcion<HorarioAgente?>?,
    /** `horario` llegó con contenido pero no se pudo materializar. */
    val horarioInvalido: Boolean,
    /** Aviso con versión y texto; `null` si falta cualquiera de los dos. */
    val aviso: Aviso?,
    /** `null` = ninguno. */
    val catalogoHuella: String?,
    /** `pedir.inventario`. */
    val pedirInventario: Boolean,
    /** Portada deseada; `null` si no llega. */
    val pantalla: JSONObject?,
) {
    companion object {
        /** Las claves de nivel superior que la app lee de una respuesta de latido. */
        val CLAVES_LEIDAS: Set<String> =
            setOf("commands", "agentUpdate", "marca", "heartbeatIntervalSec", "pantalla", "asignacion",
                "consentimientos", "permite", "horario", "aviso", "catalogoHuella", "pedir")

        /** Parseo del JSON crudo de una respuesta de latido. Toda ausencia/forma errónea = `null` por campo. */
        fun desdeJson(o: JSONObject): ExtrasLatido {
            // `has` is true even when the key holds JSON null, while optJSONObject gives null for
            // any non-object; so `"horario": null` becomes Opcion(null), not null.
            val horario = o.takeIf { it.has("horario") }?.let { Opcion(o.optJSONObject("horario")) }
            // The second Opcion keeps that absent-versus-present distinction while mapping the raw
            // object through HorarioAgente.desdeJson.
            val horarioAgente = horario?.let { Opcion(it.valor?.let { v -> HorarioAgente.desdeJson(v) }) }
            // Flags are compared with `== true`, so only a JSON boolean true counts; "true" as a
            // string or 1 gives false. heartbeatIntervalSec truncates decimals, so 30.9 becomes
            // 30, and a numeric string is not a Number and gives null.
            return ExtrasLatido(
                heartbeatIntervalSec = (o.opt("heartbeatIntervalSec") as? Number)?.toInt(),
                asignacion = if (o.has("asignacion")) Opcion(o.optJSONObject("asignacion")?.let(::asignacion)) else null,
                consentimientos = if (o.has("consentimientos")) Opcion(o.optJSONObject("consentimientos")?.let(::consentimientos)) else null,
                permite = o.optJSONObject("permite")?.let { Permite(uso = it.opt("uso") == true, ubicacion = it.opt("ubicacion") == true) },
                horario = horarioAgente,
                horarioInvalido = horario?.valor != null && horarioAgente?.valor == null,
                aviso = o.optJSONObject("aviso")?.let { a ->
                    val v = texto(a, "version") ?: return@let null
                    // Either text missing, null or blank makes the whole aviso null, not a partial
                    // one.
                    val t = texto(a, "texto") ?: return@let null
                    Aviso(v, t)
                },
                catalogoHuella = texto(o, "catalogoHuella"),
                pedirInventario = o.optJSONObject("pedir")?.let { it.opt("inventario") == true } ?: false,
                pantalla = o.optJSONObject("pantalla"),
            )
        }

        /** Sin `id` o sin un `desde` legible (instante ISO-8601) no hay asignación. */
        private fun asignacion(o: JSONObject): Asignacion? {
            // texto trims, so an id of only spaces counts as absent.
            val id = texto(o, "id") ?: return null
            // Any value that Instant.parse rejects throws, the exception is caught, and the result
            // is treated as no assignment rather than an error.
            val desde = texto(o, "desde")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                ?: return null
            return Asignacion(id, desde)
        }

        /**
         * An empty object still yields a Consentimientos with every flag false, so the outer
         * Opcion holds a value, not null.
         */
        private fun consentimientos(o: JSONObject): Consentimientos = Consentimientos(
            administracion = o.opt("administracion") == true,
            usoApps = o.opt("usoApps") == true,
            ubicacion = o.opt("ubicacion") == true,
            alojamientoFuera = o.opt("alojamientoFuera") == true,
        )

        /** Un campo de texto ausente, null o en blanco no cuenta como texto. */
        internal fun texto(o: JSONObject, clave: String): String? =
            if (o.isNull(clave)) null else o.optString(clave, "").trim().ifEmpty { null }
    }
}
