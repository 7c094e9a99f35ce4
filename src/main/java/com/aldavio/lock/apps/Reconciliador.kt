/*
 * Re-applies the stored app policy through PolicyEnforcer and reacts to newly installed apps.
 * reconciliar reads the stored policy and whether the current moment falls inside the working day,
 * then passes the same policy as both first arguments to aplicarPolitica. alInstalarApp runs
 * reconciliar and, when the new package ends up hidden, shows a notice, records the attempt and
 * enqueues an immediate heartbeat.
 */
package com.aldavio.lock.apps

import android.content.Context
import com.aldavio.lock.R
import com.aldavio.lock.aviso.Avisos
import com.aldavio.lock.datos.SituacionLocal
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.work.HeartbeatWorker
import org.json.JSONObject

/**
 * Reaplica la política de apps GUARDADA según la situación local (jornada).
 * Solo actúa como Device Owner.
 */
object Reconciliador {

    /** Reaplica desde el guardado. true si hay Device Owner y política guardada. */
    fun reconciliar(ctx: Context): Boolean {
        val enforcer = PolicyEnforcer(ctx)
        // Returns false when the app is not device owner or no policy is stored. true means an
        // application was attempted, even if it failed.
        if (!enforcer.isDeviceOwner()) return false
        val politica = PoliticaApps(ctx).actual() ?: return false
        val jornada = SituacionLocal(ctx).leer().enJornada(System.currentTimeMillis())
        // Un fallo al aplicar no se propaga: solo se anota el tipo de error en el diario.
        val error = runCatching { enforcer.aplicarPolitica(politica, politica, jornada) }.exceptionOrNull()
        if (error != null) {
            Diario.e(ctx, "reconciliar.fallo", JSONObject().put("error", error.javaClass.simpleName))
        }
        return true
    }

    /**
     * Al instalarse `paquete` con una política guardada: reconcilia y, si la app queda
     * bloqueada o fuera de lo permitido (solo preinstaladas), registra el intento.
     */
    fun alInstalarApp(ctx: Context, paquete: String) {
        // With no stored policy, nothing is reconciled or recorded.
        val politica = PoliticaApps(ctx).actual() ?: return
        val enBloqueo = paquete in politica.bloquear
        reconciliar(ctx)
        // El nombre del paquete solo se registra si está en la lista de bloqueo.
        val conNombre: String? = if (enBloqueo) paquete else null
        // A package is hidden if it is blocked. Under soloPreinstaladas it is also hidden when it
        // is outside the union of base, permitidas, fixed protected and dynamic protected
        // packages. An uncaptured base counts as empty, so any package not in the other sets is
        // hidden.
        val oculta = enBloqueo || (politica.soloPreinstaladas &&
            paquete !in (PoliticaApps(ctx).base() ?: emptySet()) +
                politica.permitidas.orEmpty() +
                CalculoPolitica.PROTEGIDOS_FIJOS +
                PolicyEnforcer(ctx).protegidosDinamicos())
        if (!oculta) return
        if (!enBloqueo) {
            // Aviso de app nueva oculta; un fallo no interrumpe el registro.
            runCatching {
                Avisos.mostrar(
                    ctx, "app-nueva-oculta",
                    ctx.getString(R.string.app_nueva_titulo),
                    ctx.getString(R.string.app_nueva_cuerpo),
                    true,
                )
            }
        }
        // Blocked installs are recorded with the package name and hidden unlisted ones with null.
        // The log notes only whether a name was kept.
        IntentosBloqueados(ctx).registrar(IntentoBloqueado.TIPO_INSTALAR, conNombre)
        Diario.i(
            ctx, "intento.instalar",
            JSONObject().put("enBloqueo", enBloqueo).put("conNombre", conNombre != null),
        )
        HeartbeatWorker.enqueueImmediate(ctx)
    }
}
