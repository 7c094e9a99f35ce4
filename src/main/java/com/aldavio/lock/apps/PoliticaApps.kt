/*
 * Stores an app policy, a retirement snapshot of that policy and a one-time baseline set of
 * packages as JSON files, each written through AtomicFile. Politica.aPayload serializes the policy
 * with sorted lists, and desdePayload parses it back while dropping package names that fail
 * PAQUETE, so a policy read back may hold fewer entries than were saved. Reads return null on a
 * missing or unparseable file instead of throwing. guardar and guardarBase roll back and rethrow
 * write failures, while retirar swallows them and still deletes the policy.
 */
package com.aldavio.lock.apps

import android.content.Context
import android.util.AtomicFile
import com.aldavio.lock.datos.ExtrasLatido
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistencia de la política de apps + la BASE de apps del dispositivo. Una app
 * queda fuera de pantalla si está en `bloquear`, o si `soloPreinstaladas` y ni es
 * de la BASE ni está en `permitidas`. `trabajo` define "lo laboral" aunque vaya
 * permitida.
 *
 * La BASE se captura una sola vez y no se recalcula. Es INTERNA: nunca entra en el
 * payload de la política.
 */
class PoliticaApps(context: Context) {

    /**
     * Device-protected storage keeps these files readable during direct boot, before the first
     * unlock. mkdirs runs once per instance so the AtomicFiles below have a directory to write
     * into.
     */
    private val dir = File(
        context.applicationContext.createDeviceProtectedStorageContext().filesDir,
        "datos",
    ).apply { mkdirs() }
    private val archivo = AtomicFile(File(dir, "politica.json"))
    private val archivoBase = AtomicFile(File(dir, "base-apps.json"))
    private val archivoRetiro = AtomicFile(File(dir, "politica-retiro.json"))

    data class Politica(
        val huella: String,
        val bloquear: Set<String>,
        val trabajo: Set<String>,
        val permitidas: Set<String>?,
        val soloPreinstaladas: Boolean,
        /** Cuándo está en vigor el bloqueo: "SIEMPRE" o "JORNADA" (ausente u otro
         *  valor → "JORNADA"). */
        val horario: String,
    ) {
        /** ¿`pkg` está en `bloquear` o en `trabajo`? */
        fun conNombreEnUso(pkg: String): Boolean = pkg in bloquear || pkg in trabajo

        /** ¿`pkg` está en [conNombreEnUso] o en las `permitidas`? */
        fun conNombreEnInventario(pkg: String): Boolean = conNombreEnUso(pkg) || pkg in permitidas.orEmpty()

        /** Reserializa al formato canónico (listas en orden alfabético). Lo usan
         *  [PoliticaApps.guardar] y [PoliticaApps.retirar]. */
        fun aPayload(): JSONObject = JSONObject()
            .put("huella", huella)
            .put("bloquear", JSONArray(bloquear.sorted()))
            .put("trabajo", JSONArray(trabajo.sorted()))
            .put("permitidas", permitidas?.let { JSONArray(it.sorted()) } ?: JSONObject.NULL)
            .put("soloPreinstaladas", soloPreinstaladas)
            .put("horario", horario)
            // `kiosco` siempre se escribe como null.
            .put("kiosco", JSONObject.NULL)
    }

    fun actual(): Politica? {
        // A missing file means no policy. Corrupt JSON, or a payload that desdePayload rejects,
        // also yields null through runCatching.
        if (!archivo.baseFile.exists()) return null
        return runCatching { desdePayload(JSONObject(String(archivo.readFully(), Charsets.UTF_8))) }.getOrNull()
    }

    fun guardar(p: Politica) {
        val stream = archivo.startWrite()
        // On any failure, failWrite discards the partial write and the error is rethrown, so the
        // previous politica.json stays as it was.
        runCatching {
            stream.write(p.aPayload().toString().toByteArray(Charsets.UTF_8))
            archivo.finishWrite(stream)
        }.onFailure { archivo.failWrite(stream); throw it }
    }

    fun borrar() {
        runCatching { archivo.delete() }
    }

    /**
     * Guarda la política actual junto con `asignacionId` en el archivo de retiro y
     * luego borra la política. Una falla de escritura se ignora y no impide el borrado.
     */
    fun retirar(asignacionId: String?) {
        // The snapshot must be read before borrar, since actual returns null afterwards. With no
        // policy or a null asignacionId nothing is written, but the policy is still deleted.
        val politica = actual()
        if (politica != null && asignacionId != null) {
            val stream = archivoRetiro.startWrite()
            runCatching {
                val o = JSONObject()
                    .put("asignacionId", asignacionId)
                    .put("politica", politica.aPayload())
                stream.write(o.toString().toByteArray(Charsets.UTF_8))
                archivoRetiro.finishWrite(stream)
            }.onFailure { archivoRetiro.failWrite(stream) }
        }
        borrar()
    }

    /**
     * La política guardada al retirar (reconstruida por desdePayload) con su
     * `asignacionId`, o null.
     */
    fun delRetiro(): Pair<String, Politica>? {
        if (!archivoRetiro.baseFile.exists()) return null
        return runCatching {
            val o = JSONObject(String(archivoRetiro.readFully(), Charsets.UTF_8))
            // An absent or empty asignacionId, or a missing or rejected politica object, makes the
            // whole method return null, because this non-local return exits delRetiro and not just
            // the lambda.
            val id = o.optString("asignacionId", "").takeIf { it.isNotEmpty() } ?: return null
            val p = desdePayload(o.optJSONObject("politica") ?: return null) ?: return null
            id to p
        }.getOrNull()
    }

    /** Conjunto base capturado (null = aún no capturado). */
    fun base(): Set<String>? {
        if (!archivoBase.baseFile.exists()) return null
        return runCatching {
            // Non-string entries are skipped, so a file holding ["a.b", 3] yields {"a.b"}. Unlike
            // desdePayload, these names are not checked against PAQUETE.
            val arr = JSONArray(String(archivoBase.readFully(), Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { arr.opt(it) as? String }.toSet()
        }.getOrNull()
    }

    /**
     * Captura la BASE una sola vez. Si ya hay una, la devuelve sin tocar disco
     * (idempotente).
     */
    fun capturarBaseSiFalta(paquetes: Set<String>): Set<String> =
        base() ?: paquetes.also { guardarBase(it) }

    /**
     * A failed write is rolled back and rethrown, so capturarBaseSiFalta propagates the error
     * without having stored a base.
     */
    private fun guardarBase(paquetes: Set<String>) {
        val stream = archivoBase.startWrite()
        runCatching {
            stream.write(JSONArray(paquetes.sorted()).toString().toByteArray(Charsets.UTF_8))
            archivoBase.finishWrite(stream)
        }.onFailure { archivoBase.failWrite(stream); throw it }
    }

    companion object {
        /** Paquete Android válido: minúsculas, con al menos un punto (`a.b.c`). */
        private val PAQUETE = Regex("^[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+$")

        /**
         * Reconstruye una [Politica] desde su payload. null si falta la huella o si
         * `bloquear`/`trabajo` no son arreglos. Los paquetes que no calzan [PAQUETE]
         * se descartan.
         */
        fun desdePayload(o: JSONObject): Politica? {
            val huella = ExtrasLatido.texto(o, "huella") ?: return null
            val bloquear = lista(o.opt("bloquear")) ?: return null
            val trabajo = lista(o.opt("trabajo")) ?: return null
            // Only a JSON boolean true counts here. A string "true" or the number 1 leaves
            // soloPreinstaladas false.
            val soloPre = o.opt("soloPreinstaladas") == true
            // permitidas is kept only when soloPreinstaladas is set, and an invalid list becomes
            // empty instead of rejecting the policy. Otherwise it is null, even if the payload
            // lists apps.
            val permitidas = if (soloPre) lista(o.opt("permitidas")) ?: emptySet() else null
            // Un valor desconocido se acota a JORNADA sin rechazar la política.
            val horario = if (o.optString("horario") == "SIEMPRE") "SIEMPRE" else "JORNADA"
            return Politica(huella, bloquear, trabajo, permitidas, soloPre, horario)
        }

        /** Paquetes válidos de una lista. Ausente/null = vacía; un valor que no es
         *  arreglo = null. Se saltan los elementos que no son texto o no calzan [PAQUETE]. */
        private fun lista(v: Any?): Set<String>? {
            // A missing key (opt returns null) and an explicit JSON null both count as an empty
            // list.
            if (v == null || v == JSONObject.NULL) return emptySet()
            val arr = v as? JSONArray ?: return null
            // LinkedHashSet keeps first-seen order and collapses duplicates.
            val res = LinkedHashSet<String>()
            for (i in 0 until arr.length()) {
                val pkg = arr.opt(i) as? String ?: continue
                // For example, ["com.a.b", "Com.X", 5, "com.a.b"] gives {"com.a.b"}: uppercase
                // names, non-text entries and repeats are dropped.
                if (PAQUETE.matches(pkg)) res.add(pkg)
            }
            return res
        }
    }
}
