/*
 * Persistencia de la marca del dueño del equipo (nombre, colores, teléfonos, WhatsApp, mensaje de
 * bloqueo y logo). Vive en el storage device-protected, como PantallaLocal, para que la pantalla de
 * bloqueo la lea antes del primer desbloqueo. El logo se guarda como archivo junto a su sha-256.
 */
package com.aldavio.lock.marca

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.aldavio.lock.datos.ExtrasLatido
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class MarcaLocal(context: Context) {

    data class Telefono(val numero: String, val etiqueta: String?)

    /** Colores en texto "#RRGGBB"; null cuando no vinieron o no son válidos. */
    data class Marca(
        val version: String,
        val nombreVisible: String?,
        val colorPrimario: String?,
        val colorAcento: String?,
        val colorFondo: String?,
        val logoSha256: String?,
        val telefonos: List<Telefono>,
        val whatsapp: String?,
        val mensajeBloqueo: String?,
    )

    private val almacen = context.applicationContext.createDeviceProtectedStorageContext()
    private val prefs: SharedPreferences = almacen.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val archivoLogo = File(almacen.filesDir, "logo_marca.png")

    /** La marca guardada, o null si no hay ninguna o no se puede leer. */
    fun marca(): Marca? = try {
        prefs.getString(K_MARCA, null)?.let { parsear(JSONObject(it)) }
    } catch (_: Throwable) {
        null
    }

    /** Guarda la marca del estado remoto; null si no trae `version`. */
    fun guardarMarca(json: JSONObject): Marca? {
        val m = parsear(json) ?: return null
        if (marca() != m) prefs.edit().putString(K_MARCA, aJson(m).toString()).commit()
        return m
    }

    /** Hash del logo guardado, o null si no hay logo. */
    fun logoSha256(): String? = prefs.getString(K_LOGO_SHA, null)?.takeIf { archivoLogo.exists() }

    fun logo(): Bitmap? = runCatching {
        if (archivoLogo.exists()) BitmapFactory.decodeFile(archivoLogo.absolutePath) else null
    }.getOrNull()

    /** Guarda el logo solo si los bytes tienen el hash esperado y son una imagen. */
    fun guardarLogo(bytes: ByteArray, sha256: String): Boolean {
        val real = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!real.equals(sha256, ignoreCase = true)) return false
        if (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null) return false
        archivoLogo.writeBytes(bytes)
        prefs.edit().putString(K_LOGO_SHA, real).commit()
        return true
    }

    fun borrarLogo() {
        archivoLogo.delete()
        prefs.edit().remove(K_LOGO_SHA).commit()
    }

    /** La versión de la marca cuyo logo ya quedó al día. */
    var versionAplicada: String?
        get() = prefs.getString(K_APLICADA, null)
        set(value) {
            prefs.edit().putString(K_APLICADA, value).commit()
        }

    companion object {
        private const val PREFS = "marca_estado"
        private const val K_MARCA = "marca"
        private const val K_LOGO_SHA = "logo_sha256"
        private const val K_APLICADA = "version_aplicada"
        private val COLOR = Regex("^#[0-9A-Fa-f]{6}$")

        fun parsear(o: JSONObject): Marca? {
            val version = ExtrasLatido.texto(o, "version") ?: return null
            val tels = o.optJSONArray("telefonos") ?: JSONArray()
            val telefonos = (0 until tels.length()).mapNotNull { k ->
                val t = tels.optJSONObject(k) ?: return@mapNotNull null
                val numero = ExtrasLatido.texto(t, "numero") ?: return@mapNotNull null
                Telefono(numero, ExtrasLatido.texto(t, "etiqueta"))
            }
            fun color(clave: String) = ExtrasLatido.texto(o, clave)?.takeIf { COLOR.matches(it) }
            return Marca(
                version = version,
                nombreVisible = TextoPantalla.recortar(ExtrasLatido.texto(o, "nombreVisible"), 60),
                colorPrimario = color("colorPrimario"),
                colorAcento = color("colorAcento"),
                colorFondo = color("colorFondo"),
                logoSha256 = ExtrasLatido.texto(o, "logoSha256")?.lowercase(),
                telefonos = telefonos,
                whatsapp = ExtrasLatido.texto(o, "whatsapp"),
                mensajeBloqueo = TextoPantalla.recortar(ExtrasLatido.texto(o, "mensajeBloqueo"), 240),
            )
        }

        private fun aJson(m: Marca): JSONObject = JSONObject()
            .put("version", m.version)
            .put("nombreVisible", m.nombreVisible ?: JSONObject.NULL)
            .put("colorPrimario", m.colorPrimario ?: JSONObject.NULL)
            .put("colorAcento", m.colorAcento ?: JSONObject.NULL)
            .put("colorFondo", m.colorFondo ?: JSONObject.NULL)
            .put("logoSha256", m.logoSha256 ?: JSONObject.NULL)
            .put("telefonos", JSONArray().apply {
                m.telefonos.forEach { put(JSONObject().put("numero", it.numero).put("etiqueta", it.etiqueta ?: JSONObject.NULL)) }
            })
            .put("whatsapp", m.whatsapp ?: JSONObject.NULL)
            .put("mensajeBloqueo", m.mensajeBloqueo ?: JSONObject.NULL)
    }
}
