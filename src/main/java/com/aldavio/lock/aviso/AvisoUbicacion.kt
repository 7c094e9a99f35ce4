/*
 * Tells the device user, through a high-importance notification, that their employer looked up the
 * phone's location, who asked for it and why. mostrar first makes sure the channel exists. It
 * returns false when the notification permission or app-level notifications are off. Otherwise it
 * reads the stored brand for the accent color and asks TextosAgente for the body text. Every
 * location notice reuses one fixed notification id, so a newer request replaces the older one in
 * the shade.
 */
package com.aldavio.lock.aviso

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.aldavio.lock.R
import com.aldavio.lock.marca.Colores
import com.aldavio.lock.marca.MarcaLocal

/**
 * Aviso de TRANSPARENCIA: se le informa al trabajador que la empresa consultó la ubicación
 * de su celular, quién lo pidió y por qué.
 *
 * NO pide permisos extra: si el permiso de notificaciones no está concedido, lo omite en
 * silencio.
 *
 * Usa el color de marca de la empresa en la notificación; no se toca el canal fijo de
 * [NotificacionPersistente].
 */
object AvisoUbicacion {

    /**
     * Channel id that Android keeps the channel's user settings under; changing this string makes
     * asegurarCanal create a separate channel.
     */
    const val CANAL = "ubicacion_pedidos"

    /**
     * Publica el aviso de pedido de ubicación. Devuelve true si llegó a publicarse. Nunca
     * lanza; si el permiso de notificaciones falta o hay cualquier error, devuelve false.
     */
    @SuppressLint("MissingPermission")
    fun mostrar(ctx: Context, pedidoPor: String?, motivoTexto: String?, fueraDeJornada: Boolean): Boolean =
        try {
            // The channel is created before the permission check, so it appears in system settings
            // even when posting is refused.
            asegurarCanal(ctx)
            val necesitaPermiso = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            if (necesitaPermiso) {
                false
            } else {
                val nm = NotificationManagerCompat.from(ctx)
                if (!nm.areNotificationsEnabled()) {
                    false
                } else {
                    // A failure reading the stored brand is swallowed and leaves marca null, so
                    // the palette is built from null colors instead of aborting the notice.
                    val marca = runCatching { MarcaLocal(ctx).marca() }.getOrNull()
                    val pal = Colores.paleta(marca?.colorPrimario, marca?.colorAcento, marca?.colorFondo)
                    // fueraDeJornada is passed as the perdido parameter, so true appends the
                    // lost-device sentence to the body.
                    val cuerpo = TextosAgente.cuerpoUbicacion(ctx, pedidoPor, motivoTexto, fueraDeJornada)
                    val n = NotificationCompat.Builder(ctx, CANAL)
                        .setSmallIcon(R.drawable.ic_launcher_mono)
                        .setColor(pal.primario)
                        .setContentTitle(ctx.getString(R.string.ubicacion_titulo))
                        .setShowWhen(true)
                        .setContentText(cuerpo)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_STATUS)
                        .setAutoCancel(true)
                        .build()
                    nm.notify(ID, n)
                    true
                }
            }
        } catch (e: Throwable) {
            false
        }

    fun asegurarCanal(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // An existing channel is left as it is, so later edits to the name or description below do
        // not reach devices that already created it.
        if (nm.getNotificationChannel(CANAL) != null) return
        val canal = NotificationChannel(
            CANAL,
            "Pedidos de ubicación",
            NotificationManager.IMPORTANCE_HIGH
        )
        canal.description = "Avisos de cuándo tu empresa consultó la ubicación de este equipo, " +
            "con quién lo pidió y por qué."
        canal.setShowBadge(true)
        nm.createNotificationChannel(canal)
    }

    // Notificación distinta a la del aviso de la empresa y a la fija del servicio.
    private const val ID = 20999
}
