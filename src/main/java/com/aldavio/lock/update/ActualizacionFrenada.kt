/*
 * Describes one failed agent update and converts it to and from a JSONObject. aJson writes the
 * failure time as an ISO-8601 string, and desdeJson reads it back, rejecting records that lack a
 * positive version code or a parseable time.
 */
package com.aldavio.lock.update

import java.time.Instant
import org.json.JSONObject

/**
 * Una actualización del agente que falló al instalarse. Se serializa a JSON para guardarla
 * en [com.aldavio.lock.state.LocalState].
 */
data class ActualizacionFrenada(
    /** VERSION_CODE al que se intentó actualizar. */
    val versionCode: Long,
    /** VERSION_NAME al que se intentó actualizar. Puede ser null. */
    val versionName: String?,
    val motivo: MotivoFreno,
    /** Instante del fallo, ms epoch. */
    val at: Long,
) {
    /** El instante se escribe como ISO-8601 UTC. */
    fun aJson(): JSONObject =
        JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName ?: JSONObject.NULL)
            .put("motivo", motivo.name)
            .put("at", Instant.ofEpochMilli(at).toString())

    companion object {
        // Returns null for a null object, a missing or non-positive versionCode, or an unparseable
        // "at". A versionName that is JSON null, missing or blank becomes null, and an unknown
        // motivo falls back to OTRO instead of rejecting the record.
        fun desdeJson(o: JSONObject?): ActualizacionFrenada? {
            if (o == null) return null
            val versionCode =
                (o.opt("versionCode") as? Number)?.toLong()?.takeIf { it > 0L } ?: return null
            val atIso = o.optString("at", "")
            val at = runCatching { Instant.parse(atIso).toEpochMilli() }.getOrNull() ?: return null
            val name = if (o.isNull("versionName")) null else o.optString("versionName", "").trim().ifEmpty { null }
            val motivo = MotivoFreno.entries.firstOrNull { it.name == o.optString("motivo") } ?: MotivoFreno.OTRO
            return ActualizacionFrenada(versionCode, name, motivo, at)
        }
    }
}
