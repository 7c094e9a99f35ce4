/*
 * Keeps one Situacion as JSON in device-protected storage through AtomicFile. Each read and each
 * read-modify-write runs under one lock held in the companion object, so all instances in the
 * process share it. The convenience methods delegate to cambiar or leer.
 */
package com.aldavio.lock.datos

import android.content.Context
import android.util.AtomicFile
import com.aldavio.lock.diario.Diario
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * Repositorio de la [Situacion] guardada en el almacenamiento protegido del dispositivo. Lecturas y
 * [cambiar] se serializan tras un único [CERROJO].
 *
 * Si el archivo no se puede decodificar, se registra el error y se usa una [Situacion] por defecto.
 */
class SituacionLocal(context: Context) {
    private val ctx = context.applicationContext
    private val archivo: AtomicFile

    init {
        val root = File(ctx.createDeviceProtectedStorageContext().filesDir, "datos").apply { mkdirs() }
        // AtomicFile writes a new copy and commits it only on finishWrite, so a failed write
        // leaves the previous contents readable.
        archivo = AtomicFile(File(root, "situacion.json"))
    }

    fun leer(): Situacion = synchronized(CERROJO) { leerSinCerrojo() }

    /**
     * Transición serializada. Si el resultado es igual al leído no se toca el disco.
     */
    fun cambiar(cambio: (Situacion) -> Situacion): Situacion = synchronized(CERROJO) {
        val actual = leerSinCerrojo()
        val nuevo = cambio(actual)
        // Equality with `!=` decides the write, so a transition that returns an equal Situacion
        // does no disk I/O.
        if (nuevo != actual) escribir(nuevo)
        nuevo
    }

    fun confirmarAviso(ahora: Long = System.currentTimeMillis()): Situacion =
        cambiar { it.confirmarAviso(ahora) }

    fun revocar(finalidad: String, ahora: Long = System.currentTimeMillis()): Situacion =
        cambiar { it.revocar(finalidad, ahora) }

    fun retirar(ahora: Long = System.currentTimeMillis()): Situacion =
        cambiar { it.retirar(ahora) }

    fun motivoParaNoUbicar(fueraDeJornada: Boolean, ahora: Long = System.currentTimeMillis()): String? =
        leer().motivoParaNoUbicar(ahora, fueraDeJornada)

    private fun leerSinCerrojo(): Situacion {
        // A missing file is the normal first-run case and returns the default without logging.
        if (!archivo.baseFile.exists()) return Situacion()
        // Any decoding failure is logged with only the exception class name, then replaced by the
        // default; the next successful cambiar overwrites the unreadable file.
        return runCatching { Situacion.desdeJson(JSONObject(String(archivo.readFully(), Charsets.UTF_8))) }
            .onFailure {
                Diario.e(ctx, "situacion.ilegible", JSONObject().put("error", it.javaClass.simpleName))
            }
            .getOrDefault(Situacion())
    }

    private fun escribir(s: Situacion) {
        val out: FileOutputStream = archivo.startWrite()
        try {
            out.write(s.aJson().toString().toByteArray(Charsets.UTF_8))
            archivo.finishWrite(out)
        } catch (e: Throwable) {
            // failWrite discards the partial copy, and the rethrow propagates out of cambiar, so
            // callers never get a value that was not stored.
            archivo.failWrite(out)
            throw e
        }
    }

    private companion object {
        val CERROJO = Any()
    }
}
