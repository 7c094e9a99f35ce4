/*
 * Diario local del agente: cada evento queda como una línea JSON en el storage device-protected y
 * vaciar lo entrega al backend. Nunca lanza: un fallo al escribir o al enviar se traga, y lo no
 * entregado queda para el próximo vaciar.
 */
package com.aldavio.lock.diario

import android.content.Context
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.state.LocalState
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Diario {

    private val CERROJO = Any()
    /** Un solo envío a la vez, para que dos vaciar no entreguen las mismas entradas. */
    private val ENVIO = Any()

    fun i(ctx: Context, evento: String, datos: JSONObject?) = anotar(ctx, "I", evento, datos)
    fun w(ctx: Context, evento: String, datos: JSONObject?) = anotar(ctx, "W", evento, datos)
    fun e(ctx: Context, evento: String, datos: JSONObject?) = anotar(ctx, "E", evento, datos)

    /** Entrega lo anotado al backend y lo borra; sin registro o sin respuesta correcta, queda guardado. */
    fun vaciar(ctx: Context) {
        synchronized(ENVIO) { enviar(ctx) }
    }

    private fun enviar(ctx: Context) {
        runCatching {
            if (LocalState(ctx).deviceId == null) return
            val entradas = synchronized(CERROJO) { leer(ctx) }
            if (entradas.length() == 0) return
            val resp = BackendClient(ctx).subirDiario(JSONObject().put("entradas", entradas))
            if (!resp.ok) return
            synchronized(CERROJO) {
                // Solo se borran las entregadas; lo anotado mientras tanto se conserva.
                val ahora = leer(ctx)
                val resto = JSONArray()
                for (k in entradas.length() until ahora.length()) resto.put(ahora.get(k))
                archivo(ctx).writeText(buildString { for (k in 0 until resto.length()) append(resto.get(k)).append('\n') })
            }
        }
    }

    private fun anotar(ctx: Context, nivel: String, evento: String, datos: JSONObject?) {
        runCatching {
            val linea = JSONObject().put("ts", System.currentTimeMillis()).put("nivel", nivel)
                .put("evento", evento).put("datos", datos ?: JSONObject.NULL)
            synchronized(CERROJO) { archivo(ctx).appendText(linea.toString() + "\n") }
        }
    }

    private fun leer(ctx: Context): JSONArray {
        val arr = JSONArray()
        val f = archivo(ctx)
        if (!f.exists()) return arr
        f.readLines().filter { it.isNotBlank() }.forEach { l -> runCatching { arr.put(JSONObject(l)) } }
        return arr
    }

    private fun archivo(ctx: Context): File =
        File(ctx.applicationContext.createDeviceProtectedStorageContext().filesDir, "diario.jsonl")
}
