/*
 * Shows a full-screen lock screen while the device is held in lock-task mode, and gives the rest
 * of the app static entry points to launch, repaint or dismiss it. The instance registers itself
 * in `live` when it resumes and clears it when it is destroyed, so `refrescar` and `dismiss` act
 * on a resumed screen and otherwise do nothing or jump straight to another home app. Each `pintar`
 * pass reads the local brand, rebuilds the palette, then paints colours, header, texts and contact
 * card as separately guarded steps. Taps on phone rows or the emergency button open the dialer,
 * and back is swallowed.
 */
package com.aldavio.lock

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowCompat

import com.aldavio.lock.marca.Colores
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.marca.PantallaLocal
import com.aldavio.lock.marca.TextoPantalla
import com.aldavio.lock.state.LocalState

/**
 * Pantalla que queda visible mientras el lock-task está activo: el mensaje,
 * la indicación, el contacto con número tapable y el marcador de emergencia.
 * Se pinta por completo **en código** desde la marca local con la paleta de
 * [Colores].
 *
 * Back no sale, y el lock-task se vuelve a fijar en cada `onResume` mientras
 * siga restringido.
 */
class LockActivity : AppCompatActivity() {

    companion object {
        /** La instancia visible, para refrescar la pintura en vivo. */
        @Volatile
        private var live: LockActivity? = null

        /** Abre la pantalla de bloqueo en una tarea nueva. */
        fun launch(context: Context) {
            // NEW_TASK is required because the caller may pass a non-Activity context such as a
            // service or receiver.
            context.startActivity(
                Intent(context, LockActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        /**
         * Repinta la pantalla visible con la marca actual. No-op si no está
         * visible o se está cerrando.
         */
        fun refrescar() {
            // `live` is read once into a local so that the null check and the later use refer to
            // the same instance even if another thread changes the field.
            val activity = live ?: return
            // runOnUiThread runs the block at once on the main thread and posts it otherwise; the
            // isFinishing check skips a screen that started closing before the block ran.
            activity.runOnUiThread { if (!activity.isFinishing) activity.pintar() }
        }

        /**
         * Suelta el lock-task y devuelve la pantalla al launcher real.
         */
        fun dismiss(context: Context) {
            // Same single snapshot of `live` as in refrescar.
            val activity = live
            if (activity != null) {
                activity.runOnUiThread { activity.releaseAndExit() }
            } else {
                // No estaba visible: igual hay que traer al launcher real.
                goToRealLauncher(context)
            }
        }

        /**
         * Lanza el HOME de otra app, apuntando explícitamente a su componente.
         * Se excluyen la nuestra y `com.android.settings`; si no queda otro,
         * cae al HOME genérico.
         */
        private fun goToRealLauncher(context: Context) {
            val pm = context.packageManager
            val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // The first HOME activity outside this app and settings wins, in whatever order the
            // package manager returns them.
            val candidato = pm.queryIntentActivities(query, 0)
                .firstOrNull { ri ->
                    val pkg = ri.activityInfo.packageName
                    pkg != context.packageName && pkg != "com.android.settings"
                }
            // With a candidate the intent names its component, so the system does not choose the
            // target; without one, the generic HOME intent leaves resolution to the system.
            val launcher = if (candidato != null) {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).apply {
                    setClassName(candidato.activityInfo.packageName, candidato.activityInfo.name)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } else {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            // A failed start is swallowed so dismiss and releaseAndExit never throw from here.
            runCatching { context.startActivity(launcher) }
        }
    }

    private lateinit var marcaLocal: MarcaLocal
    /**
     * Built from null inputs so the field holds a palette before the first pintar replaces it.
     */
    private var paleta = Colores.paleta(null, null, null)
    private lateinit var raiz: View

    /** Caché del logo decodificado, indexado por su sha para no releer el PNG al repintar. */
    private var logoEnMemoria: Pair<String?, Bitmap?> = null to null

    /**
     * Manrope y su variante de peso 600. Si la fuente o el typeface fallan al
     * crearse quedan en null, los `?:` caen al default y la pantalla sigue
     * pintando.
     */
    private var manrope: Typeface? = null
    private var manropeFuerte: Typeface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        marcaLocal = MarcaLocal(this)
        // A font that fails to load becomes null instead of crashing onCreate.
        manrope = runCatching { ResourcesCompat.getFont(this, R.font.manrope) }.getOrNull()
        // The weight-600 variant is only derived when the base font loaded, so it stays null
        // whenever manrope is null.
        manropeFuerte = manrope?.let { f ->
            runCatching { Typeface.create(f, 600, false) }.getOrNull()
        }
        // raiz must be assigned before pintar runs, because pintarColores paints its background.
        raiz = findViewById(R.id.raiz)

        findViewById<Button>(R.id.emergencyButton).setOnClickListener { abrirMarcador(null) }

        // Back no hace nada: no hay a dónde salir sin soltar el lock-task.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Se ignora el back.
            }
        })

        // The first paint happens here, and onResume paints again on every return to the
        // foreground.
        pintar()
    }

    override fun onResume() {
        super.onResume()
        // Registered on resume rather than create, and not cleared on pause, so refrescar and
        // dismiss can reach a paused screen until it is destroyed.
        live = this
        // The restriction is re-read on every resume, so the screen leaves by itself once the
        // stored state is no longer restricted, even without a dismiss call.
        if (!LocalState(this).restricted) {
            // Ya no está restringido: soltar el lock-task y salir.
            releaseAndExit()
            return
        }
        // Re-fijar el lock-task solo si no hay ninguno activo.
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Lock task is only requested when none is active; any failure of startLockTask is
        // swallowed so painting still happens.
        if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
            runCatching { startLockTask() }
        }
        pintar()
    }

    override fun onDestroy() {
        // A newer instance may already have replaced `live` before this one is destroyed, so the
        // field is cleared only if it still points here.
        if (live === this) live = null
        super.onDestroy()
    }

    private fun releaseAndExit() {
        // A failing stopLockTask is swallowed so the launcher jump and finish still run.
        runCatching { stopLockTask() }
        goToRealLauncher(this) // sale del top por intent explícito, no solo por finish
        finish()
    }

    /* ---------- pintura con la marca local ---------- */

    private fun pintar() {
        // A failed brand read becomes null, and a null brand drives every fallback in the paint
        // steps below.
        val m = runCatching { marcaLocal.marca() }.getOrNull()
        // The palette is recomputed on each pass so colours, card shapes and row ripples built
        // afterwards use the current brand.
        paleta = Colores.paleta(m?.colorPrimario, m?.colorAcento, m?.colorFondo)
        // Each step is guarded separately, so an exception in one leaves the others painted.
        runCatching { pintarColores() }
        runCatching { pintarEncabezado(m) }
        runCatching { pintarTextos(m) }
        runCatching { pintarContacto(m) }
    }

    private fun pintarColores() {
        raiz.setBackgroundColor(paleta.fondo)
        // Barras y fondo ventana en el mismo fondo: no quedan "islas" de otro tono.
        window.statusBarColor = paleta.fondo
        window.navigationBarColor = paleta.fondo
        // The window background gets the same colour so nothing of another tone shows behind the
        // root view.
        window.setBackgroundDrawable(GradientDrawable().apply { setColor(paleta.fondo) })
        // Iconos de la barra según si el fondo es claro.
        val ctrl = WindowCompat.getInsetsController(window, window.decorView)
        // A light background asks for dark bar icons, and a dark one for light icons.
        ctrl.isAppearanceLightStatusBars = paleta.fondoClaro
        ctrl.isAppearanceLightNavigationBars = paleta.fondoClaro

        texto(R.id.marcaNombre).setTextColor(paleta.primario)
        texto(R.id.lockTitle).setTextColor(paleta.primario)
        texto(R.id.lockMensaje).setTextColor(paleta.cuerpo)
        texto(R.id.lockIndicacion).setTextColor(paleta.cuerpo)
        texto(R.id.rotuloContacto).setTextColor(paleta.rotulo)
        texto(R.id.whatsapp).setTextColor(paleta.cuerpo)
        texto(R.id.footerNote).setTextColor(paleta.pie)
        texto(R.id.pieAdministrado).setTextColor(paleta.pie)

        // The radius is in dp; redondeado converts it to pixels.
        findViewById<View>(R.id.tarjetaContacto).background = redondeado(paleta.tarjeta, 15f)
        findViewById<View>(R.id.acentoContacto).background = redondeado(paleta.acento, 2f)

        val emergency = findViewById<Button>(R.id.emergencyButton)
        emergency.background = botonSecundario()
        emergency.setTextColor(paleta.primario)
    }

    private fun pintarEncabezado(m: MarcaLocal.Marca?) {
        val logo = findViewById<ImageView>(R.id.logo)
        val nombre = texto(R.id.marcaNombre)
        // The disk logo is only consulted when a brand was read; a null brand goes straight to the
        // fallback icon.
        val bmp = if (m == null) null else logoDeDisco()
        if (bmp != null) {
            logo.setImageBitmap(bmp)
            // The description uses the brand name when present and the generic text otherwise.
            logo.contentDescription = m?.nombreVisible?.let { getString(R.string.lock_logo_desc, it) }
                ?: getString(R.string.lock_logo_desc_generico)
            logo.visibility = View.VISIBLE
            nombre.visibility = View.GONE
        } else {
            // Sin logo: ícono relevo + nombre (de la marca si hay, si no genérico).
            logo.setImageResource(R.drawable.logo_relevo)
            logo.contentDescription = getString(R.string.lock_logo_desc_relevo)
            logo.visibility = View.VISIBLE
            // The fallback branch shows both the fallback icon and a name, so the header is never
            // empty.
            nombre.text = m?.nombreVisible ?: getString(R.string.lock_nombre_relevo)
            nombre.visibility = View.VISIBLE
        }
    }

    /** Bitmap del logo en disco, releído solo cuando cambia su sha-256. */
    private fun logoDeDisco(): Bitmap? {
        val sha = marcaLocal.logoSha256()
        val (cacheSha, cacheBmp) = logoEnMemoria
        // Equal hashes, null included, return the cached bitmap without touching disk. For
        // example, after a first paint with hash "a", repaints reuse that bitmap until the hash
        // changes to "b". A null result from logo() is cached too, so a failed decode is not
        // retried until the hash changes.
        if (cacheSha == sha) return cacheBmp
        // With no hash there is no logo on disk to read, so null is cached and returned.
        val bmp = if (sha == null) null else marcaLocal.logo()
        logoEnMemoria = sha to bmp
        return bmp
    }

    private fun pintarTextos(m: MarcaLocal.Marca?) {
        val pantalla = runCatching { PantallaLocal(this).pantalla() }.getOrNull()
        // El mensaje de la pantalla manda sobre el de la marca.
        texto(R.id.lockMensaje).text = pantalla?.mensaje ?: m?.mensajeBloqueo
            ?: getString(R.string.lock_mensaje_defecto)
        // A brand with an empty phone list and no WhatsApp counts as having no contact.
        val hayContacto = m?.telefonos?.isNotEmpty() == true || m?.whatsapp != null
        val nombre = m?.nombreVisible
        // The no-contact case is checked first, so a brand name alone never produces the named
        // indication.
        texto(R.id.lockIndicacion).text = when {
            !hayContacto -> getString(R.string.lock_indicacion_sin_contacto)
            nombre != null -> getString(R.string.lock_indicacion_con_nombre, nombre)
            else -> getString(R.string.lock_indicacion_con_contacto)
        }
    }

    private fun pintarContacto(m: MarcaLocal.Marca?) {
        val tarjeta = findViewById<View>(R.id.tarjetaContacto)
        val lista = findViewById<LinearLayout>(R.id.listaTelefonos)
        val whatsapp = texto(R.id.whatsapp)
        // Rows are cleared before each paint, so repeated refreshes do not stack duplicate rows.
        lista.removeAllViews()
        // A null brand or null list gives no rows; with five phones only the first three are
        // shown.
        val tels = m?.telefonos.orEmpty().take(3) // como máximo tres teléfonos
        for (t in tels) lista.addView(filaTelefono(t))
        val ws = m?.whatsapp
        whatsapp.text = if (ws != null) getString(R.string.lock_whatsapp, ws) else ""
        whatsapp.visibility = if (ws != null) View.VISIBLE else View.GONE
        // The card is hidden only when there are neither phone rows nor WhatsApp.
        tarjeta.visibility = if (tels.isEmpty() && ws == null) View.GONE else View.VISIBLE
    }

    /**
     * Fila tapable de un teléfono: etiqueta chica arriba (si hay), número
     * grande debajo. La descripción de accesibilidad de la fila anuncia la
     * llamada; los textos internos no se anuncian por separado.
     */
    private fun filaTelefono(t: MarcaLocal.Telefono): View {
        val fila = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(18), dp(6), dp(18), dp(6))
            isClickable = true
            isFocusable = true
            background = onda()
            // The whole row carries the spoken call description, since the inner texts are hidden
            // from accessibility below.
            contentDescription = getString(R.string.lock_call_desc, t.numero)
            // The tap dials the raw number through abrirMarcador, which strips it to its dialable
            // form.
            setOnClickListener { abrirMarcador(t.numero) }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(2)
            }
        }
        t.etiqueta?.let { etiqueta ->
            fila.addView(TextView(this).apply {
                text = etiqueta
                setTextColor(paleta.rotulo)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                // Falls back to the regular weight, and then to the default typeface when both are
                // null.
                typeface = manropeFuerte ?: manrope
                letterSpacing = 0.06f
                gravity = Gravity.CENTER
                // Hidden from accessibility so a screen reader speaks the row once, through its
                // own description.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
        }
        fila.addView(TextView(this).apply {
            text = t.numero
            setTextColor(paleta.primario)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            typeface = manropeFuerte ?: manrope
            letterSpacing = -0.006f
            gravity = Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        return fila
    }

    /* ---------- helpers de dibujo + acciones ---------- */

    private fun texto(id: Int): TextView = findViewById(id)

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values. At density
     * 2.625, 6 dp gives 15.75 + 0.5 = 16.25, which becomes 16 px.
     */
    private fun dp(v: Int): Int =
        (v * resources.displayMetrics.density + 0.5f).toInt()

    private fun redondeado(color: Int, radioDp: Float, borde: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is converted to pixels without rounding, unlike dp().
            cornerRadius = radioDp * resources.displayMetrics.density
            setColor(color)
            // The optional border is always 1 dp wide.
            if (borde != null) setStroke(dp(1), borde)
        }

    /** Fondo del botón de emergencia: color botón con borde, color tarjeta al presionar. */
    private fun botonSecundario(): Drawable = StateListDrawable().apply {
        // The pressed state must be added before the empty state set, because StateListDrawable
        // picks the first match and an empty set matches every state.
        addState(
            intArrayOf(android.R.attr.state_pressed),
            redondeado(paleta.tarjeta, 14f, paleta.bordeBoton)
        )
        addState(intArrayOf(), redondeado(paleta.boton, 14f, paleta.bordeBoton))
    }

    /** Ripple al tocar una fila telefónica. */
    private fun onda(): Drawable = RippleDrawable(
        ColorStateList.valueOf(paleta.onda),
        null,                       // sin contenido
        redondeado(android.graphics.Color.WHITE, 10f) // máscara del ripple
    )

    private fun abrirMarcador(numero: String?) {
        // ACTION_DIAL only opens the dialer and places no call; the emergency button passes null,
        // which opens an empty dialer.
        val marcador = Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (numero != null) {
            // El tap digita el número marcable, nunca el texto con formato de pantalla.
            val marcable = TextoPantalla.marcable(numero)
            // When the dialable form comes out empty, the dialer opens without a number.
            if (marcable.isNotEmpty()) marcador.data = Uri.parse("tel:$marcable")
        }
        // A missing dialer or any other start failure is swallowed, so a tap never crashes the
        // lock screen.
        runCatching { startActivity(marcador) }
    }
}
