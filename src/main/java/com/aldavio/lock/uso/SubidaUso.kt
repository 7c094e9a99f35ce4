/*
 * Sube el uso de apps de los días pendientes: por día y por asignación, los segundos de cada app
 * dentro de la jornada en que esa asignación estaba habilitada. Un día queda marcado como subido
 * solo cuando el backend lo acepta.
 */
package com.aldavio.lock.uso

import android.content.Context
import com.aldavio.lock.datos.Catalogo
import com.aldavio.lock.datos.SituacionLocal
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.state.LocalState
import org.json.JSONArray
import org.json.JSONObject

object SubidaUso {

    enum class Resultado { LISTO, SIN_CREDENCIAL, REINTENTAR }

    fun subirPendientes(ctx: Context, incluirHoy: Boolean, ahora: Long = System.currentTimeMillis()): Resultado {
        if (LocalState(ctx).deviceToken == null) return Resultado.SIN_CREDENCIAL
        val situacionLocal = SituacionLocal(ctx)
        val dias = situacionLocal.leer().diasPendientes(ahora, incluirHoy)
        if (dias.isEmpty()) return Resultado.LISTO
        if (!LectorUso.accesoConcedido(ctx)) {
            Diario.w(ctx, "uso.sin_acceso", JSONObject().put("dias", dias.size))
            return Resultado.LISTO
        }
        val backend = BackendClient(ctx)
        val catalogo = Catalogo(ctx)
        for (dia in dias) {
            val porAsignacion = situacionLocal.leer().tramosDeUso(dia, ahora)
            val asignaciones = JSONArray()
            for ((asignacionId, tramos) in porAsignacion) {
                val apps = JSONArray()
                LectorUso.usoEn(ctx, tramos).forEach { (paquete, ms) ->
                    apps.put(JSONObject().put("paquete", paquete).put("categoria", catalogo.categoriaDe(paquete))
                        .put("segundos", ms / 1000))
                }
                asignaciones.put(JSONObject().put("asignacionId", asignacionId).put("apps", apps))
            }
            val resp = backend.subirUso(JSONObject().put("dia", dia.toString()).put("asignaciones", asignaciones))
            when {
                resp.ok -> situacionLocal.cambiar { it.marcarSubido(dia) }
                resp.estado == 401 -> return Resultado.SIN_CREDENCIAL
                else -> return Resultado.REINTENTAR
            }
            Diario.i(ctx, "uso.subido", JSONObject().put("dia", dia.toString()).put("asignaciones", asignaciones.length()))
        }
        return Resultado.LISTO
    }
}
