/*
 * Keeps the agent's persistent state as key-value pairs in one SharedPreferences file in
 * device-protected storage, so the values can be read during direct boot, before the user first
 * unlocks the device. Each getter reads one key with a fixed default, and each setter writes with
 * commit(), a synchronous write, so the value is on disk when the setter returns. Most values are
 * plain strings, booleans and numbers. The FRP account ids are kept as a comma-joined string, the
 * stalled update as a JSON object, and processed command ids as a JSON array. Only the
 * processed-id list is read, changed and rewritten, under a lock shared by all instances.
 */
package com.aldavio.lock.state

import android.content.Context
import android.content.SharedPreferences
import com.aldavio.lock.update.ActualizacionFrenada
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estado persistente local del agente, en almacenamiento protegido por dispositivo.
 *
 *   - `processed_command_ids` cachea los últimos 200 ids de comando para deduplicación local:
 *     un comando con un id ya procesado no se vuelve a ejecutar.
 */
class LocalState(context: Context) {
    /**
     * Built from the application context's device-protected storage context. Every key of this
     * class lives in this single file named by PREFS.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var restricted: Boolean
        get() = prefs.getBoolean(K_RESTRICTED, false)
        set(value) {
            prefs.edit().putBoolean(K_RESTRICTED, value).commit()
        }

    var deviceId: String?
        get() = prefs.getString(K_DEVICE_ID, null)
        /**
         * A null value clears the key, since putString with null acts as remove, and the getter then
         * returns null again. The same holds for every String setter below.
         */
        set(value) = commitString(K_DEVICE_ID, value)

    var deviceToken: String?
        get() = prefs.getString(K_DEVICE_TOKEN, null)
        set(value) = commitString(K_DEVICE_TOKEN, value)

    var boleto: String?
        get() = prefs.getString(K_BOLETO, null)
        set(value) = commitString(K_BOLETO, value)

    /** Boleto marcado como inválido. */
    var boletoMuerto: String?
        get() = prefs.getString(K_BOLETO_MUERTO, null)
        set(value) = commitString(K_BOLETO_MUERTO, value)

    /** Último token FCM conocido. */
    var fcmTokenActual: String?
        get() = prefs.getString(K_FCM_TOKEN_ACTUAL, null)
        set(value) = commitString(K_FCM_TOKEN_ACTUAL, value)

    /** Token FCM enviado al servidor. */
    var sentFcmToken: String?
        get() = prefs.getString(K_SENT_FCM_TOKEN, null)
        set(value) = commitString(K_SENT_FCM_TOKEN, value)

    /**
     * `accountIds` con los que se aplicó FRP la última vez, guardados separados por comas.
     * Una lista vacía se guarda como ausente.
     */
    var frpAccountIds: List<String>
        get() {
            // A missing key yields an empty list without splitting.
            val joined = prefs.getString(K_FRP_ACCOUNTS, null) ?: return emptyList()
            // Entries are trimmed and blank pieces dropped, so a stored "a, ,b" reads back as [a, b].
            return joined.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
        set(value) {
            val joined = value.joinToString(",")
            // An empty list joins to "" and is stored as null, which removes the key, so the getter
            // returns an empty list either way.
            commitString(K_FRP_ACCOUNTS, if (joined.isEmpty()) null else joined)
        }

    var frpEverApplied: Boolean
        get() = prefs.getBoolean(K_FRP_EVER_APPLIED, false)
        set(value) {
            prefs.edit().putBoolean(K_FRP_EVER_APPLIED, value).commit()
        }

    /** Nivel previo del volumen de alarma, o -1 si nunca se guardó. */
    fun getVolumenAlarmaPrevio(): Int = prefs.getInt(K_VOL_ALARMA, -1)
    /**
     * Keeps -1 free as the "never saved" marker returned by the getter.
     */
    fun setVolumenAlarmaPrevio(value: Int) {
        prefs.edit().putInt(K_VOL_ALARMA, value).commit()
    }

    var retirado: Boolean
        get() = prefs.getBoolean(K_RETIRADO, false)
        set(value) {
            prefs.edit().putBoolean(K_RETIRADO, value).commit()
        }

    /** Intervalo de latido en segundos. 0 = aún no hay valor registrado. */
    var intervaloLatidoSec: Int
        get() = prefs.getInt(K_INTERVALO_LATIDO, 0)
        /**
         * 0 means no value yet, so callers can tell an unset interval from a real one.
         */
        set(value) {
            prefs.edit().putInt(K_INTERVALO_LATIDO, value).commit()
        }

    var borradoPendiente: String?
        get() = prefs.getString(K_BORRADO_PENDIENTE, null)
        set(value) = commitString(K_BORRADO_PENDIENTE, value)

    var borradoQuitarMuro: Boolean
        get() = prefs.getBoolean(K_BORRADO_QUITAR_MURO, false)
        set(value) {
            prefs.edit().putBoolean(K_BORRADO_QUITAR_MURO, value).commit()
        }

    /** versionCode del agente para el que ya se intentó una instalación. -1 = ninguno. */
    fun getAgentUpdateAttemptVersion(): Long = prefs.getLong(K_AGENT_UPDATE_VERSION, -1L)

    fun setAgentUpdateAttemptVersion(value: Long) {
        prefs.edit().putLong(K_AGENT_UPDATE_VERSION, value).commit()
    }

    /** Cuándo se intentó por última vez esa versión (ms). 0 = nunca. */
    fun getAgentUpdateAttemptAt(): Long = prefs.getLong(K_AGENT_UPDATE_AT, 0L)

    fun setAgentUpdateAttemptAt(value: Long) {
        prefs.edit().putLong(K_AGENT_UPDATE_AT, value).commit()
    }

    /**
     * Actualización del agente para la que hubo un intento fallido, guardada como JSON.
     * `null` si no hay ninguna o el JSON guardado no es válido.
     */
    fun getActualizacionFrenada(): ActualizacionFrenada? =
        prefs.getString(K_ACTUALIZACION_FRENADA, null)?.let { json ->
            runCatching { ActualizacionFrenada.desdeJson(JSONObject(json)) }.getOrNull()
        }

    /**
     * A null value removes the key. Otherwise the object's JSON text is stored, which the getter
     * parses back, returning null if parsing fails.
     */
    fun setActualizacionFrenada(value: ActualizacionFrenada?) {
        val json = value?.aJson()?.toString()
        commitString(K_ACTUALIZACION_FRENADA, json)
    }

    /**
     * Reads and parses the whole stored list on every call, without taking the lock. The check is
     * a linear search over at most MAX_PROCESSED ids.
     */
    fun wasProcessed(commandId: String): Boolean {
        return processed().contains(commandId)
    }

    /**
     * Appends the id unless it is already present, then keeps only the newest MAX_PROCESSED ids.
     * With 200 stored, adding a 201st drops the first id in the array, which is the oldest.
     */
    fun markProcessed(commandId: String) {
        // Held across the read, the append and the write, so two concurrent calls cannot both read
        // the old list and have one overwrite the other's id. The lock lives in the companion
        // object, so it covers every instance.
        synchronized(CERROJO_PROCESADOS) {
            val list = processed()
            // A duplicate returns without writing anything.
            if (list.contains(commandId)) return
            list.add(commandId)
            val trimmed =
                if (list.size > MAX_PROCESSED) list.takeLast(MAX_PROCESSED) else list
            prefs.edit().putString(K_PROCESSED, JSONArray(trimmed).toString()).commit()
        }
    }

    /**
     * Returns a fresh mutable list. A missing key, an exception while reading it (for example a
     * non-string value stored under it) or invalid JSON all give an empty list, and the next
     * markProcessed then stores a list holding one id.
     */
    private fun processed(): MutableList<String> {
        val raw =
            runCatching { prefs.getString(K_PROCESSED, null) }.getOrNull()
                ?: return mutableListOf()
        return runCatching {
            val arr = JSONArray(raw)
            MutableList(arr.length()) { i -> arr.getString(i) }
        }.getOrElse { mutableListOf() }
    }

    /**
     * Shared by all String setters. A null value removes the key.
     */
    private fun commitString(key: String, value: String?) {
        prefs.edit().putString(key, value).commit()
    }

    companion object {
        private const val PREFS = "agent_state"
        private const val K_RESTRICTED = "restricted"
        private const val K_DEVICE_ID = "device_id"
        private const val K_DEVICE_TOKEN = "device_token"
        private const val K_BOLETO = "boleto_alta"
        private const val K_BOLETO_MUERTO = "boleto_muerto"
        private const val K_FCM_TOKEN_ACTUAL = "fcm_token_actual"
        private const val K_SENT_FCM_TOKEN = "sent_fcm_token"
        private const val K_FRP_ACCOUNTS = "frp_account_ids"
        private const val K_FRP_EVER_APPLIED = "frp_ever_applied"
        private const val K_VOL_ALARMA = "volumen_alarma_previo"
        private const val K_RETIRADO = "retirado"
        private const val K_PROCESSED = "processed_command_ids"
        private const val K_INTERVALO_LATIDO = "intervalo_latido_sec"
        private const val K_BORRADO_PENDIENTE = "borrado_pendiente"
        private const val K_BORRADO_QUITAR_MURO = "borrado_quitar_muro"
        private const val K_AGENT_UPDATE_VERSION = "agent_update_attempt_version"
        private const val K_AGENT_UPDATE_AT = "agent_update_attempt_at"
        private const val K_ACTUALIZACION_FRENADA = "actualizacion_frenada"
        /**
         * Upper bound on stored command ids, applied in markProcessed.
         */
        private const val MAX_PROCESSED = 200

        /** Serializa el read-modify-write de la lista de comandos procesados. */
        private val CERROJO_PROCESADOS = Any()
    }
}
