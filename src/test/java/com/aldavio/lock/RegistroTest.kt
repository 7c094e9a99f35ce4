/*
 * Tests device registration with a one-time boleto: a fresh boleto registers and schedules
 * periodic work, a used boleto is dropped without registering, and a boleto stored in LocalState
 * is spent at boot.
 */
package com.aldavio.lock

import android.content.Intent
import android.os.Looper
import com.aldavio.lock.Banco.ctx
import com.aldavio.lock.state.LocalState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistroTest {

    @Test
    fun aprovisionarConBoletoRegistraYProgramaElLatido() {
        val id = Banco.registrado()
        val equipo = Banco.equipo()
        assertEquals(id, equipo.getString("deviceId"))
        assertEquals(ctx.packageName, equipo.getJSONObject("props").getString("paquete"))
        // A consumed boleto must be cleared from LocalState, and periodic work must be scheduled.
        assertNull(LocalState(ctx).boleto)
        assertTrue(Banco.periodico().isNotEmpty())

        // One latir must count as exactly one heartbeat on the server, reporting isDeviceOwner
        // true.
        Banco.latir()
        assertEquals(1, Banco.equipo().getInt("latidos"))
        assertTrue(Banco.equipo().getJSONObject("ultimoLatido").getBoolean("isDeviceOwner"))
    }

    @Test
    fun unBoletoUsadoSeDescartaSinRegistrar() {
        Banco.preparar()
        val boleto = Banco.boleto()
        // Spending the boleto through the admin API first makes aprovisionar find it used, so no
        // deviceId, no stored boleto and no periodic work may remain.
        Banco.admin("POST", "/api/registro", org.json.JSONObject().put("boleto", boleto))
        Banco.aprovisionar(boleto)
        assertNull(LocalState(ctx).deviceId)
        assertNull(LocalState(ctx).boleto)
        assertTrue(Banco.periodico().isEmpty())
    }

    @Test
    fun elArranqueRegistraConElBoletoGuardado() {
        Banco.preparar()
        LocalState(ctx).boleto = Banco.boleto()
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        // The boot receiver runs once the main looper is drained; esperarRegistro then waits for
        // the network registration.
        shadowOf(Looper.getMainLooper()).idle()
        Banco.esperarRegistro()
        assertNotNull(LocalState(ctx).deviceId)
        assertFalse(LocalState(ctx).retirado)
    }
}
