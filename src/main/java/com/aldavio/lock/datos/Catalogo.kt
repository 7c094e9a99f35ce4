/*
 * Keeps a package-to-category map and its huella in device-protected storage, which Android makes
 * readable before the user first unlocks after boot. contenido() reads and parses the file once
 * and caches a successful result in a volatile field. guardar() parses a server response, rewrites
 * the file atomically in the same huella/apps shape, and replaces the cache. Because the stored
 * file has that shape, parsear serves both the response and the file.
 */
package com.aldavio.lock.datos

import android.content.Context
import android.util.AtomicFile

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Catalogo de categorias: el mapa paquete -> categoria.
 *
 * Vive en la particion de device protected storage. Se carga perezosamente y queda
 * en memoria.
 */
class Catalogo(context: Context) {
    private val archivo: AtomicFile

    @Volatile private var enMemoria: Contenido? = null

    init {
        val carpeta = File(context.applicationContext.createDeviceProtectedStorageContext().filesDir, "datos")
        carpeta.mkdirs()
        archivo = AtomicFile(File(carpeta, "catalogo.json"))
    }

    fun huella(): String? = contenido()?.huella

    /**
     * Returns SIN_CATEGORIA both for a package not in the catalog and when no readable catalog
     * exists.
     */
    fun categoriaDe(paquete: String): String = contenido()?.categoriaDe(paquete) ?: SIN_CATEGORIA

    /** Huella y categorias ya resueltas, o null si no hay catalogo legible. */
    fun contenido(): Contenido? {
        // Once cached, the file is never read again. A failed parse is not cached, so the next
        // call tries the file again.
        enMemoria?.let { return it }
        if (!archivo.baseFile.exists()) return null
        val parseado = runCatching {
            parsear(JSONObject(String(archivo.readFully(), Charsets.UTF_8)))
        }.getOrNull()
        if (parseado != null) enMemoria = parseado
        return parseado
    }

    /**
     * Guarda el catalogo de una respuesta y devuelve su contenido, o null si la
     * respuesta no traia uno.
     */
    fun guardar(respuesta: JSONObject): Contenido? {
        // A response without a huella or apps list leaves both the file and the cache untouched.
        val parseado = parsear(respuesta) ?: return null
        val wire = JSONObject().put("huella", parseado.huella)
        val arreglo = JSONArray()
        for ((paquete, categoria) in parseado.categorias) {
            arreglo.put(JSONObject().put("paquete", paquete).put("categoria", categoria))
        }
        wire.put("apps", arreglo)
        // AtomicFile: una escritura fallida deja el catalogo anterior entero.
        val stream = archivo.startWrite()
        try {
            stream.write(wire.toString().toByteArray(Charsets.UTF_8))
            archivo.finishWrite(stream)
        } catch (error: Throwable) {
            archivo.failWrite(stream)
            throw error
        }
        // The cache is replaced only after finishWrite returns. On a write error the exception
        // propagates and the previously cached value stays.
        enMemoria = parseado
        return parseado
    }

    /** Categorias ya resueltas: paquete -> categoria. */
    data class Contenido(val huella: String, val categorias: Map<String, String>) {
        fun categoriaDe(paquete: String): String =
            categorias[paquete] ?: SIN_CATEGORIA
    }

    companion object {
        /** Categoria de un paquete que no figura en el catalogo. */
        const val SIN_CATEGORIA = "sin_categoria"

        /** Filas del catalogo que se leen como maximo; las demas se ignoran. */
        private const val MAX_APPS = 50_000

        /**
         * La respuesta parseada, o null si no trae huella o lista de apps. Las filas
         * con campos faltantes se saltan.
         */
        fun parsear(o: JSONObject): Contenido? {
            val huella = ExtrasLatido.texto(o, "huella") ?: return null
            val apps = o.optJSONArray("apps") ?: return null
            val categorias = HashMap<String, String>(apps.length() * 2)
            // Rows past index 49,999 are never read, so 60,000 entries yield at most 50,000
            // categories.
            for (indice in 0 until minOf(apps.length(), MAX_APPS)) {
                val entrada = apps.optJSONObject(indice) ?: continue
                val paquete = ExtrasLatido.texto(entrada, "paquete") ?: continue
                val categoria = ExtrasLatido.texto(entrada, "categoria") ?: continue
                // If a package appears more than once, the category from its last row wins.
                categorias[paquete] = categoria
            }
            return Contenido(huella, categorias)
        }
    }
}
