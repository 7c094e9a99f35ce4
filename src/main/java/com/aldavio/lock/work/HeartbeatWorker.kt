/*
 * Runs one heartbeat per WorkManager execution: it stops early once retired or after a retried
 * wipe, reapplies policy while device owner, gathers device, FRP, background-health, battery,
 * FCM-token and brand data into one telemetry object, sends it, then applies the returned state,
 * commands, logo, data stream and any offered update. Periodic and one-shot requests share this
 * class and a process-wide lock, so beats never overlap in one process. LocalState's retirado flag
 * is the shared stop signal: it blocks enqueueing and ends a beat at its start or after commands,
 * and retirar pairs it with cancelling both chains and the usage worker.
 */
package com.aldavio.lock.work

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.aldavio.lock.Registrar
import com.aldavio.lock.aviso.NotificacionPersistente
import com.aldavio.lock.command.CommandProcessor
import com.aldavio.lock.datos.DatosDelLatido
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.net.EstadoRemoto
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.policy.SaludEnSegundoPlano
import com.aldavio.lock.sound.AlarmBeeper
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.update.AgentUpdater
import com.aldavio.lock.util.DeviceInfo

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * The heartbeat: periodically tells the backend the device's state and picks up
 * the remote state and pending commands. While the agent is device owner it also
 * re-applies the policy baseline on every beat.
 */
class HeartbeatWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * The lock is held for the whole beat, network call included, so a slow backend makes the
     * other chain's run wait until this one returns.
     */
    override fun doWork(): Result = synchronized(TURNO) { latir() }

    /** Un solo latido a la vez en todo el proceso: `doWork` lo serializa con
     *  [TURNO], tanto el periódico (`heartbeat`) como el inmediato
     *  (`heartbeat-now`). */
    private fun latir(): Result {
        if (LocalState(applicationContext).retirado) {
            // Agente retirado: se cancela lo que quede encolado y no se toca nada más.
            cancelarTodo(applicationContext)
            return Result.success()
        }
        // Reanudar un borrado pendiente; si se reintentó, el latido termina aquí.
        runCatching { Borrado.reintentarSiHace(applicationContext) }
            .onSuccess { if (it) return Result.success() }
        // A wipe attempt that throws is swallowed and the beat goes on; a true result leaves latir
        // through the non-local return inside onSuccess, which also skips the journal flush.
        Registrar.registrarSiFalta(applicationContext, true)
        val state = LocalState(applicationContext)
        val enforcer = PolicyEnforcer(applicationContext)
        val backend = BackendClient(applicationContext)
        val marca = MarcaLocal(applicationContext)

        // Reapply the baseline every heartbeat while we're the owner; a failure
        // doesn't stop the beat.
        if (enforcer.isDeviceOwner()) runCatching { enforcer.applyBaseline() }

        // Keep the persistent notification fresh. Don't let a notify failure kill the beat.
        runCatching { NotificacionPersistente.publicar(applicationContext) }

        // Restore the volume if an alarm left it pending.
        runCatching { AlarmBeeper.repararVolumenPendiente(applicationContext) }

        // Not registered yet: the journal stays stored (vaciar keeps it) until the next beat.
        if (state.deviceId == null) {
            Diario.vaciar(applicationContext)
            return Result.success()
        }

        // Signals gathered BEFORE the network call.
        val frp = enforcer.frpSnapshot()
        val salud = SaludEnSegundoPlano.snapshot(applicationContext)
        Diario.i(applicationContext, "latido.salud", salud)
        // FCM token: it's only marked as sent once the backend answers below.
        val token = Registrar.tokenFcmParaLatido(applicationContext)
        // org.json drops a key when put receives null, so a missing oemUnlockAllowed or health
        // field is left out of telemetry, while battery, token and brand version use
        // JSONObject.NULL to send an explicit null; frpActive defaults to false when absent.
        var telemetry = DeviceInfo.props(applicationContext).put("restricted", state.restricted)
            .put("lockTaskActive", isLockTaskActive(applicationContext))
            .put("isDeviceOwner", enforcer.isDeviceOwner())
            .put("frpActive", frp.optBoolean("active", false))
            .put("oemUnlockAllowed", frp.opt("oemUnlockAllowed"))
            .put("segundoPlanoSano", salud.opt("sano"))
            .put("exentoDeAhorro", salud.opt("exentoDeAhorro"))
            .put("cubetaDeReposo", salud.opt("cubetaDeReposo"))
            .put("policyReport", enforcer.snapshot())
            .put("batteryPct", bateria(applicationContext) ?: JSONObject.NULL)
            .put("fcmToken", token ?: JSONObject.NULL)
            .put("marcaVersion", marca.versionAplicada ?: JSONObject.NULL)

        // Auto-update freeze signal: if reading it fails, the field is simply left out.
        runCatching { AgentUpdater.frenadaParaLatido(applicationContext) }
            .onSuccess { frenada ->
                telemetry = telemetry.put("actualizacionFrenada", frenada?.aJson() ?: JSONObject.NULL)
            }

        // Data stream rides along with the heartbeat. A collector failure is logged
        // but must not take down the beat.
        val entregadoHasta = runCatching { DatosDelLatido.sumar(applicationContext, telemetry) }
            .onFailure { e ->
                Diario.e(applicationContext, "datos.fallo",
                    JSONObject().put("paso", "sumar").put("error", e.javaClass.simpleName))
            }
            .getOrNull()

        // Every collector has added its fields by now; entregadoHasta is kept aside so the data
        // stream is confirmed only after the backend acknowledges this beat.
        val respuesta = backend.heartbeat(telemetry)
        if (respuesta == null) {
            // No answer: retire only if the server rejected the credential (401)
            // and we're not the device owner.
            if (RetiroDelAgente.retirarse(enforcer.isDeviceOwner(), backend.ultimoEstadoLatido == 401)) {
                // Example: not owner and status 401 sets retirado and cancels both chains and the
                // usage worker; owner with 401, or non-owner with any other status, only empties
                // the journal and waits for the next scheduled beat.
                retirar(applicationContext, "credencial_rechazada_sin_device_owner")
            }
            Diario.vaciar(applicationContext)
            return Result.success()
        }
        // Ack'd: ONLY NOW do we mark the token as sent (if it wasn't, we retry on the next beat).
        if (token != null && state.sentFcmToken != token) {
            state.sentFcmToken = token
            Diario.i(applicationContext, "fcm.token_entregado", null)
        }
        // Confirm what the backend received of the data stream; failures are ignored.
        runCatching { DatosDelLatido.latidoEntregado(applicationContext, entregadoHasta) }

        // The same response body is later passed to DatosDelLatido.completar; remote state is
        // applied before any command in this response is handled.
        EstadoRemoto.aplicar(applicationContext, respuesta.cuerpo)

        val processor = CommandProcessor(applicationContext)
        // Commands run in the listed order; the retired flag is checked before each one, and an
        // exception from a handler is not caught here, so it ends the beat before the journal is
        // emptied.
        for (cmd in respuesta.commands) {
            // Stop applying commands once one of them retired the agent.
            if (state.retirado) break
            processor.handle(cmd.type, cmd.commandId, cmd.payload)
        }
        // A command above may have retired the agent: empty the journal and stop.
        if (state.retirado) {
            Diario.vaciar(applicationContext)
            return Result.success()
        }

        // Unlike the data-stream step, the logo and update steps are not wrapped, so an exception
        // from either ends the beat before the journal is emptied.
        EstadoRemoto.completarLogo(applicationContext, backend)
        // Finish the data stream with the response body; failures are ignored.
        runCatching { DatosDelLatido.completar(applicationContext, backend, respuesta.cuerpo) }
        // Apply the agent update if the backend offered one.
        respuesta.agentUpdate?.let { AgentUpdater.applyIfNew(applicationContext, backend, it) }

        Diario.vaciar(applicationContext)
        return Result.success()
    }

    /**
     * Yields 0..100 or null: a negative reading, a value of 101 or more, or any exception from the
     * service lookup becomes null, which telemetry sends as JSON null; for example 87 stays 87 and
     * -1 becomes null.
     */
    private fun bateria(ctx: Context): Int? = runCatching {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        if (pct < 0 || pct >= 101) null else pct
    }.getOrNull()

    @Suppress("DEPRECATION")
    private fun isLockTaskActive(ctx: Context): Boolean {
        // activityManager.isInLockTaskMode is deprecated since API 23; we use lockTaskModeState instead.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Both pinned and locked modes count as active; only LOCK_TASK_MODE_NONE reports false.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    companion object {
        /**
         * These names must match between the enqueue and cancel calls, since WorkManager addresses
         * unique work only by name.
         */
        private const val UNIQUE_PERIODIC = "heartbeat"
        private const val UNIQUE_IMMEDIATE = "heartbeat-now"
        /**
         * A single object per process, so the lock does not coordinate beats running in separate
         * processes.
         */
        private val TURNO = Any()

        /** Latido cadenciado: KEEP, así no se reemplaza una cadena ya encolada.
         *  Para re-afinar el intervalo en vivo se usa [reprogramar]. También
         *  programa [UsoWorker]. */
        fun enqueuePeriodic(context: Context) {
            if (LocalState(context).retirado) return
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodico(context))
            runCatching { UsoWorker.programar(context) }
        }

        /** Re-afinar EN VIVO la cadencia ya programada: UPDATE aplica el
         *  intervalo actual ([LocalState.intervaloLatidoSec]) a la cadena vigente. */
        fun reprogramar(context: Context) {
            if (LocalState(context).retirado) return
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, periodico(context))
        }

        /**
         * The interval floor is 900 seconds, WorkManager's minimum period: a stored 300 becomes
         * 900, while 3600 stays 3600. Runs wait for a connected network.
         */
        private fun periodico(context: Context) = PeriodicWorkRequest.Builder(
            HeartbeatWorker::class.java,
            LocalState(context).intervaloLatidoSec.toLong()
                .coerceAtLeast(DatosDelLatido.INTERVALO_MIN_SEG.toLong()), TimeUnit.SECONDS
        ).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()

        /** Fire an immediate one-shot beat. It doesn't touch the periodic one. */
        fun enqueueImmediate(context: Context) {
            if (LocalState(context).retirado) return
            val req = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // REPLACE cancels any unfinished request under this name, so repeated calls leave only
            // the newest one queued.
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_IMMEDIATE, ExistingWorkPolicy.REPLACE, req)
        }

        /** Retiro del agente: estampa `retirado = true` (que impide volver a
         *  encolar latidos), cancela todo el trabajo y lo anota en el Diario. */
        fun retirar(context: Context, motivo: String) {
            // The flag is stored first, so every enqueue call after this point returns early even
            // if the cancellation below fails.
            LocalState(context).retirado = true
            cancelarTodo(context)
            Diario.i(context, "agente.retirado", JSONObject().put("motivo", motivo))
        }

        /** Cancela las cadenas del latido (periódica + inmediata) y la captura de uso. */
        private fun cancelarTodo(context: Context) {
            // WorkManager errors are swallowed here, while UsoWorker.cancelar sits outside
            // runCatching and runs either way; latir calls this on every run while retired, so the
            // cancelling repeats.
            runCatching {
                val wm = WorkManager.getInstance(context)
                wm.cancelUniqueWork(UNIQUE_PERIODIC)
                wm.cancelUniqueWork(UNIQUE_IMMEDIATE)
            }
            UsoWorker.cancelar(context)
        }
    }
}
