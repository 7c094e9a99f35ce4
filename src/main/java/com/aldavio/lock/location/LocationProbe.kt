/*
 * Pide una posición al sistema: primero la última conocida si es reciente, si no una posición
 * actual con tope de espera. Devuelve el fix o el motivo por el que no lo hubo.
 */
package com.aldavio.lock.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class LocationProbe(context: Context) {

    private val ctx = context.applicationContext

    data class Fix(val lat: Double, val lng: Double, val precisionM: Float?, val ts: Long, val proveedor: String?) {
        fun toJson(): JSONObject = JSONObject().put("lat", lat).put("lng", lng)
            .put("precisionM", precisionM?.toDouble() ?: JSONObject.NULL).put("ts", ts)
            .put("proveedor", proveedor ?: JSONObject.NULL)
    }

    /** [fix] null va con [error] (texto) y [codigo] (para el backend). */
    data class Outcome(val fix: Fix?, val detail: JSONObject, val error: String?, val codigo: String?)

    @SuppressLint("MissingPermission")
    fun locate(esperaMs: Long = ESPERA_MS): Outcome {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return Outcome(null, JSONObject(), "sin servicio de ubicación", "sin_servicio")
        val proveedores = lm.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
        val detail = JSONObject().put("proveedores", JSONArray(proveedores))
        if (proveedores.isEmpty()) return Outcome(null, detail, "ubicación apagada", "ubicacion_apagada")
        return try {
            val ahora = System.currentTimeMillis()
            val reciente = proveedores.mapNotNull { lm.getLastKnownLocation(it) }
                .filter { ahora - it.time <= RECIENTE_MS }
                .minByOrNull { it.accuracy }
            if (reciente != null) return Outcome(fix(reciente), detail.put("fuente", "ultima"), null, null)
            val proveedor = if (LocationManager.GPS_PROVIDER in proveedores) LocationManager.GPS_PROVIDER else proveedores.first()
            val listo = CountDownLatch(1)
            var obtenida: Location? = null
            val cancelar = CancellationSignal()
            val hilo = Executors.newSingleThreadExecutor()
            try {
                lm.getCurrentLocation(proveedor, cancelar, hilo) { obtenida = it; listo.countDown() }
                listo.await(esperaMs, TimeUnit.MILLISECONDS)
            } finally {
                cancelar.cancel()
                hilo.shutdown()
            }
            detail.put("fuente", "actual").put("proveedor", proveedor)
            obtenida?.let { Outcome(fix(it), detail, null, null) }
                ?: Outcome(null, detail, "el teléfono no consiguió la posición", "sin_fix")
        } catch (e: SecurityException) {
            Outcome(null, detail, "sin permiso de ubicación", "sin_permiso")
        }
    }

    private fun fix(l: Location) =
        Fix(l.latitude, l.longitude, if (l.hasAccuracy()) l.accuracy else null, l.time, l.provider)

    companion object {
        private const val ESPERA_MS = 60_000L
        private const val RECIENTE_MS = 120_000L
    }
}
