/*
 * Lectura del uso de apps con UsageStatsManager: cuánto estuvo cada app en primer plano dentro de
 * los tramos dados. Solo tiempos por paquete, nunca lo que se hace adentro.
 */
package com.aldavio.lock.uso

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import com.aldavio.lock.jornada.Tramo

object LectorUso {

    /** ¿Tiene el agente el acceso de uso (PACKAGE_USAGE_STATS) concedido? */
    fun accesoConcedido(ctx: Context): Boolean = runCatching {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)

    /** Milisegundos en primer plano por paquete, sumando solo lo que cae dentro de [tramos]. */
    fun usoEn(ctx: Context, tramos: List<Tramo>): Map<String, Long> {
        if (tramos.isEmpty()) return emptyMap()
        val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val desde = tramos.minOf { it.desde }
        val hasta = tramos.maxOf { it.hasta }
        val eventos = usm.queryEvents(desde, hasta)
        val abiertas = HashMap<String, Long>()
        val total = HashMap<String, Long>()
        fun sumar(paquete: String, inicio: Long, fin: Long) {
            val ms = tramos.sumOf { t -> (minOf(fin, t.hasta) - maxOf(inicio, t.desde)).coerceAtLeast(0) }
            if (ms > 0) total[paquete] = (total[paquete] ?: 0L) + ms
        }
        val e = UsageEvents.Event()
        while (eventos.hasNextEvent()) {
            eventos.getNextEvent(e)
            when (e.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> abiertas.putIfAbsent(e.packageName, e.timeStamp)
                UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED ->
                    abiertas.remove(e.packageName)?.let { sumar(e.packageName, it, e.timeStamp) }
            }
        }
        // What is still in the foreground at the end counts up to the end of the window.
        abiertas.forEach { (paquete, inicio) -> sumar(paquete, inicio, hasta) }
        return total
    }
}
