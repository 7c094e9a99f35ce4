/*
 * Hace sonar el equipo por el canal de alarma al volumen máximo durante unos segundos. El volumen
 * previo queda en LocalState hasta devolverlo, así que si el proceso muere en medio, el próximo
 * latido lo repara con repararVolumenPendiente.
 */
package com.aldavio.lock.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.Ringtone
import android.os.Handler
import android.os.Looper
import com.aldavio.lock.state.LocalState
import org.json.JSONObject

object AlarmBeeper {

    private val principal = Handler(Looper.getMainLooper())
    private var sonando: Ringtone? = null
    private val FIN = Any()

    /** Empieza a sonar [segundos] (1 a 300); devuelve {"ok", "segundos"} o {"ok": false, "error"}. */
    @Synchronized
    fun start(ctx: Context, segundos: Int): JSONObject {
        val app = ctx.applicationContext
        val duracion = segundos.coerceIn(1, 300)
        return try {
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val tono = RingtoneManager.getRingtone(app, uri)
                ?: return JSONObject().put("ok", false).put("error", "El equipo no tiene un tono de alarma.")
            sonando?.let { runCatching { it.stop() } }
            val state = LocalState(app)
            // Only the first alarm stores the previous level, so a second start keeps the real one.
            if (state.getVolumenAlarmaPrevio() < 0) state.setVolumenAlarmaPrevio(am.getStreamVolume(AudioManager.STREAM_ALARM))
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            tono.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            tono.play()
            sonando = tono
            // A new start replaces the pending end of an earlier one.
            principal.removeCallbacksAndMessages(FIN)
            principal.postAtTime({ stop(app) }, FIN, android.os.SystemClock.uptimeMillis() + duracion * 1000L)
            JSONObject().put("ok", true).put("segundos", duracion)
        } catch (t: Throwable) {
            JSONObject().put("ok", false).put("error", "${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /** Corta el sonido y devuelve el volumen previo. */
    @Synchronized
    fun stop(ctx: Context): JSONObject {
        val habia = sonando != null
        principal.removeCallbacksAndMessages(FIN)
        sonando?.let { runCatching { it.stop() } }
        sonando = null
        repararVolumenPendiente(ctx)
        return JSONObject().put("ok", true).put("estabaSonando", habia)
    }

    /** Si quedó guardado un volumen previo, lo devuelve y lo borra. */
    fun repararVolumenPendiente(ctx: Context) {
        val state = LocalState(ctx.applicationContext)
        val previo = state.getVolumenAlarmaPrevio()
        if (previo < 0 || sonando != null) return
        val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.setStreamVolume(AudioManager.STREAM_ALARM, previo, 0)
        state.setVolumenAlarmaPrevio(-1)
    }
}
