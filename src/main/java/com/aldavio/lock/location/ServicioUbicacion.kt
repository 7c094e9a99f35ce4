/*
 * Servicio en primer plano (tipo location) que corre un pedido LOCATE fuera del hilo principal:
 * CommandProcessor.ejecutarLocate busca la posición y manda el resultado al backend.
 */
package com.aldavio.lock.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.aldavio.lock.R
import com.aldavio.lock.command.CommandProcessor
import com.aldavio.lock.diario.Diario
import org.json.JSONObject

class ServicioUbicacion : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val commandId = intent?.getStringExtra(EXTRA_ID)
        if (commandId == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val payload = intent.getStringExtra(EXTRA_PAYLOAD)?.let { runCatching { JSONObject(it) }.getOrNull() }
        runCatching { enPrimerPlano() }
            .onFailure { Diario.w(this, "locate.sin_primer_plano", JSONObject().put("error", it.javaClass.simpleName)) }
        Thread {
            try {
                CommandProcessor(this).ejecutarLocate(commandId, payload)
            } catch (t: Throwable) {
                Diario.e(this, "locate.excepcion", JSONObject().put("commandId", commandId).put("error", t.javaClass.simpleName))
            } finally {
                stopSelf(startId)
            }
        }.start()
        return START_NOT_STICKY
    }

    private fun enPrimerPlano() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(NotificationChannel(CANAL, "Ubicación en curso", NotificationManager.IMPORTANCE_LOW))
        }
        val n = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_launcher_mono)
            .setContentTitle(getString(R.string.ubicacion_titulo))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }

    companion object {
        private const val CANAL = "ubicacion_servicio"
        private const val ID = 20998
        private const val EXTRA_ID = "commandId"
        private const val EXTRA_PAYLOAD = "payload"

        fun lanzar(ctx: Context, commandId: String, payload: JSONObject?) {
            val intent = Intent(ctx, ServicioUbicacion::class.java)
                .putExtra(EXTRA_ID, commandId)
                .putExtra(EXTRA_PAYLOAD, payload?.toString())
            ctx.startForegroundService(intent)
        }
    }
}
