/*
 * Arranque de la app bajo Robolectric (su anfitrión aquí) contra stubs/servidor.py:
 *   mvn -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 * Entrega a los componentes de la app los broadcasts e intents reales (aprovisionamiento con
 * boleto, arranque del teléfono), deja que WorkManager corra el latido, abre la actividad del
 * lanzador, cuenta lo que pasa y guarda un PNG de cada pantalla en target/capturas.
 */
package com.aldavio.lock

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.aldavio.lock.Banco.boton
import com.aldavio.lock.Banco.ctx
import com.aldavio.lock.state.LocalState
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes `View.draw` produce real pixels, so the saved PNGs show the screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {

    /**
     * Created when the class is instantiated, relative to the JVM's working directory.
     */
    private val carpeta = File("target/capturas").apply { mkdirs() }

    /**
     * Forces the decor view to exactly 1080×2000 and lays it out before drawing, because an
     * unmeasured view has no size. Then it writes the bitmap as PNG, where the quality argument
     * has no effect.
     */
    private fun captura(nombre: String, a: Activity) {
        val v = a.window.decorView
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 2000)
        val bmp = Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File(carpeta, "$nombre.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  pantalla guardada: ${f.path}")
    }

    @Test
    fun arrancar() {
        Banco.preparar()
        println("servidor de reemplazo en ${Banco.url}")
        val boleto = Banco.boleto()
        println("1. aprovisionamiento como Device Owner con el boleto $boleto")
        Banco.aprovisionar(boleto)
        val estado = LocalState(ctx)
        println("   registrado: deviceId=${estado.deviceId}")

        // Sets brand, assignment, permissions, consents and notice on the server before boot, so
        // the heartbeat in step 3 already sees them.
        Banco.estado(JSONObject()
            .put("marca", JSONObject().put("version", "1").put("nombreVisible", "Transportes Norte")
                .put("colorPrimario", "#0B3D91").put("colorAcento", "#FF6F00").put("colorFondo", "#FFFFFF")
                .put("telefonos", JSONArray().put(JSONObject().put("numero", "+541140000000").put("etiqueta", "Guardia")))
                .put("whatsapp", "+5491100000000").put("mensajeBloqueo", "Este equipo está bloqueado. Llamá a la oficina."))
            .put("asignacion", JSONObject().put("id", "asig-1").put("desde", "2026-01-01T00:00:00Z"))
            .put("permite", JSONObject().put("uso", true).put("ubicacion", false))
            .put("consentimientos", JSONObject().put("usoApps", true).put("ubicacion", false))
            .put("aviso", JSONObject().put("version", "av-1").put("texto", "Durante tu jornada se registra cuánto se usa cada tipo de app.")))
        println("2. arranque del teléfono (BOOT_COMPLETED)")
        // The boot broadcast is limited to this package. Idling the main looper delivers it to the
        // app's receivers.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        println("3. WorkManager corre el latido")
        // Runs only an immediate heartbeat that is already enqueued; with none queued, the server
        // count stays as it was.
        Banco.latir()
        val equipo = Banco.equipo()
        println("   latidos recibidos por el servidor: ${equipo.getInt("latidos")}, diario: ${equipo.getJSONArray("diario").length()} entradas")

        val lanzador = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        println("4. se abre el lanzador: ${lanzador.component?.className}")
        // `setup()` takes the activity through create, start and resume, so its views exist before
        // the capture.
        val panel = Robolectric.buildActivity(PanelActivity::class.java, lanzador).setup().get()
        captura("1-panel", panel)
        boton(panel.window.decorView, "Mis datos")?.performClick()
        // The result is null if the button was not found or the click started nothing. Step 5 is
        // then skipped without failing.
        shadowOf(panel).nextStartedActivity?.let { intento ->
            println("5. Mis datos")
            val misDatos = Robolectric.buildActivity(MisDatosActivity::class.java, intento).setup().get()
            // The capture waits until the copy-request button exists, polling the main looper
            // every 20 ms.
            Banco.esperar { boton(misDatos.window.decorView, "Pedir una copia de mis datos") != null }
            captura("2-mis-datos", misDatos)
        }

        println("6. el servidor manda LOCK")
        val id = Banco.comando("LOCK")
        // The LOCK command only runs once a heartbeat fetches it, so one is queued and run
        // immediately.
        Banco.latido()
        println("   resultado: ${Banco.resultado(id)}")
        // The lock screen is looked for among activities started from the application context, not
        // from the panel. It is captured only if one was started.
        shadowOf(ctx as Application).nextStartedActivity?.let { intento ->
            val lock = Robolectric.buildActivity(LockActivity::class.java, intento).setup().get()
            captura("3-bloqueo", lock)
        }
        println("listo")
    }
}
