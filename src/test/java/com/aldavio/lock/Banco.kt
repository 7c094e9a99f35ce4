/*
 * Banco de pruebas: levanta stubs/servidor.py una vez por JVM en un puerto libre, apunta el agente
 * a él (relevo.backend.url) y da los pasos que el sistema hace por la app: dueño del equipo,
 * aprovisionamiento con boleto, WorkManager de prueba y latidos.
 */
package com.aldavio.lock

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.aldavio.lock.state.LocalState
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object Banco {
    /** El servidor de todas las pruebas, con el logo de la marca. */
    private val principal: String by lazy { levantar("--logo", LOGO.path) }

    /** El servidor de la prueba en curso; lo fija preparar. */
    lateinit var url: String

    /** Levanta stubs/servidor.py en un puerto libre con estas opciones y devuelve su dirección. */
    fun levantar(vararg opciones: String): String {
        val p = ProcessBuilder(listOf("python3", "stubs/servidor.py", "--puerto", "0") + opciones)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        return p.inputStream.bufferedReader().readLine().substringAfter("en ").trim()
    }

    /** PNG de 2×2 que el servidor sirve como logo de la marca. */
    val LOGO: File by lazy {
        File.createTempFile("logo", ".png").apply {
            val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(0xFF2266AA.toInt())
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** Servidor listo, WorkManager de prueba y la app como Device Owner. */
    fun preparar(duenio: Boolean = true, servidor: String = principal) {
        esperarRegistro()
        url = servidor
        System.setProperty("relevo.backend.url", url)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        if (duenio) shadowOf(ctx.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(ctx, DeviceAdminReceiver::class.java))
    }

    fun admin(metodo: String, ruta: String, cuerpo: JSONObject? = null): JSONObject {
        val con = URL(url + ruta).openConnection() as HttpURLConnection
        con.requestMethod = metodo
        if (cuerpo != null) {
            con.doOutput = true
            con.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        }
        val flujo = if (con.responseCode < 400) con.inputStream else con.errorStream
        return JSONObject(flujo.bufferedReader().readText())
    }

    fun boleto(): String = admin("POST", "/admin/boleto", JSONObject()).getString("boleto")
    fun comando(tipo: String, payload: JSONObject? = null): String =
        admin("POST", "/admin/comando", JSONObject().put("type", tipo).put("payload", payload)).getString("commandId")
    fun estado(cambios: JSONObject) = admin("POST", "/admin/estado", cambios)
    fun equipo(): JSONObject = admin("GET", "/admin/estado")
    fun resultado(commandId: String): JSONObject? = equipo().getJSONArray("comandos").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getString("commandId") == commandId }
            .optJSONObject("resultado")
    }

    /** Lo que hace el sistema al terminar el aprovisionamiento con el boleto en los extras. */
    fun aprovisionar(boleto: String) {
        val extras = PersistableBundle().apply { putString(DeviceAdminReceiver.EXTRA_BOLETO, boleto) }
        ctx.sendBroadcast(Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
            .setComponent(ComponentName(ctx, DeviceAdminReceiver::class.java))
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras))
        shadowOf(Looper.getMainLooper()).idle()
        esperarRegistro()
    }

    /** Aprovisiona con un boleto nuevo y deja el equipo registrado. */
    fun registrado(servidor: String = principal): String {
        preparar(servidor = servidor)
        aprovisionar(boleto())
        return LocalState(ctx).deviceId!!
    }

    fun periodico(): List<WorkInfo> = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("heartbeat").get()

    /** Corre el latido inmediato encolado, como lo haría WorkManager con red. */
    fun latir() {
        val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
        WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("heartbeat-now").get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach { driver.setAllConstraintsMet(it.id) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Encola y corre un latido inmediato, como cuando llega un push. */
    fun latido() {
        com.aldavio.lock.work.HeartbeatWorker.enqueueImmediate(ctx)
        latir()
    }

    /** El registro corre en un hilo propio de Registrar: se espera a que termine. */
    fun esperarRegistro() = esperar {
        (LocalState(ctx).deviceId != null || LocalState(ctx).boleto == null) &&
            Thread.getAllStackTraces().values.none { pila -> pila.any { it.className.startsWith(Registrar::class.java.name) } }
    }

    /** El botón con este texto dentro de la vista, o null. */
    fun boton(v: View, texto: String): Button? = when (v) {
        is Button -> v.takeIf { it.text.toString() == texto }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { boton(v.getChildAt(it), texto) }
        else -> null
    }

    fun esperar(hasta: () -> Boolean) {
        val fin = System.currentTimeMillis() + 20_000
        while (!hasta()) {
            check(System.currentTimeMillis() < fin) { "tiempo agotado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
