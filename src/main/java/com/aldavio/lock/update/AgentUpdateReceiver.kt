/*
 * Handles the status broadcast that PackageInstaller sends for an agent self-update, and ignores
 * any other action. A successful install is only logged through Diario. Any other status,
 * including a pending user action, is logged as an error and recorded as a failure for the target
 * version, with a motive derived from the installer message, and is then followed by a request for
 * an immediate heartbeat.
 */
package com.aldavio.lock.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.work.HeartbeatWorker
import org.json.JSONObject

/**
 * Recibe el resultado de `PackageInstaller.commit` para una actualización del agente.
 *
 *   - [PackageInstaller.STATUS_SUCCESS]: solo se registra.
 *   - [PackageInstaller.STATUS_PENDING_USER_ACTION] o cualquier otro estado: se registra, se
 *     anota el fallo y se encola un heartbeat inmediato.
 */
class AgentUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_INSTALL_STATUS) return

        // A missing status defaults to STATUS_FAILURE, so a broadcast without one is handled as a
        // failed install. A missing target version reads as -1.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val targetVersion = intent.getLongExtra(EXTRA_TARGET_VERSION, -1L)
        val targetName = intent.getStringExtra(EXTRA_TARGET_NAME)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        val detalle = JSONObject().put("estado", status).put("versionObjetivo", targetVersion).put("detalle", message)

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Diario.i(context, "agent.update.success", detalle)
                // Returning here skips both the failure record and the heartbeat.
                return
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                Diario.e(context, "agent.update.user_action_required", detalle)
            else -> Diario.e(context, "agent.update.install_failed", detalle)
        }

        // Runs for every non-success status, passing the target name and the motive that
        // FrenoActualizacion.motivoDe derives from the installer's message.
        AgentUpdater.anotarFallo(context, targetVersion, targetName, FrenoActualizacion.motivoDe(message))

        // Adelanta el latido; un fallo al encolar se ignora.
        runCatching { HeartbeatWorker.enqueueImmediate(context) }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.aldavio.lock.AGENT_UPDATE_STATUS"
        const val EXTRA_TARGET_VERSION = "targetVersion"
        const val EXTRA_TARGET_NAME = "targetVersionName"
    }
}
