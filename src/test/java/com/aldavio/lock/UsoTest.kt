/*
 * Checks that a RETIRAR command makes the unique work uso-retiro upload the day's app usage with
 * each package's catalog category. The test grants usage-stats access and seeds an assignment,
 * usage consent, a notice, an all-day schedule and a one-package catalog. It confirms the notice
 * to learn when recording starts, injects two usage events after that moment and runs the work. It
 * then reads the upload on the fake server.
 */
package com.aldavio.lock

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Process
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.aldavio.lock.Banco.ctx
import com.aldavio.lock.datos.SituacionLocal
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class UsoTest {

    /**
     * Every weekday 1..7 runs from 00:00 to 23:59 in UTC and stays valid far ahead, so the test's
     * current time always falls inside the schedule.
     */
    private val horario = JSONObject().put("huella", "h-1").put("zonaHoraria", "UTC").put("validoHasta", "2099-12-31")
        .put("semana", JSONArray().apply { for (d in 1..7) put(JSONObject().put("dia", d).put("desde", "00:00").put("hasta", "23:59")) })

    private fun evento(tipo: Int, paquete: String, cuando: Long) =
        ShadowUsageStatsManager.EventBuilder.buildEvent().setEventType(tipo).setPackage(paquete).setTimeStamp(cuando).build()

    @Test
    fun alRetirarseSubeElUsoDelDiaConSuCategoria() {
        Banco.registrado()
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_ALLOWED)
        Banco.estado(JSONObject().put("asignacion", JSONObject().put("id", "asig-1").put("desde", "2026-01-01T00:00:00Z"))
            .put("permite", JSONObject().put("uso", true).put("ubicacion", false))
            .put("aviso", JSONObject().put("version", "av-1").put("texto", "Se registra el uso de apps."))
            .put("horario", horario)
            .put("catalogo", JSONArray().put(JSONObject().put("paquete", "com.ejemplo.correo").put("categoria", "CORREO"))))
        Banco.latido()
        // Confirming the notice returns the situation whose first enabled window starts at desde;
        // the events are placed after it so they count.
        val desde = SituacionLocal(ctx).confirmarAviso().habilitado.first().desde
        val usm = shadowOf(ctx.getSystemService(UsageStatsManager::class.java))
        usm.addEvent(evento(UsageEvents.Event.ACTIVITY_RESUMED, "com.ejemplo.correo", desde + 10))
        // Resumed at desde + 10 and paused at desde + 2010 gives 2000 ms in the foreground, which
        // must come out as 2 segundos.
        usm.addEvent(evento(UsageEvents.Event.ACTIVITY_PAUSED, "com.ejemplo.correo", desde + 2_010))
        // Waiting 2100 ms of real time puts the wall clock past the paused event's timestamp
        // before usage is read.
        Thread.sleep(2_100)

        Banco.comando("RETIRAR")
        Banco.latido()
        // single() also asserts that RETIRAR enqueued exactly one uso-retiro work item.
        val retiro = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("uso-retiro").get().single()
        // Marking all constraints met through the test driver lets the work run, and its state is
        // checked as SUCCEEDED right after.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(retiro.id)
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(ctx).getWorkInfoById(retiro.id).get()!!.state)

        val uso = Banco.equipo().getJSONArray("uso").getJSONObject(0)
        assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), uso.getString("dia"))
        val app = uso.getJSONArray("asignaciones").getJSONObject(0).getJSONArray("apps").getJSONObject(0)
        assertEquals("com.ejemplo.correo", app.getString("paquete"))
        assertEquals("CORREO", app.getString("categoria"))
        assertEquals(2, app.getInt("segundos"))
        // After the upload, usoSubidoHasta must have advanced to today's UTC date.
        assertEquals(LocalDate.now(ZoneOffset.UTC), SituacionLocal(ctx).leer().usoSubidoHasta)
    }
}
