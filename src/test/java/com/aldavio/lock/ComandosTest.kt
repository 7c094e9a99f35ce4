/*
 * Robolectric tests that send the app's remote commands through the Banco helper and check the
 * result the fake server holds for each command id. Most tests register a device, queue a command
 * by type with an optional JSON payload, trigger one heartbeat and read the result. Each test then
 * checks side effects on the device: local state, the activity or service started, the alarm
 * volume, or the server-side device diary. Commands whose work happens outside the heartbeat start
 * the involved service by hand and poll for the result.
 */
package com.aldavio.lock

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import com.aldavio.lock.Banco.ctx
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.location.ServicioUbicacion
import com.aldavio.lock.state.LocalState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ComandosTest {

    /**
     * Runs one command in a single pass: the id from comando is looked up with resultado right
     * after one latido, so a command that produces no result within that heartbeat fails here with
     * its type in the message.
     */
    private fun correr(tipo: String, payload: JSONObject? = null): JSONObject {
        val id = Banco.comando(tipo, payload)
        Banco.latido()
        return Banco.resultado(id) ?: error("sin resultado para $tipo")
    }

    @Test
    fun pingYAvisoDevuelvenSuResultado() {
        Banco.registrado()
        val ping = correr("PING")
        assertTrue(ping.getBoolean("ok"))
        // A successful PING must carry a non-empty snapshot object.
        assertTrue(ping.getJSONObject("snapshot").length() > 0)
        val aviso = correr("AVISO", JSONObject().put("titulo", "Hola").put("mensaje", "Reunión a las 10"))
        assertTrue(aviso.getBoolean("ok"))
        // An AVISO with a titulo but no mensaje is expected to come back with ok false.
        assertFalse(correr("AVISO", JSONObject().put("titulo", "Sin cuerpo")).getBoolean("ok"))
    }

    @Test
    fun lockMuestraLaPantallaYUnlockLaLibera() {
        Banco.registrado()
        val lock = correr("LOCK")
        assertEquals("RESTRICTED", lock.getString("current"))
        assertTrue(LocalState(ctx).restricted)
        // nextStartedActivity takes the latest start recorded by the shadow application, which
        // LOCK must have aimed at LockActivity.
        val abierta = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(LockActivity::class.java.name, abierta.component?.className)
        val unlock = correr("UNLOCK")
        assertEquals("UNRESTRICTED", unlock.getString("current"))
        assertFalse(LocalState(ctx).restricted)
    }

    @Test
    fun sinSerDuenioLockNoSeAplica() {
        // duenio = false plus a fresh boleto gives a provisioned device that is not device owner,
        // so LOCK must answer no_es_dueno and leave restricted false.
        Banco.preparar(duenio = false)
        Banco.aprovisionar(Banco.boleto())
        val lock = correr("LOCK")
        assertEquals("no_es_dueno", lock.getString("error"))
        assertFalse(LocalState(ctx).restricted)
    }

    @Test
    fun beepSuenaYBeepStopDevuelveElVolumen() {
        Banco.registrado()
        val am = ctx.getSystemService(AudioManager::class.java)
        // Starting from volume 2 lets the test see BEEP raise the alarm stream to its maximum and
        // BEEP_STOP bring it back to exactly 2.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        // El tono de alarma del equipo, que el MediaPlayer de Robolectric puede abrir.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(60_000, 0))
        val beep = correr("BEEP", JSONObject().put("segundos", 5))
        // Passing the whole result as the message shows the error payload if ok is false.
        assertTrue(beep.toString(), beep.getBoolean("ok"))
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
        val stop = correr("BEEP_STOP")
        // BEEP_STOP reports through snapshot.beep.estabaSonando whether the tone was still playing
        // when stopped.
        assertTrue(stop.getJSONObject("snapshot").getJSONObject("beep").getBoolean("estabaSonando"))
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun frpSetPoneElMuroDeCuenta() {
        Banco.registrado()
        val frp = correr("FRP_SET", JSONObject().put("accountIds", JSONArray().put("1234567890")))
        assertTrue(frp.toString(), frp.getBoolean("ok"))
        assertTrue(frp.getJSONObject("snapshot").getJSONObject("frp").getBoolean("active"))
        // An empty accountIds array is rejected with ok false.
        assertFalse(correr("FRP_SET", JSONObject().put("accountIds", JSONArray())).getBoolean("ok"))
    }

    @Test
    fun locateDevuelveLaPosicionAlServidor() {
        Banco.registrado()
        // Server state allowing ubicacion is what separates this test from the sin_consentimiento
        // case below.
        Banco.estado(JSONObject().put("permite", JSONObject().put("uso", false).put("ubicacion", true)))
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -34.6; longitude = -58.4; accuracy = 8f; time = System.currentTimeMillis()
        })
        // LOCATE can't use correr because the heartbeat only starts ServicioUbicacion; the result
        // appears after the test creates and starts that service itself, so it polls with esperar.
        val id = Banco.comando("LOCATE", JSONObject().put("fueraDeJornada", true).put("pedidoPor", "Ana").put("motivo", "Robo"))
        Banco.latido()
        val intento = shadowOf(ctx as Application).nextStartedService
        assertEquals(ServicioUbicacion::class.java.name, intento.component?.className)
        Robolectric.buildService(ServicioUbicacion::class.java, intento).create().startCommand(0, 1)
        Banco.esperar { Banco.resultado(id) != null }
        val r = Banco.resultado(id)!!
        assertTrue(r.toString(), r.getBoolean("ok"))
        // The latitude must match the simulated GPS fix within 1e-6.
        assertEquals(-34.6, r.getJSONObject("location").getDouble("lat"), 1e-6)
    }

    @Test
    fun sinConsentimientoLocateNoUbica() {
        Banco.registrado()
        // With no estado call there is no location permission, so the started service must answer
        // sin_consentimiento while the device keeps its deviceId.
        val id = Banco.comando("LOCATE", JSONObject().put("fueraDeJornada", true))
        Banco.latido()
        Robolectric.buildService(ServicioUbicacion::class.java, shadowOf(ctx as Application).nextStartedService)
            .create().startCommand(0, 1)
        Banco.esperar { Banco.resultado(id) != null }
        assertEquals("sin_consentimiento", Banco.resultado(id)!!.getString("error"))
        assertNotNull(LocalState(ctx).deviceId)
    }

    @Test
    fun borrarInformaAntesDeBorrarYElArranqueReintenta() {
        Banco.registrado()
        val id = Banco.comando("BORRAR", JSONObject().put("quitarMuro", true))
        Banco.latido()
        // BORRAR reports ok before erasing, and leaves its command id in borradoPendiente together
        // with the quitarMuro flag.
        assertTrue(Banco.resultado(id)!!.getBoolean("ok"))
        assertEquals(id, LocalState(ctx).borradoPendiente)
        assertTrue(LocalState(ctx).borradoQuitarMuro)

        // A boot broadcast limited to the app's own package, with the main looper drained so the
        // receiver runs, must leave a borrar.reintento entry in the server's diario once
        // Diario.vaciar has run.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        Diario.vaciar(ctx)
        assertTrue(Banco.equipo().getJSONArray("diario").toString().contains("borrar.reintento"))
    }
}
