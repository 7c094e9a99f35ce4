/*
 * Keeps a bounded list of blocked attempts in a JSON file under device-protected storage. Every
 * public method reads the whole file under one process-wide lock, and any change rewrites the file
 * whole, so registrar and marcarSubidos do not lose each other's updates. Duplicates by clave are
 * ignored and at most MAX entries are kept. Unreadable records or files are skipped rather than
 * thrown.
 */
package com.aldavio.lock.apps

import android.content.Context
import android.util.AtomicFile
import com.aldavio.lock.apps.IntentoBloqueado.Companion.TIPO_ABRIR
import com.aldavio.lock.apps.IntentoBloqueado.Companion.TIPO_INSTALAR

import java.io.File
import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro persistente de intentos bloqueados, guardado como JSON en un [AtomicFile].
 */
class IntentosBloqueados(context: Context) {

    private val archivo: AtomicFile = run {
        // almacenamiento protegido por dispositivo: accesible también antes del primer desbloqueo
        val dir = File(context.applicationContext.createDeviceProtectedStorageContext().filesDir, "datos")
        dir.mkdirs()
        AtomicFile(File(dir, "intentos.json"))
    }

    /** Anota un intento; uno con la misma clave ya registrado no se repite. */
    fun registrar(tipo: String, paquete: String?, ahora: Long = System.currentTimeMillis()) {
        synchronized(CERROJO) {
            val viejos = leerSinCerrojo()
            val nuevos = agregar(viejos, IntentoBloqueado(paquete, tipo, ahora))
            // agregar devuelve la misma lista si la clave ya estaba: no hace falta reescribir
            if (nuevos !== viejos) escribir(nuevos)
        }
    }

    /** Intentos registrados aún no subidos. */
    fun pendientes(): List<IntentoBloqueado> = synchronized(CERROJO) { leerSinCerrojo() }

    /**
     * Quita los intentos ya subidos, recalculando sobre el contenido actual del archivo para no
     * perder los registrados después.
     */
    fun marcarSubidos(subidos: Collection<IntentoBloqueado>) {
        synchronized(CERROJO) {
            val claves = subidos.mapTo(HashSet()) { it.clave() }
            // Matching goes by clave rather than by object equality, so an uploaded attempt is
            // removed even if its paquete differs from the stored one.
            val restantes = leerSinCerrojo().filterNot { it.clave() in claves }
            escribir(restantes)
        }
    }

    private fun leerSinCerrojo(): List<IntentoBloqueado> {
        val base = archivo.baseFile
        if (!base.exists()) return emptyList()
        // Any read or parse error yields an empty list. A later registrar call then rewrites the
        // file with only the new attempt.
        return runCatching {
            val texto = String(archivo.readFully(), Charsets.UTF_8)
            val array = JSONArray(texto)
            buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not objects, or that desdeJson rejects, are skipped one by
                    // one.
                    desdeJson(array.optJSONObject(i))?.let { add(it) }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Escribe la lista completa. Si la escritura falla, el [AtomicFile] descarta lo escrito y
     * conserva el archivo anterior.
     */
    private fun escribir(lista: List<IntentoBloqueado>) {
        // finishWrite replaces the file only after the full array is written. On failure,
        // failWrite keeps the previous file and the error is rethrown to the caller.
        val stream = archivo.startWrite()
        try {
            val array = JSONArray()
            lista.forEach { array.put(it.aJson()) }
            stream.write(array.toString().toByteArray(Charsets.UTF_8))
            archivo.finishWrite(stream)
        } catch (t: Throwable) {
            archivo.failWrite(stream)
            throw t
        }
    }

    companion object {
        const val MAX = 500

        /**
         * It lives in the companion object, so every instance in the process shares it.
         */
        private val CERROJO = Any()

        /**
         * Idempotente por clave (tipo, ocurridoAt): si ya está devuelve la misma lista. Conserva como
         * mucho los últimos [MAX] intentos.
         */
        fun agregar(lista: List<IntentoBloqueado>, nuevo: IntentoBloqueado): List<IntentoBloqueado> {
            val yaEsta = lista.any { it.clave() == nuevo.clave() }
            return when {
                yaEsta -> lista
                // Example: 500 stored entries plus one new one make 501, and takeLast drops the
                // oldest, leaving 500.
                lista.size + 1 > MAX -> (lista + nuevo).takeLast(MAX)
                else -> lista + nuevo
            }
        }

        /**
         * Lee un registro. Devuelve null si el tipo es desconocido o la fecha falta o no se puede leer.
         */
        fun desdeJson(o: JSONObject?): IntentoBloqueado? {
            o ?: return null
            val tipo = o.optString("tipo", "")
            if (tipo != TIPO_ABRIR && tipo != TIPO_INSTALAR) return null
            // isNull is true both for a missing key and for a JSON null.
            val ocurridoAt = if (o.isNull("ocurridoAt")) return null
            else o.optString("ocurridoAt", "").takeIf { it.isNotBlank() } ?: return null
            // runCatching catches the parse exception, so any string that Instant.parse rejects
            // discards the record.
            val ocurrido = runCatching { Instant.parse(ocurridoAt).toEpochMilli() }.getOrNull() ?: return null
            // un paquete nulo, ausente o en blanco se guarda como null
            val paquete = if (o.isNull("paquete")) null
            else o.optString("paquete", "").trim().takeIf { it.isNotEmpty() }
            return IntentoBloqueado(paquete, tipo, ocurrido)
        }
    }
}
