/*
 * Holds the heartbeat fields and writes them into a caller's JSON body, changing that same object
 * and returning it so calls can chain. Of a confirmation, only its version and time are sent.
 */
package com.aldavio.lock.datos

import java.time.Instant

import org.json.JSONObject

/**
 * Agrega los campos del latido al cuerpo — los opcionales quedan ausentes si faltan.
 */
data class CamposLatido(
    val parcheSeguridad: String?,
    val libreMb: Long?,
    val totalMb: Long?,
    val accesoUso: Boolean,
    val politicaHuella: String?,
    val horarioHuella: String,
    val inventarioHuella: String?,
    val avisoVersion: String?,
    val avisoConfirmado: Confirmacion?,
) {
    fun ponerEn(cuerpo: JSONObject): JSONObject {
        parcheSeguridad?.let { cuerpo.put("parcheSeguridad", it) }
        // Storage is sent only when both sizes are known. With just one size present, the whole
        // almacenamiento object is left out.
        if (libreMb != null && totalMb != null) {
            cuerpo.put("almacenamiento", JSONObject().put("libreMb", libreMb).put("totalMb", totalMb))
        }
        cuerpo.put("accesoUso", accesoUso)
        politicaHuella?.let { cuerpo.put("politicaHuella", it) }
        cuerpo.put("horarioHuella", horarioHuella)
        inventarioHuella?.let { cuerpo.put("inventarioHuella", it) }
        avisoVersion?.let { cuerpo.put("avisoVersion", it) }
        avisoConfirmado?.let {
            cuerpo.put(
                "avisoConfirmado",
                JSONObject()
                    .put("version", it.version)
                    .put("at", Instant.ofEpochMilli(it.at).toString()),
            )
        }
        return cuerpo
    }
}
