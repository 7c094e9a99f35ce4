/*
 * Maintains the ongoing, silent notification that shows the device is managed while the agent
 * runs, plus a one-off heads-up that asks the user to read a pending company notice. construir
 * builds the ongoing notification from the stored brand and the stored situation, and TextosAgente
 * supplies its status line. publicar posts it under ID only when the permission and app
 * notifications allow it. pedirConfirmacion posts the reminder on the high-importance Avisos
 * channel under ID_AVISO. avisoConfirmado cancels that reminder and republishes the ongoing
 * notification so its status is read again. publicar, pedirConfirmacion and avisoConfirmado
 * swallow errors, while construir catches them only around its brand and situation reads.
 */
package com.aldavio.lock.aviso

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.aldavio.lock.PanelActivity
import com.aldavio.lock.R
import com.aldavio.lock.datos.Situacion
import com.aldavio.lock.datos.SituacionLocal
import com.aldavio.lock.marca.Colores
import com.aldavio.lock.marca.MarcaLocal

/**
 * Notificación PERSISTENTE que avisa que la empresa administra el equipo mientras el agente
 * está activo. Es un canal con importancia baja (silenciosa) para no interrumpir.
 */
object NotificacionPersistente {

    const val CANAL = "agente_activo"
    /**
     * ID and ID_AVISO differ from each other and from the location notice id, so these three
     * notifications do not replace one another.
     */
    const val ID = 20993
    const val ID_AVISO = 20995

    fun asegurarCanal(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (nm.getNotificationChannel(CANAL) != null) return
        val canal = NotificationChannel(
            CANAL,
            "Equipo administrado",
            NotificationManager.IMPORTANCE_LOW
        )
        canal.description = "Avisa que tu empresa administra este equipo con Relevo mientras el agente está activo."
        canal.setShowBadge(false)
        nm.createNotificationChannel(canal)
    }

    /**
     * Construye la persistente: refleja la SITUACIÓN actual de registro, con el nombre de la
     * empresa y su color de marca si ya están configurados (si no, un texto neutro). Tocarla
     * abre el panel.
     */
    fun construir(ctx: Context): Notification {
        asegurarCanal(ctx)
        val marca = runCatching { MarcaLocal(ctx).marca() }.getOrNull()
        val pal = Colores.paleta(marca?.colorPrimario, marca?.colorAcento, marca?.colorFondo)
        val titulo = TextosAgente.tituloFijo(ctx, marca?.nombreVisible)
        // A failed read or a null situation falls back to the estado_sin_registro text rather than
        // failing the build.
        val situacion = runCatching { SituacionLocal(ctx).leer() }.getOrNull()
        // The status is computed against the clock at build time, so a change of schedule only
        // shows after publicar runs again.
        val estado = situacion?.let { TextosAgente.estadoRegistro(ctx, it, System.currentTimeMillis()) }
            ?: ctx.getString(R.string.estado_sin_registro)
        return NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_launcher_mono)
            .setColor(pal.primario)
            .setContentTitle(titulo)
            .setContentText(estado)
            .setContentIntent(abrirRelevo(ctx))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setShowWhen(false)
            .build()
    }

    /** Abre Relevo (PanelActivity). */
    private fun abrirRelevo(ctx: Context): PendingIntent {
        val intent = Intent(ctx, PanelActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Aviso heads-up "Leé el aviso de tu empresa" con el color de marca. Fire-and-forget:
     * si falta el permiso o las notificaciones están deshabilitadas, se omite en silencio.
     */
    fun pedirConfirmacion(ctx: Context) {
        runCatching {
            // Below Android 13 there is no runtime notification permission, so only the app-level
            // switch is checked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                val nm = NotificationManagerCompat.from(ctx)
                if (nm.areNotificationsEnabled()) {
                    // The reminder borrows the Avisos channel for its high importance, so that
                    // channel must exist before notify.
                    Avisos.asegurarCanal(ctx)
                    val marca = runCatching { MarcaLocal(ctx).marca() }.getOrNull()
                    val pal = Colores.paleta(marca?.colorPrimario, marca?.colorAcento, marca?.colorFondo)
                    val texto = "Antes de que se registre algo en este equipo, tu empresa te pide " +
                        "leer un aviso y confirmarlo. Tocá para leerlo."
                    nm.notify(
                        ID_AVISO,
                        NotificationCompat.Builder(ctx, Avisos.CANAL)
                            .setSmallIcon(R.drawable.ic_launcher_mono)
                            .setColor(pal.primario)
                            .setContentTitle("Leé el aviso de tu empresa")
                            .setContentText(texto)
                            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                            .setContentIntent(abrirRelevo(ctx))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_REMINDER)
                            .setAutoCancel(true)
                            .build()
                    )
                }
            }
        }
    }

    /** Retira el aviso y refresca la persistente. */
    fun avisoConfirmado(ctx: Context) {
        // The cancel runs in its own runCatching so a failure there does not stop the republish.
        runCatching { NotificationManagerCompat.from(ctx).cancel(ID_AVISO) }
        publicar(ctx)
    }

    /**
     * Publica/actualiza la persistente. Sin permiso de notificaciones en 33+ se omite en
     * silencio; cualquier error se ignora.
     */
    fun publicar(ctx: Context) {
        runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                val nm = NotificationManagerCompat.from(ctx)
                // Posting again under the same ID replaces the previous ongoing notification,
                // which is how its status line gets refreshed.
                if (nm.areNotificationsEnabled()) nm.notify(ID, construir(ctx))
            }
        }
    }
}
