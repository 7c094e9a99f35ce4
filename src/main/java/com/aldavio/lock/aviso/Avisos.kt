/*
 * Posts a company notice as a branded, high-importance notification that can optionally open the
 * personal-data screen when tapped. mostrar checks the permission and the app-level notification
 * state every time it fires. It trims the title and message through TextoPantalla and uses the
 * brand's display name, or "Aviso", when there is no title. Any failure, including a message that
 * trims to nothing, yields false instead of an exception.
 */
package com.aldavio.lock.aviso

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.aldavio.lock.MisDatosActivity
import com.aldavio.lock.R
import com.aldavio.lock.marca.Colores
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.marca.TextoPantalla
import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Muestra un AVISO de la empresa como notificación con el COLOR de marca. Tocar la
 * notificación puede abrir "Mis datos".
 */
object Avisos {

    const val CANAL = "avisos_empresa"

    fun asegurarCanal(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Returns early when the channel already exists; NotificacionPersistente.pedirConfirmacion
        // also calls this so its reminder can be posted on this channel.
        if (nm.getNotificationChannel(CANAL) != null) return
        val canal = NotificationChannel(
            CANAL,
            "Avisos de la empresa",
            NotificationManager.IMPORTANCE_HIGH
        )
        canal.description = "Avisos de la empresa que administra este equipo con Relevo."
        canal.setShowBadge(true)
        nm.createNotificationChannel(canal)
    }

    /**
     * Muestra el aviso. Devuelve true si se logró publicar. El título y el mensaje se
     * recortan; sin mensaje no se publica nada.
     */
    @SuppressLint("MissingPermission")
    fun mostrar(
        ctx: Context,
        commandId: String,
        titulo: String?,
        mensaje: String,
        abrirMisDatos: Boolean = false
    ): Boolean {
        return try {
            asegurarCanal(ctx)
            // Evaluar permiso al DISPARAR, no asumir otorgado:
            //   - Android 13+: revisar POST_NOTIFICATIONS.
            //   - Además, las notificaciones pueden estar deshabilitadas a nivel de app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return false
            val nm = NotificationManagerCompat.from(ctx)
            if (!nm.areNotificationsEnabled()) return false
            val marca = runCatching { MarcaLocal(ctx).marca() }.getOrNull()
            val pal = Colores.paleta(marca?.colorPrimario, marca?.colorAcento, marca?.colorFondo)
            // The title is cut with a limit of 80 and the message with 500; a null title result
            // falls back to the brand's display name, then to the literal "Aviso".
            val t = TextoPantalla.recortar(titulo, 80) ?: (marca?.nombreVisible ?: "Aviso")
            // A message that recortar reduces to null ends the call here with false, after the
            // permission checks and brand read have already run.
            val m = TextoPantalla.recortar(mensaje, 500) ?: return false
            val b = NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_aviso)
                .setColor(pal.primario) // siempre VISIBLE con la identidad de marca
                .setContentTitle(t)
                .setContentText(m)
                .setStyle(NotificationCompat.BigTextStyle().bigText(m))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
            if (abrirMisDatos) b.setContentIntent(misDatos(ctx))
            // The notification id is derived from the command id, so posting the same command
            // again replaces its earlier notice instead of adding a second one.
            nm.notify(commandId.hashCode(), b.build())
            true
        } catch (e: Throwable) {
            // El aviso es "mejor esfuerzo": cualquier error se traduce en false.
            false
        }
    }

    private fun misDatos(ctx: Context): PendingIntent {
        val intent = Intent(ctx, MisDatosActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 1 keeps this PendingIntent separate from the panel intent in
        // NotificacionPersistente, which uses 0; FLAG_IMMUTABLE is required for PendingIntents on
        // recent Android versions.
        return PendingIntent.getActivity(
            ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
