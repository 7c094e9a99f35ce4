/*
 * "Mis datos": built in code like PanelActivity. It asks the backend for the worker's data off the
 * main thread and shows the lines MisDatosTexto builds from the answer. A revocable permission can
 * be withdrawn (SituacionLocal.revocar, delivered by the next heartbeat) and a rights request sent
 * (MisDatosTexto.pedidoDeDerecho through BackendClient).
 */
package com.aldavio.lock

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.aldavio.lock.datos.MisDatosTexto
import com.aldavio.lock.datos.Situacion
import com.aldavio.lock.datos.SituacionLocal
import com.aldavio.lock.marca.Colores
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.work.HeartbeatWorker
import java.time.ZoneId
import org.json.JSONObject

class MisDatosActivity : AppCompatActivity() {

    private val paleta by lazy {
        val m = runCatching { MarcaLocal(this).marca() }.getOrNull()
        Colores.paleta(m?.colorPrimario, m?.colorAcento, m?.colorFondo)
    }
    private var manrope: Typeface? = null
    private lateinit var raiz: LinearLayout

    /** Última respuesta del servidor; null mientras carga o si no llegó. */
    private var datos: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manrope = runCatching { ResourcesCompat.getFont(this, R.font.manrope) }.getOrNull()
        val scroll = ScrollView(this).apply { setBackgroundColor(paleta.fondo) }
        raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(40), dp(24), dp(40))
        }
        scroll.addView(raiz)
        setContentView(scroll)
        cargar()
    }

    /** Pide los datos fuera del hilo principal y vuelve a pintar con lo que llegó. */
    private fun cargar() {
        pintar("Cargando tus datos…")
        Thread {
            val r = runCatching { BackendClient(applicationContext).misDatos() }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                datos = r?.cuerpo?.takeIf { r.ok }
                pintar(if (datos == null) "No pudimos traer tus datos ahora. Probá de nuevo más tarde." else null)
            }
        }.start()
    }

    private fun pintar(estado: String?) {
        raiz.removeAllViews()
        texto("Mis datos", 26f, paleta.primario, fuerte = true)
        estado?.let { texto(it, 16f, paleta.cuerpo) }
        val d = datos ?: return
        val zona = MisDatosTexto.zona(d)
        MisDatosTexto.encabezado(d)?.let { texto(it, 16f, paleta.cuerpo) }
        MisDatosTexto.equipo(d, zona)?.let { texto(it, 16f, paleta.cuerpo) }
        MisDatosTexto.avisoConfirmado(d, zona)?.let { texto(it, 15f, paleta.cuerpo) }
        MisDatosTexto.appsBloqueadas(d)?.let { texto(it, 15f, paleta.cuerpo) }
        seccion("Uso de apps esta semana", MisDatosTexto.usoSemana(d))
        seccion("Pedidos de ubicación", MisDatosTexto.pedidos(d, zona))
        seccion("Quién consultó tus datos", MisDatosTexto.consultas(d, zona))
        permisos(d, zona)
        seccion("Lo que ya pediste", MisDatosTexto.solicitudes(d, zona))
        derechos(d)
    }

    /**
     * Cada permiso que informa el servidor, con su estado; los revocables que siguen activos
     * tienen un botón para retirarlos.
     */
    private fun permisos(d: JSONObject, zona: ZoneId?) {
        val permisos = MisDatosTexto.permisos(d)
        if (permisos.isEmpty()) return
        texto("Permisos", 18f, paleta.primario, fuerte = true)
        val situacion = runCatching { SituacionLocal(this).leer() }.getOrDefault(Situacion())
        for ((finalidad, permiso) in permisos) {
            val retirado = finalidad in situacion.revocadas
            val otorgado = permiso.otorgado && !retirado
            val estado = MisDatosTexto.estadoPermiso(otorgado, retirado, permiso, zona)
            texto("${NOMBRE_FINALIDAD[finalidad] ?: finalidad}: $estado", 15f, paleta.cuerpo)
            if (otorgado && permiso.revocable && finalidad in Situacion.FINALIDADES_REVOCABLES) {
                boton("Retirar este permiso") {
                    runCatching { SituacionLocal(this).revocar(finalidad) }
                    runCatching { HeartbeatWorker.enqueueImmediate(this) }
                    pintar("Listo: el permiso se retira en el próximo contacto con tu empresa.")
                }
            }
        }
    }

    /** Un campo para el detalle y un botón por cada derecho que se puede pedir. */
    private fun derechos(d: JSONObject) {
        texto("Tus derechos", 18f, paleta.primario, fuerte = true)
        val detalle = EditText(this).apply {
            hint = "Contá lo que necesitás (opcional)"
            setTextColor(paleta.cuerpo)
        }
        raiz.addView(detalle)
        for (tipo in MisDatosTexto.DERECHOS_PEDIBLES) {
            val plazo = MisDatosTexto.plazoDias(d, tipo)?.let { " Tu empresa tiene $it días para responder." } ?: ""
            texto((MisDatosTexto.AYUDA_DERECHO[tipo] ?: "") + plazo, 14f, paleta.pie)
            boton(MisDatosTexto.NOMBRE_DERECHO[tipo] ?: tipo) { pedir(tipo, detalle.text?.toString()) }
        }
    }

    private fun pedir(tipo: String, detalle: String?) {
        val pedido = MisDatosTexto.pedidoDeDerecho(tipo, detalle)
        Thread {
            val r = runCatching { BackendClient(applicationContext).pedirDerecho(pedido) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (r?.ok == true) cargar()
                else pintar("No se pudo enviar el pedido. Probá de nuevo más tarde.")
            }
        }.start()
    }

    private fun seccion(titulo: String, lineas: List<String>) {
        if (lineas.isEmpty()) return
        texto(titulo, 18f, paleta.primario, fuerte = true)
        lineas.forEach { texto(it, 15f, paleta.cuerpo) }
    }

    private fun texto(t: String, tam: Float, color: Int, fuerte: Boolean = false) {
        raiz.addView(TextView(this).apply {
            text = t
            textSize = tam
            setTextColor(color)
            typeface = if (fuerte) Typeface.create(manrope ?: Typeface.DEFAULT, Typeface.BOLD) else manrope ?: Typeface.DEFAULT
            setPadding(0, 0, 0, dp(12))
        })
    }

    private fun boton(t: String, alTocar: () -> Unit) {
        raiz.addView(Button(this).apply {
            text = t
            isAllCaps = false
            setTextColor(paleta.acento)
            background = GradientDrawable().apply {
                setColor(paleta.fondo)
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), paleta.acento)
            }
            setOnClickListener { alTocar() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        val NOMBRE_FINALIDAD = mapOf(
            Situacion.FINALIDAD_USO to "Uso de apps en tu jornada",
            Situacion.FINALIDAD_UBICACION to "Ubicación del equipo",
            Situacion.FINALIDAD_ALOJAMIENTO to "Guardar tus datos fuera del país",
        )
    }
}
