/*
 * Builds a transparency screen for the worker entirely in code inside a scroll view, and rebuilds
 * it on every resume from the locally stored brand and situation. pintar clears the root and adds,
 * in order, a title, an intro paragraph, either the pending-notice card or a summary of what is
 * recorded, a button to MisDatosActivity and a footer. Confirming the notice stores the
 * confirmation, updates the persistent notification, queues an immediate heartbeat and redraws the
 * screen. If the stored situation then has no pending notice, the recording summary replaces the
 * card. If reading the brand fails, generic texts are shown; if reading the situation fails, a
 * default Situacion is used.
 */
package com.aldavio.lock

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.aldavio.lock.aviso.NotificacionPersistente
import com.aldavio.lock.aviso.TextosAgente
import com.aldavio.lock.datos.Situacion
import com.aldavio.lock.datos.SituacionLocal
import com.aldavio.lock.marca.Colores
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.work.HeartbeatWorker

/**
 * Panel de transparencia para el trabajador: se construye por código con la
 * paleta de la marca y muestra qué registra la empresa según el estado actual
 * (asignación y permisos). Si hay un aviso pendiente, lo muestra en una
 * tarjeta para que el usuario lo confirme.
 */
class PanelActivity : AppCompatActivity() {

    /**
     * Colors come from the stored brand (defaults if it is missing) on first use, and every view
     * below takes its colors from this palette.
     */
    private val paleta by lazy {
        val m = runCatching { MarcaLocal(this).marca() }.getOrNull()
        Colores.paleta(m?.colorPrimario, m?.colorAcento, m?.colorFondo)
    }
    private var manrope: Typeface? = null
    private var manropeFuerte: Typeface? = null
    /**
     * Set in onCreate before onResume first calls pintar, which relies on it being initialized.
     */
    private lateinit var raiz: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If loading fails, both faces stay null and each builder falls back to Typeface.DEFAULT
        // or DEFAULT_BOLD.
        manrope = runCatching { ResourcesCompat.getFont(this, R.font.manrope) }.getOrNull()
        // Derives weight 600, not italic, from the loaded family; any failure leaves only the bold
        // fallback.
        manropeFuerte = manrope?.let { runCatching { Typeface.create(it, 600, false) }.getOrNull() }

        val scroll = ScrollView(this).apply { setBackgroundColor(paleta.fondo) }
        raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(40), dp(24), dp(40))
        }
        scroll.addView(raiz)
        setContentView(scroll)
    }

    override fun onResume() {
        super.onResume()
        // Redrawing here keeps the screen current after returning from MisDatosActivity or any
        // other pause.
        pintar()
    }

    private fun pintar() {
        // Clearing first keeps repeated calls (every resume and every confirmation) from stacking
        // duplicate views.
        raiz.removeAllViews()

        val marca = runCatching { MarcaLocal(this).marca() }.getOrNull()
        val situacion = runCatching { SituacionLocal(this).leer() }.getOrDefault(Situacion())

        titulo(marca?.nombreVisible?.let { "$it con Relevo" } ?: "Relevo")
        parrafo(
            marca?.nombreVisible?.let {
                "Este equipo es de $it y lo administra con Relevo. Acá podés ver qué registra tu empresa y ejercer tus derechos sobre tus datos."
            } ?: "Este equipo lo administra tu empresa con Relevo. Acá podés ver qué registra y ejercer tus derechos sobre tus datos."
        )

        // A pending notice takes the place of the recording summary; the summary only appears once
        // no notice is stored.
        val aviso = situacion.avisoPendiente
        if (aviso != null) tarjetaAviso(aviso.texto)
        else parrafo(estadoDeRegistro(situacion))

        boton("Mis datos") { startActivity(Intent(this, MisDatosActivity::class.java)) }
        pie("Las llamadas de emergencia siguen disponibles en todo momento. Tu empresa nunca ve el contenido de lo que hacés en el equipo.")
    }

    /**
     * No assignment means nothing is recorded. Otherwise the allowed items are joined with "; ":
     * with only uso true, the text has a single phrase and no separator; with both flags false, it
     * reports that nothing is recorded. A non-empty list is followed by the agent's status text
     * for the current time.
     */
    private fun estadoDeRegistro(situacion: Situacion): String {
        if (situacion.asignacion == null) {
            return "Por ahora este equipo no tiene a nadie asignado, así que no se registra nada."
        }
        val quePuede = buildList {
            if (situacion.permite.uso) add("durante tu jornada, cuánto tiempo se usa cada tipo de app (nunca lo que hacés adentro)")
            if (situacion.permite.ubicacion) add("la ubicación del equipo, solo cuando alguien de la empresa la pide y con registro de quién y por qué")
        }.joinToString("; ")
        if (quePuede.isEmpty()) return "Tu empresa no está registrando nada en este momento."
        return "Mientras esté activo, tu empresa puede registrar: $quePuede. " +
            TextosAgente.estadoRegistro(this, situacion, System.currentTimeMillis())
    }

    private fun titulo(texto: String) {
        raiz.addView(TextView(this).apply {
            text = texto
            setTextColor(paleta.primario)
            textSize = 26f
            typeface = manropeFuerte ?: Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(16))
        })
    }

    private fun parrafo(texto: String) {
        raiz.addView(TextView(this).apply {
            text = texto
            setTextColor(paleta.cuerpo)
            textSize = 16f
            typeface = manrope ?: Typeface.DEFAULT
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(0, 0, 0, dp(20))
        })
    }

    private fun pie(texto: String) {
        raiz.addView(TextView(this).apply {
            text = texto
            setTextColor(paleta.pie)
            textSize = 13f
            typeface = manrope ?: Typeface.DEFAULT
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, dp(24), 0, 0)
        })
    }

    /**
     * Card with a heading, the notice text and a full-width 48 dp confirm button; it gets a 20 dp
     * bottom margin like the paragraphs.
     */
    private fun tarjetaAviso(texto: String) {
        val tarjeta = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(paleta.tarjeta)
                cornerRadius = dp(14).toFloat()
            }
            setPadding(dp(18), dp(18), dp(18), dp(18))
        }
        tarjeta.addView(TextView(this).apply {
            text = "Antes de empezar"
            setTextColor(paleta.primario)
            textSize = 15f
            typeface = manropeFuerte ?: Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(8))
        })
        tarjeta.addView(TextView(this).apply {
            text = texto
            setTextColor(paleta.cuerpo)
            textSize = 15f
            typeface = manrope ?: Typeface.DEFAULT
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(0, 0, 0, dp(14))
        })
        tarjeta.addView(Button(this).apply {
            text = "Entendido"
            isAllCaps = false
            setTextColor(paleta.textoSobrePrimario)
            typeface = manropeFuerte ?: Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                setColor(paleta.acento)
                cornerRadius = dp(12).toFloat()
            }
            setOnClickListener { confirmarAviso() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)))
        raiz.addView(tarjeta, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(20) })
    }

    /**
     * Each step is wrapped on its own, so one failing does not skip the others, and the redraw
     * always runs.
     */
    private fun confirmarAviso() {
        runCatching { SituacionLocal(this).confirmarAviso() }
        runCatching { NotificacionPersistente.avisoConfirmado(this) }
        runCatching { HeartbeatWorker.enqueueImmediate(this) }
        pintar()
    }

    /**
     * Outlined style: the fill matches the page background, and the 1 dp border and the text use
     * the accent color.
     */
    private fun boton(texto: String, alTocar: () -> Unit) {
        raiz.addView(Button(this).apply {
            text = texto
            isAllCaps = false
            setTextColor(paleta.acento)
            typeface = manropeFuerte ?: Typeface.DEFAULT_BOLD
            textSize = 16f
            background = GradientDrawable().apply {
                setColor(paleta.fondo)
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), paleta.acento)
            }
            gravity = Gravity.CENTER
            setOnClickListener { alTocar() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 1 dp at density 1.5 gives 1.5 + 0.5 =
     * 2.0, which becomes 2 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
}
