/*
 * Cliente HTTP del backend: JSON con org.json sobre HttpURLConnection. La dirección base es el
 * recurso backend_url (o la propiedad relevo.backend.url, que usan las corridas locales). Una vez
 * registrado, cada pedido lleva el deviceToken de LocalState como credencial Bearer. Ningún método
 * lanza: un fallo de red vuelve como estado 0 (o null donde el llamador lo espera).
 */
package com.aldavio.lock.net

import android.content.Context
import com.aldavio.lock.R
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.state.LocalState
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class BackendClient(context: Context) {

    private val ctx = context.applicationContext
    private val base: String = (System.getProperty("relevo.backend.url")
        ?: ctx.getString(R.string.backend_url)).trimEnd('/')

    /** Respuesta del backend: [estado] es el HTTP status (0 sin respuesta), [error] el código del cuerpo. */
    data class Respuesta(val ok: Boolean, val estado: Int, val error: String?, val cuerpo: JSONObject?)

    /** Comando que trae el latido. */
    data class Comando(val type: String, val commandId: String, val payload: JSONObject?)

    /** Actualización del agente ofrecida por el backend. */
    data class AgentUpdate(val versionCode: Long, val versionName: String?, val sizeBytes: Long, val sha256: String)

    /** Lo que contesta un latido aceptado. */
    data class RespuestaLatido(val cuerpo: JSONObject, val commands: List<Comando>, val agentUpdate: AgentUpdate?)

    /** Estado HTTP del último latido (0 si no hubo respuesta). */
    var ultimoEstadoLatido: Int = 0
        private set

    fun register(boleto: String, props: JSONObject, fcmToken: String?, politica: JSONObject): Respuesta =
        pedir("POST", "/api/registro", JSONObject().put("boleto", boleto).put("props", props)
            .put("fcmToken", fcmToken ?: JSONObject.NULL).put("politica", politica), conCredencial = false)

    fun heartbeat(telemetry: JSONObject): RespuestaLatido? {
        val r = pedir("POST", "/api/latido", telemetry)
        ultimoEstadoLatido = r.estado
        val cuerpo = r.cuerpo?.takeIf { r.ok } ?: return null
        val comandos = mutableListOf<Comando>()
        cuerpo.optJSONArray("commands")?.let { arr ->
            for (k in 0 until arr.length()) {
                val c = arr.optJSONObject(k) ?: continue
                val tipo = c.optString("type", "").takeIf { it.isNotEmpty() } ?: continue
                val id = c.optString("commandId", "").takeIf { it.isNotEmpty() } ?: continue
                comandos += Comando(tipo, id, c.optJSONObject("payload"))
            }
        }
        val update = cuerpo.optJSONObject("agentUpdate")?.let {
            AgentUpdate(it.optLong("versionCode"), it.optString("versionName").takeIf { n -> n.isNotEmpty() },
                it.optLong("sizeBytes"), it.optString("sha256"))
        }
        return RespuestaLatido(cuerpo, comandos, update)
    }

    /** El comando tal como lo tiene el servidor (type, vigente, payload), o null sin respuesta. */
    fun getCommand(commandId: String): JSONObject? =
        pedir("GET", "/api/comandos/${enc(commandId)}", null).takeIf { it.ok }?.cuerpo

    fun ack(commandId: String, current: String): Respuesta =
        pedir("POST", "/api/comandos/${enc(commandId)}/ack", JSONObject().put("current", current))

    fun result(
        commandId: String,
        ok: Boolean,
        current: String,
        snapshot: JSONObject?,
        error: String?,
        location: JSONObject? = null,
        flushFirst: Boolean = false,
    ): Respuesta {
        if (flushFirst) Diario.vaciar(ctx)
        return pedir("POST", "/api/comandos/${enc(commandId)}/resultado", JSONObject().put("ok", ok)
            .put("current", current).put("snapshot", snapshot ?: JSONObject.NULL)
            .put("error", error ?: JSONObject.NULL).put("location", location ?: JSONObject.NULL))
    }

    fun catalogo(): Respuesta = pedir("GET", "/api/catalogo", null)
    fun subirInventario(json: JSONObject): Respuesta = pedir("POST", "/api/inventario", json)
    fun subirIntentos(json: JSONObject): Respuesta = pedir("POST", "/api/intentos", json)
    fun subirUso(json: JSONObject): Respuesta = pedir("POST", "/api/uso", json)
    fun subirDiario(json: JSONObject): Respuesta = pedir("POST", "/api/diario", json)
    fun retirarConsentimiento(finalidad: String): Respuesta =
        pedir("POST", "/api/consentimientos/${enc(finalidad)}/retiro", JSONObject())
    fun misDatos(): Respuesta = pedir("GET", "/api/mis-datos", null)
    fun pedirDerecho(pedido: JSONObject): Respuesta = pedir("POST", "/api/derechos", pedido)

    /** Los bytes del logo de la marca, o null si no llegan o pasan de [limite]. */
    fun descargarLogo(limite: Int): ByteArray? = bajar("/api/logo") { input ->
        val bytes = input.readNBytes(limite + 1)
        bytes.takeIf { it.size <= limite }
    }

    /** Baja el último APK del agente a [dest]; null si falla o pasa de [maxBytes]. */
    fun downloadLatestAgent(dest: File, maxBytes: Long): Long? = bajar("/api/agente") { input ->
        var total = 0L
        dest.outputStream().use { out ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                if (total > maxBytes) return@bajar null
                out.write(buf, 0, n)
            }
        }
        total
    }

    private fun <T> bajar(ruta: String, leer: (InputStream) -> T?): T? = runCatching {
        val con = abrir("GET", ruta, true)
        try {
            if (con.responseCode !in 200..299) null else con.inputStream.use(leer)
        } finally {
            con.disconnect()
        }
    }.getOrNull()

    private fun pedir(metodo: String, ruta: String, cuerpo: JSONObject?, conCredencial: Boolean = true): Respuesta =
        try {
            val con = abrir(metodo, ruta, conCredencial)
            try {
                if (cuerpo != null) {
                    con.doOutput = true
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    con.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
                }
                val estado = con.responseCode
                val flujo = if (estado < 400) con.inputStream else con.errorStream
                val texto = flujo?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                val json = texto.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
                val ok = estado in 200..299
                val error = if (ok) null else json?.optString("error", "")?.takeIf { it.isNotEmpty() }
                Respuesta(ok, estado, error, json)
            } finally {
                con.disconnect()
            }
        } catch (_: Exception) {
            Respuesta(false, 0, null, null)
        }

    private fun abrir(metodo: String, ruta: String, conCredencial: Boolean): HttpURLConnection =
        (URL(base + ruta).openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            if (conCredencial) LocalState(ctx).deviceToken?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
