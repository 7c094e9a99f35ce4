package com.aldavio.lock

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.aldavio.lock.Banco.ctx
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.state.LocalState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgenteTest {

    private fun eventos(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it).getString("evento") }

    @Test
    fun elDiarioSeGuardaHastaElRegistroYSeEntregaUnaSolaVez() {
        Banco.preparar()
        Diario.i(ctx, "prueba.antes_del_registro", JSONObject().put("n", 1))
        Diario.vaciar(ctx)
        Banco.aprovisionar(Banco.boleto())
        val entregados = eventos(Banco.equipo().getJSONArray("diario"))
        assertEquals(1, entregados.count { it == "prueba.antes_del_registro" })
        assertTrue("registro.ok" in entregados)
        Diario.vaciar(ctx)
        assertEquals(entregados.size, Banco.equipo().getJSONArray("diario").length())
    }

    @Test
    fun unaCredencialRechazadaRetiraAlAgenteQueNoEsDuenio() {
        Banco.preparar(duenio = false)
        Banco.aprovisionar(Banco.boleto())
        LocalState(ctx).deviceToken = "token-revocado"
        Banco.latido()
        assertTrue(LocalState(ctx).retirado)
        assertTrue(Banco.periodico().all { it.state == androidx.work.WorkInfo.State.CANCELLED })
    }

    @Test
    fun unaAppBloqueadaQueSeInstalaQuedaSuspendidaYSeInforma() {
        Banco.registrado()
        val politica = JSONObject().put("huella", "pol-1").put("bloquear", JSONArray().put("com.ejemplo.juego"))
            .put("trabajo", JSONArray()).put("horario", "SIEMPRE")
        assertTrue(Banco.resultado(Banco.comando("APP_POLICY", politica).also { Banco.latido() })!!.getBoolean("ok"))

        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.ejemplo.juego" })
        ctx.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ejemplo.juego")).setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val admin = ComponentName(ctx, DeviceAdminReceiver::class.java)
        assertTrue(ctx.getSystemService(DevicePolicyManager::class.java).isPackageSuspended(admin, "com.ejemplo.juego"))
        Banco.latir()
        assertTrue(Banco.equipo().getJSONArray("intentos").toString().contains("com.ejemplo.juego"))
    }
}
