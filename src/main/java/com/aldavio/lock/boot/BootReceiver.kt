/*
 * Runs on each boot broadcast. It logs the intent action, reapplies the baseline policy when the
 * app is device owner, and then lets a pending wipe retry end the work. Only when no wipe is
 * retried does it republish the persistent notification, reconcile apps, reopen the lock screen if
 * local state is restricted, and schedule the immediate and periodic heartbeats.
 */
package com.aldavio.lock.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.aldavio.lock.LockActivity
import com.aldavio.lock.Registrar
import com.aldavio.lock.apps.Reconciliador
import com.aldavio.lock.aviso.NotificacionPersistente
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.work.Borrado
import com.aldavio.lock.work.HeartbeatWorker

import org.json.JSONObject

/**
 * Arranque del telefono. Un borrado pendiente tiene prioridad: si se reintenta, no se
 * hace nada mas. De lo contrario se vuelve a aplicar la politica, se republican las
 * superficies y se agenda el latido.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Rastro de cada arranque en el diario.
        Diario.i(context, "arranque_del_telefono", JSONObject().put("accion", intent.action))

        val enforcer = PolicyEnforcer(context)
        // The baseline runs before the wipe check, so it is reapplied even when a wipe retry ends
        // the method, and any failure in it is swallowed.
        if (enforcer.isDeviceOwner()) runCatching { enforcer.applyBaseline() }

        // If the wipe check throws, it counts as false, so boot continues along the normal path.
        val borrando = runCatching { Borrado.reintentarSiHace(context) }.getOrDefault(false)
        if (borrando) return

        // Cada paso va aislado: un fallo en uno no impide los siguientes.
        runCatching { NotificacionPersistente.publicar(context) }
        runCatching { Reconciliador.reconciliar(context) }
        if (LocalState(context).restricted) LockActivity.launch(context)

        runCatching { Registrar.ensure(context) }
        // Latido inmediato y periodico.
        HeartbeatWorker.enqueueImmediate(context)
        HeartbeatWorker.enqueuePeriodic(context)
    }
}
