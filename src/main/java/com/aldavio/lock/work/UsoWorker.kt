/*
 * Schedules and runs the upload of pending usage data through WorkManager. The three companion
 * entry points enqueue the same worker under different unique names, and each one requires a
 * connected network and uses exponential backoff starting at 15 minutes. Only the withdrawal
 * request passes incluirHoy=true in its input data. doWork reads that flag, calls
 * SubidaUso.subirPendientes, and maps its result onto WorkManager outcomes. cancelar removes all
 * three unique names.
 */
package com.aldavio.lock.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.uso.SubidaUso
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Telemetría de uso. Sube el uso pendiente por WorkManager, con red y con
 * reintentos de backoff exponencial.
 *
 * Tres disparadores, todos el mismo trabajo:
 *  - **Periódico** (`programar`, 24 h, KEEP): sube lo pendiente sin `incluirHoy`.
 *  - **Al retirar** (`alRetirar`): trabajo único REPLACE con `incluirHoy=true`
 *    para que el uso de HOY también se suba.
 *  - **Manual** (`ahora`, KEEP).
 *
 * Si no hay credencial el job termina con éxito.
 */
class UsoWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        // Con el dispositivo retirado no hay nada que subir.
        if (LocalState(ctx).retirado) return Result.success()
        // If the key is absent, this defaults to false, so periodic and manual runs leave today's
        // usage out.
        val incluirHoy = inputData.getBoolean(INCLUIR_HOY, false)
        // Any Throwable is logged by its class name only and turned into REINTENTAR, so a crash
        // becomes a backoff retry rather than a failed job.
        val resultado = try {
            SubidaUso.subirPendientes(ctx, incluirHoy)
        } catch (t: Throwable) {
            Diario.e(ctx, "uso.excepcion", JSONObject().put("error", t.javaClass.simpleName))
            SubidaUso.Resultado.REINTENTAR
        }
        // A missing credential counts as success, so it stops retries instead of repeating them.
        // With exponential backoff from 15 minutes, retries wait roughly 15, 30 and then 60
        // minutes.
        return when (resultado) {
            SubidaUso.Resultado.LISTO, SubidaUso.Resultado.SIN_CREDENCIAL -> Result.success()
            SubidaUso.Resultado.REINTENTAR -> Result.retry()
        }
    }

    companion object {
        /**
         * Separate unique names keep the triggers independent, so KEEP on one name never blocks a
         * request under another.
         */
        private const val UNICO_DIARIO = "uso-diario"
        private const val UNICO_AHORA = "uso-ahora"
        private const val UNICO_RETIRO = "uso-retiro"
        private const val INCLUIR_HOY = "incluirHoy"

        private fun conRed() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Programa la subida diaria. `KEEP` conserva la que ya esté agendada. */
        fun programar(context: Context) {
            // With KEEP, calling programar again neither resets the 24-hour period nor adds a
            // second periodic job.
            val req = PeriodicWorkRequestBuilder<UsoWorker>(24, TimeUnit.HOURS)
                .setConstraints(conRed())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNICO_DIARIO, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        /** Sube el uso pendiente sin esperar al ciclo diario. */
        fun ahora(context: Context) {
            val req = OneTimeWorkRequestBuilder<UsoWorker>()
                .setConstraints(conRed())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .build()
            // With KEEP, calling ahora while a run under this name is still pending or running has
            // no effect.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNICO_AHORA, ExistingWorkPolicy.KEEP, req)
        }

        /** Subida en el momento del retiro, incluyendo HOY. REPLACE: si ya hay un
         *  intento encolado, se sustituye por este. */
        fun alRetirar(context: Context) {
            val req = OneTimeWorkRequestBuilder<UsoWorker>()
                .setConstraints(conRed())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .setInputData(Data.Builder().putBoolean(INCLUIR_HOY, true).build())
                .build()
            // REPLACE cancels any withdrawal upload already queued, so the newest request and its
            // input data are the ones that run.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNICO_RETIRO, ExistingWorkPolicy.REPLACE, req)
        }

        /** Cancela toda la programación del uso. Los errores se ignoran. */
        fun cancelar(context: Context) {
            // Every failure, including one from getInstance, is swallowed, so callers get no
            // signal when cancellation did not happen.
            try {
                val wm = WorkManager.getInstance(context)
                wm.cancelUniqueWork(UNICO_DIARIO)
                wm.cancelUniqueWork(UNICO_AHORA)
                wm.cancelUniqueWork(UNICO_RETIRO)
            } catch (_: Throwable) {}
        }
    }
}
