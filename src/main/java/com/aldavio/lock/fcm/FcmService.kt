/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored in LocalState, then sent with
 * an immediate heartbeat if the device already has an id, or used to register it if not. Data
 * messages are routed by their "type" key. SINCRONIZAR only enqueues a heartbeat. Any other type
 * needs a commandId, is handed to CommandProcessor, and is followed by a flush of Diario.
 */
package com.aldavio.lock.fcm

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.aldavio.lock.Registrar
import com.aldavio.lock.command.CommandProcessor
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.work.HeartbeatWorker
import org.json.JSONObject

/**
 * Recibe pushes y tokens de FCM.
 *
 * Un push "SINCRONIZAR" encola un heartbeat inmediato; un push con `commandId`
 * se entrega al procesador de comandos.
 */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val state = LocalState(this)
        state.fcmTokenActual = token
        Diario.i(this, "fcm.token_nuevo", null)
        // Si ya hay registro, el nuevo token se envía con un heartbeat inmediato;
        // si no hay, se registra con él.
        if (state.deviceId != null) HeartbeatWorker.enqueueImmediate(this)
        else Registrar.registrarSiFalta(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A message with no "type" data key is dropped at once, with nothing written to Diario.
        val type = message.data["type"] ?: return
        // The sync check comes before the commandId lookup, so a SINCRONIZAR push needs no
        // commandId.
        if (type == TIPO_SINCRONIZAR) {
            Diario.i(this, "push.sincronizar", null)
            HeartbeatWorker.enqueueImmediate(this)
            return
        }
        // A non-sync push without a commandId is dropped silently, and Diario is not flushed for
        // it.
        val commandId = message.data["commandId"] ?: return
        Diario.i(this, "push.recibido", JSONObject().put("tipo", type).put("commandId", commandId))
        // El push solo anuncia el comando; el procesador se encarga del resto.
        CommandProcessor(this).handleDesdePush(type, commandId)
        // Tras procesar el push de comando, el diario se vacía a disco.
        Diario.vaciar(this)
    }

    private companion object {
        const val TIPO_SINCRONIZAR = "SINCRONIZAR"
    }
}
