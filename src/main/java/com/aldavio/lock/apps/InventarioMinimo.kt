/*
 * Turns the inventory into one JSONObject holding the fingerprint, one object per named app and
 * the aggregate counts.
 */
package com.aldavio.lock.apps

import org.json.JSONArray
import org.json.JSONObject

/** Inventario mínimo: huella, apps con nombre y el resto agregado */
data class InventarioMinimo(val huella: String, val apps: List<AppInventario>, val otras: OtrasApps) {
    fun aJson(): JSONObject = JSONObject()
        .put("huella", huella)
        .put("apps", JSONArray().apply { apps.forEach { put(JSONObject().put("paquete", it.paquete).put("sistema", it.sistema).put("oculta", it.oculta).also { o -> it.nombre?.let { n -> o.put("nombre", n) }; it.version?.let { v -> o.put("version", v) } }) } })
        .put("otras", JSONObject().put("total", otras.total).put("sistema", otras.sistema).put("ocultas", otras.ocultas).put("porCategoria", JSONObject().also { o -> otras.porCategoria.toSortedMap().forEach { (c, n) -> o.put(c, n) } }))
}
