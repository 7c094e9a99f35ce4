/*
 * Stores the lock-screen customization (mode, company name and message) from a heartbeat JSON
 * object, and builds the lock-screen sentence from it. The companion's parsear validates and trims
 * the raw object. guardar runs the input through parsear, compares it with what pantalla() reads
 * back, and rewrites only on a change, so the stored JSON has the same shape that parsear reads.
 * versionAplicada sits under its own key and is set independently of the saved screen.
 */
package com.aldavio.lock.marca

import android.content.Context
import android.content.SharedPreferences
import com.aldavio.lock.datos.ExtrasLatido
import org.json.JSONObject

/**
 * Persistencia de la personalización de la pantalla de bloqueo: modo, nombre de empresa
 * y mensaje. Vive en el storage device-protected para que la pantalla de bloqueo la pueda
 * leer desde antes del primer desbloqueo.
 *
 * Es más chica que [MarcaLocal]: no hay logo ni teléfonos de contacto, y los campos de
 * texto llevan tope en caracteres.
 *
 * [guardar] solo persiste si el objeto trae una `version`.
 */
class PantallaLocal(context: Context) {

    /** Lo persistido al recibir el estado remoto: `nombreEmpresa` y `mensaje` son null si no vinieron o quedaron vacíos. */
    data class Pantalla(
        val version: String,
        val modo: String,
        val nombreEmpresa: String?,
        val mensaje: String?
    )

    /**
     * The application context's device-protected storage context backs every key here, both the
     * screen JSON and the applied version.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** La última pantalla guardada, o null si no hay ninguna o no se puede leer. */
    fun pantalla(): Pantalla? = try {
        /**
         * The stored JSON is parsed again through parsear, so a stored object without version
         * reads as null, and malformed JSON is caught below and also gives null.
         */
        prefs.getString(K_PANTALLA, null)?.let { parsear(JSONObject(it)) }
    } catch (_: Throwable) {
        null
    }

    /**
     * Persiste la pantalla de un latido. Solo reescribe si el campo vino válido y
     * distinto del guardado. Escribe con commit (síncrono).
     */
    fun guardar(json: JSONObject): Pantalla? {
        val p = parsear(json) ?: return null
        // Data-class equality covers all four fields, so the same version with a different message
        // still rewrites, and the parsed value is returned either way.
        if (pantalla() == p) return p
        prefs.edit()
            .putString(
                K_PANTALLA,
                JSONObject()
                    .put("version", p.version)
                    .put("modo", p.modo)
                    .put("nombreEmpresa", p.nombreEmpresa ?: JSONObject.NULL)
                    .put("mensaje", p.mensaje ?: JSONObject.NULL)
                    .toString()
            )
            .commit()
        return p
    }

    /** La versión de la pantalla ya aplicada. */
    var versionAplicada: String?
        get() = prefs.getString(K_APLICADA, null)
        set(value) {
            // In SharedPreferences, putString with null removes the key, so assigning null makes
            // the getter return null again.
            prefs.edit().putString(K_APLICADA, value).commit()
        }

    companion object {
        private const val PREFS = "pantalla_estado"
        private const val K_PANTALLA = "pantalla"
        private const val K_APLICADA = "version_aplicada"

        /**
         * Valida y recorta un objeto `pantalla` crudo del cuerpo del latido. Devuelve null
         * si no trae `version`. `modo` queda en "administrado" salvo que sea "perdido".
         */
        fun parsear(o: JSONObject): Pantalla? {
            val version = ExtrasLatido.texto(o, "version") ?: return null
            // Only the exact lowercase "perdido" survives; "Perdido", any other value or a missing
            // modo all become "administrado".
            val modo = ExtrasLatido.texto(o, "modo").let {
                if (it == "perdido") "perdido" else "administrado"
            }
            // The company name is capped at 60 UTF-16 units and the message at 240; blank or
            // missing text becomes null through recortar.
            val nombreEmpresa = TextoPantalla.recortar(
                ExtrasLatido.texto(o, "nombreEmpresa"), 60
            )
            val mensaje = TextoPantalla.recortar(
                ExtrasLatido.texto(o, "mensaje"), 240
            )
            return Pantalla(version, modo, nombreEmpresa, mensaje)
        }

        /** El texto que muestra la pantalla de bloqueo: quién administra y el mensaje. Puro. */
        fun textoPantallaBloqueo(p: Pantalla?): String {
            // With nombreEmpresa "Norte" and mensaje "Llame", the result is "Equipo administrado
            // por Norte con Relevo. Llame"; with p null, only the generic sentence is returned.
            val quien = p?.nombreEmpresa?.let { "Equipo administrado por $it con Relevo." }
                ?: "Equipo administrado por tu empresa con Relevo."
            val msg = p?.mensaje?.let { " $it" } ?: ""
            return quien + msg
        }
    }
}
