/*
 * Robolectric UI tests checking that branding sent in the heartbeat state is applied to the lock,
 * panel and personal-data screens. They also check that taps on those screens reach the server.
 * Each test seeds the fake server through Banco.estado, runs a heartbeat, builds the activity and
 * searches its view tree with textos, campo and Banco.boton. Server-side effects are read from
 * Banco.equipo after Banco.latir sends the next heartbeat.
 */
package com.aldavio.lock

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.aldavio.lock.Banco.boton
import com.aldavio.lock.Banco.ctx
import com.aldavio.lock.datos.Situacion
import com.aldavio.lock.datos.SituacionLocal
import com.aldavio.lock.marca.Colores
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
class PantallasTest {

    /**
     * Branding fixture with one phone entry, so the lock screen must build exactly one phone row;
     * the three hex colors feed Colores.paleta for the expected colors.
     */
    private val marca = JSONObject().put("version", "3").put("nombreVisible", "Norte SA")
        .put("colorPrimario", "#0B3D91").put("colorAcento", "#FF6F00").put("colorFondo", "#FFFFFF")
        .put("telefonos", JSONArray().put(JSONObject().put("numero", "+5491112345678").put("etiqueta", "Guardia")))
        .put("whatsapp", "+5491100000000").put("mensajeBloqueo", "Devolvé el equipo a la oficina")

    /**
     * Depth-first collection of every TextView's text; buttons and EditTexts count too because
     * they extend TextView, and other views add nothing.
     */
    private fun textos(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * The EditText check comes before ViewGroup, so the first EditText in depth-first order is
     * returned, or null when there is none.
     */
    private fun campo(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { campo(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun laMarcaDelLatidoPintaLaPantallaDeBloqueoYUnlockLaCierra() {
        Banco.registrado()
        Banco.estado(JSONObject().put("marca", marca))
        Banco.comando("LOCK")
        Banco.latido()
        val intento = shadowOf(ctx as Application).nextStartedActivity
        // The intent LOCK started is replayed into a real activity; setup runs it through create,
        // start and resume.
        val lock = Robolectric.buildActivity(LockActivity::class.java, intento).setup().get()
        assertTrue(shadowOf(lock).isLockTask)
        val admin = ComponentName(ctx, DeviceAdminReceiver::class.java)
        // Lock task must be running and the app's package must be on the lock-task list of the
        // DeviceAdminReceiver admin.
        assertTrue(ctx.packageName in ctx.getSystemService(DevicePolicyManager::class.java).getLockTaskPackages(admin))
        // El logo bajado del servidor reemplaza al nombre.
        val logo = lock.findViewById<ImageView>(R.id.logo)
        assertEquals(2, (logo.drawable as BitmapDrawable).bitmap.width)
        // The logo's content description must still carry nombreVisible.
        assertTrue(logo.contentDescription.contains("Norte SA"))
        assertEquals(View.GONE, lock.findViewById<TextView>(R.id.marcaNombre).visibility)
        assertEquals("Devolvé el equipo a la oficina", lock.findViewById<TextView>(R.id.lockMensaje).text.toString())
        assertEquals(1, lock.findViewById<LinearLayout>(R.id.listaTelefonos).childCount)
        assertTrue(lock.findViewById<TextView>(R.id.whatsapp).text.contains("+5491100000000"))
        // Expected colors come from the same Colores.paleta call on the fixture's hex strings
        // instead of fixed numbers, so the check follows how the palette is derived.
        val paleta = Colores.paleta("#0B3D91", "#FF6F00", "#FFFFFF")
        assertEquals(paleta.primario, lock.findViewById<TextView>(R.id.lockTitle).currentTextColor)

        Banco.comando("UNLOCK")
        Banco.latido()
        // UNLOCK delivered by a heartbeat must finish the open activity and leave lock task.
        assertTrue(lock.isFinishing)
        assertFalse(shadowOf(lock).isLockTask)
    }

    @Test
    fun elPanelUsaLaMarcaYEntendidoConfirmaElAviso() {
        Banco.registrado()
        // Adding an asignacion and an aviso makes the panel show the notice text with an Entendido
        // button.
        Banco.estado(JSONObject().put("marca", marca)
            .put("asignacion", JSONObject().put("id", "asig-1").put("desde", "2026-01-01T00:00:00Z"))
            .put("aviso", JSONObject().put("version", "av-1").put("texto", "Se registra el uso de apps en tu jornada.")))
        Banco.latido()
        val panel = Robolectric.buildActivity(PanelActivity::class.java).setup().get()
        val raiz = panel.window.decorView
        // The panel header is nombreVisible followed by " con Relevo".
        assertTrue(textos(raiz).contains("Norte SA con Relevo"))
        // The first child of the content view must have a ColorDrawable background equal to the
        // palette's fondo.
        assertEquals(Colores.paleta("#0B3D91", "#FF6F00", "#FFFFFF").fondo,
            ((raiz.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).background as ColorDrawable).color)
        assertTrue(textos(raiz).contains("Se registra el uso de apps en tu jornada."))

        // Entendido clears avisoPendiente locally and hides the button at once, while the server
        // only gets avisoConfirmado with version av-1 on the next latir.
        boton(raiz, "Entendido")!!.performClick()
        assertNull(SituacionLocal(ctx).leer().avisoPendiente)
        assertFalse(textos(raiz).contains("Entendido"))
        Banco.latir()
        assertEquals("av-1", Banco.equipo().getJSONObject("avisoConfirmado").getString("version"))
        boton(raiz, "Mis datos")!!.performClick()
        assertEquals(MisDatosActivity::class.java.name, shadowOf(panel).nextStartedActivity.component?.className)
    }

    @Test
    fun misDatosMuestraRetiraUnPermisoYPideUnDerecho() {
        Banco.registrado()
        Banco.estado(JSONObject().put("empleado", JSONObject().put("nombre", "Lucía Pérez"))
            .put("consentimientos", JSONObject().put("usoApps", true).put("ubicacion", true))
            .put("permite", JSONObject().put("uso", true).put("ubicacion", true)))
        // An admin read with quien and motivo in the query, URL-encoded, is expected to show on
        // the data screen as text naming both.
        Banco.admin("GET", "/admin/estado?quien=Marta%20(RRHH)&motivo=Auditor%C3%ADa")
        Banco.latido()
        val activity = Robolectric.buildActivity(MisDatosActivity::class.java).setup().get()
        val raiz = activity.window.decorView
        // The data screen fills in asynchronously, so the test polls until the employee name
        // appears.
        Banco.esperar { textos(raiz).any { it.startsWith("Lucía Pérez") } }
        assertTrue(textos(raiz).any { it.contains("Marta (RRHH)") && it.contains("Auditoría") })
        assertTrue(textos(raiz).contains("Ubicación del equipo: Activo"))

        // Counting the withdraw buttons first proves a tap removes exactly one; the first button
        // found withdraws the usage purpose, sent to the server as USO_APPS.
        val antes = textos(raiz).count { it == "Retirar este permiso" }
        boton(raiz, "Retirar este permiso")!!.performClick()
        assertTrue(Situacion.FINALIDAD_USO in SituacionLocal(ctx).leer().revocadas)
        assertEquals(antes - 1, textos(raiz).count { it == "Retirar este permiso" })
        Banco.latir()
        assertEquals("USO_APPS", Banco.equipo().getJSONArray("retiros").getJSONObject(0).getString("finalidad"))

        campo(raiz)!!.setText("Quiero la copia por correo")
        boton(raiz, "Pedir una copia de mis datos")!!.performClick()
        // After the request is sent, the button label gains a parenthesised suffix, which the test
        // waits for before reading derechos.
        Banco.esperar { textos(raiz).any { it.startsWith("Pedir una copia de mis datos (") } }
        val pedido = Banco.equipo().getJSONArray("derechos").getJSONObject(0)
        assertEquals("ACCESO", pedido.getString("tipo"))
        assertEquals("Quiero la copia por correo", pedido.getString("texto"))
    }
}
