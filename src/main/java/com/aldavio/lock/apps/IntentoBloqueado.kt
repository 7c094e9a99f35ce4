/*
 * Holds one blocked open or install attempt and turns it into a JSON record.
 */
package com.aldavio.lock.apps

import java.time.Instant

import org.json.JSONObject

/**
 * Un intento de abrir o instalar algo que estaba bloqueado.
 */
data class IntentoBloqueado(
    val paquete: String?,
    val tipo: String,
    val ocurridoAt: Long,
) {
    /**
     * The time is written as an ISO-8601 UTC string, and paquete is left out when null.
     */
    fun aJson(): JSONObject = JSONObject().apply {
        put("tipo", tipo)
        put("ocurridoAt", Instant.ofEpochMilli(ocurridoAt).toString())
        if (paquete != null) put("paquete", paquete)
    }

    /** Identidad del intento: tipo y momento. */
    fun clave(): String = "$tipo|$ocurridoAt"

    companion object {
        const val TIPO_ABRIR = "ABRIR"
        const val TIPO_INSTALAR = "INSTALAR"
    }
}
