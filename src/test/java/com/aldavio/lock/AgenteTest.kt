/*
 * End-to-end Robolectric tests of the agent against the stub server that Banco starts. Each test
 * first prepares or registers the device. It then acts the way the system would: it sends
 * broadcasts, delivers an FCM push straight to the service, or runs WorkManager heartbeats.
 * Afterwards it reads what the server recorded through `/admin/estado`, or checks `LocalState` and
 * `DevicePolicyManager`. The server's `comandos` entries carry each command's result and acks, so
 * the command tests check both the outcome and whether a command ran at all.
 */
package com.aldavio.lock

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import androidx.work.WorkInfo
import com.aldavio.lock.Banco.ctx
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.fcm.FcmService
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.update.AgentUpdateReceiver
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgenteTest {

    /**
     * Maps a journal array to its `evento` names. `getString` throws if an entry has no `evento`,
     * which fails the test.
     */
    private fun eventos(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it).getString("evento") }

    @Test
    fun elDiarioSeGuardaHastaElRegistroYSeEntregaUnaSolaVez() {
        Banco.preparar()
        Diario.i(ctx, "prueba.antes_del_registro", JSONObject().put("n", 1))
        // Flushing before registration happens while no device is registered yet. The assertions
        // below expect this entry to reach the server exactly once, after provisioning.
        Diario.vaciar(ctx)
        Banco.aprovisionar(Banco.boleto())
        val entregados = eventos(Banco.equipo().getJSONArray("diario"))
        assertEquals(1, entregados.count { it == "prueba.antes_del_registro" })
        assertTrue("registro.ok" in entregados)
        // A second flush after delivery must send nothing again, so the server's journal length
        // stays equal to what was already delivered.
        Diario.vaciar(ctx)
        assertEquals(entregados.size, Banco.equipo().getJSONArray("diario").length())
    }

    @Test
    fun unaCredencialRechazadaRetiraAlAgenteQueNoEsDuenio() {
        // `duenio = false` skips making the app Device Owner, so this agent is not the owner.
        Banco.preparar(duenio = false)
        Banco.aprovisionar(Banco.boleto())
        // The stored token is replaced with one the server never issued. The test expects the next
        // heartbeat to mark the agent retired and to cancel the periodic "heartbeat" work.
        LocalState(ctx).deviceToken = "token-revocado"
        Banco.latido()
        assertTrue(LocalState(ctx).retirado)
        assertTrue(Banco.periodico().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun unaAppBloqueadaQueSeInstalaQuedaSuspendidaYSeInforma() {
        Banco.registrado()
        val politica = JSONObject().put("huella", "pol-1").put("bloquear", JSONArray().put("com.ejemplo.juego"))
            .put("trabajo", JSONArray()).put("horario", "SIEMPRE")
        // `also` runs the heartbeat before `resultado` reads the server. So the APP_POLICY command
        // is fetched and executed first, and its result must have `ok` true.
        assertTrue(Banco.resultado(Banco.comando("APP_POLICY", politica).also { Banco.latido() })!!.getBoolean("ok"))

        // Installs the package through the shadow package manager. Then it sends `PACKAGE_ADDED`
        // to this app only, and idles the main looper so the receiver actually runs.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.ejemplo.juego" })
        ctx.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ejemplo.juego")).setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val admin = ComponentName(ctx, DeviceAdminReceiver::class.java)
        assertTrue(ctx.getSystemService(DevicePolicyManager::class.java).isPackageSuspended(admin, "com.ejemplo.juego"))
        // `latir` only runs an immediate heartbeat that is already enqueued. The report in
        // `intentos` therefore depends on the install handling having queued one.
        Banco.latir()
        assertTrue(Banco.equipo().getJSONArray("intentos").toString().contains("com.ejemplo.juego"))
    }

    @Test
    fun unaActualizacionQueNoEsUnApkQuedaFrenadaYSeInforma() {
        // A temp file holding plain text, so it cannot pass as an APK.
        val apk = File.createTempFile("agente", ".apk").apply { writeText("esto no es un APK") }
        // Registers against a second stub server that offers this file as update version 103.
        Banco.registrado(Banco.levantar("--apk", apk.path, "--apk-version", "103"))
        // The first run drains the already-queued heartbeat and `latido` queues and runs a fresh
        // one. After both runs the last heartbeat must report the update as stopped for
        // versionCode 103.
        Banco.latir()
        Banco.latido()
        val frenada = Banco.equipo().getJSONObject("ultimoLatido").getJSONObject("actualizacionFrenada")
        assertEquals(103, frenada.getInt("versionCode"))

        // Simulates the installer's status broadcast for target 103, failing with a verification
        // message. After the next heartbeat, the halt reason must read VERIFICACION.
        ctx.sendBroadcast(Intent(ctx, AgentUpdateReceiver::class.java).setAction(AgentUpdateReceiver.ACTION_INSTALL_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERIFICATION_FAILURE")
            .putExtra(AgentUpdateReceiver.EXTRA_TARGET_VERSION, 103L))
        shadowOf(Looper.getMainLooper()).idle()
        Banco.latir()
        assertEquals("VERIFICACION",
            Banco.equipo().getJSONObject("ultimoLatido").getJSONObject("actualizacionFrenada").getString("motivo"))
    }

    /**
     * Builds the real FcmService and calls `onMessageReceived` directly with only a data map,
     * without going through FCM.
     */
    private fun push(vararg datos: Pair<String, String>) =
        Robolectric.buildService(FcmService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("relevo@fcm").setData(mapOf(*datos)).build())

    @Test
    fun unPushSincronizaYOtroCorreElComandoQueNombra() {
        Banco.registrado()
        Banco.latir()
        push("type" to "SINCRONIZAR")
        Banco.latir()
        // Two heartbeats in total: the first comes from the run after registration, the second
        // from the one queued by the SINCRONIZAR push.
        assertEquals(2, Banco.equipo().getInt("latidos"))
        val id = Banco.comando("PING")
        // No heartbeat follows this push, so the PING result has to come from the push handling
        // itself.
        push("type" to "PING", "commandId" to id)
        assertTrue(Banco.resultado(id)!!.getBoolean("ok"))
    }

    @Test
    fun unPushConOtroTipoQueElDelServidorNoCorreNada() {
        Banco.registrado()
        val id = Banco.comando("LOCK")
        // The push names the command's id but the wrong type. The test expects no result, no ack
        // and no restriction, so the LOCK does not run.
        push("type" to "UNLOCK", "commandId" to id)
        assertNull(Banco.resultado(id))
        assertEquals(0, Banco.equipo().getJSONArray("comandos").getJSONObject(0).getJSONArray("acks").length())
        assertFalse(LocalState(ctx).restricted)
    }
}
