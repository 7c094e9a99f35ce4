/*
 * Enrolls the device with the backend using a one-use ticket (boleto) kept in LocalState, and
 * keeps the FCM push token in step with it. ensure is the startup path: an enrolled device only
 * refreshes its token, while an unenrolled one asks for the token and calls registrarSiFalta.
 * registrarSiFalta checks for a live ticket, takes the enCurso gate and runs registrar on the
 * calling thread or on a new thread. registrar stores the credentials, captures the app baseline,
 * applies the remote state and may queue a heartbeat. Rejection codes either drop the ticket or
 * mark it dead, so later attempts stop until boletoNuevo brings a fresh one.
 */
package com.aldavio.lock

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.aldavio.lock.apps.Inventario
import com.aldavio.lock.apps.PoliticaApps
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.net.EstadoRemoto
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.util.DeviceInfo
import com.aldavio.lock.work.HeartbeatWorker
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registro del dispositivo con un boleto. registrar() guarda deviceId+deviceToken antes de cualquier
 * otro trabajo. La compuerta [enCurso] evita que dos registros corran a la vez.
 */
object Registrar {

    /**
     * True while a registration is running. Only registrarSiFalta sets it, through compareAndSet,
     * and only the Runnable's finally clears it, so a second caller returns at once instead of
     * waiting.
     */
    private val enCurso = AtomicBoolean(false)

    // Los avisos de "sin boleto" / "boleto muerto" se emiten una vez por proceso; boletoNuevo
    // los rearma.
    private val avisadoSinBoleto = AtomicBoolean(false)
    private val avisadoBoletoMuerto = AtomicBoolean(false)

    /** Camino de arranque: si ya está registrado, solo pide el token FCM cuando no se ha enviado el actual. */
    fun ensure(context: Context) {
        val ctx = context.applicationContext
        val state = LocalState(ctx)
        if (state.deviceId != null) {
            // When both tokens are null the inequality is false, so the explicit null check is
            // what still requests a token in that case.
            if (state.sentFcmToken == null || state.sentFcmToken != state.fcmTokenActual) {
                pedirTokenFcm(ctx)
            }
            return
        }
        // Sin registro: pide el token por si está listo e intenta registrar.
        pedirTokenFcm(ctx)
        registrarSiFalta(ctx)
    }

    /**
     * Registra solo si hay boleto vivo y aún no hay deviceId. Con `enEsteHilo` se ejecuta en el
     * hilo que llama y no encola el latido inicial; si no, corre en un hilo aparte y lo encola.
     */
    fun registrarSiFalta(context: Context, enEsteHilo: Boolean = false) {
        val ctx = context.applicationContext
        val state = LocalState(ctx)
        if (state.deviceId != null) return
        val boleto = state.boleto
        if (boleto == null) {
            if (avisadoSinBoleto.compareAndSet(false, true)) {
                Diario.w(ctx, "registro.sin_boleto", null) // una vez por proceso, no por evento
            }
            return
        }
        // A dead ticket blocks registration until boletoNuevo clears boletoMuerto, and the warning
        // is logged at most once until then.
        state.boletoMuerto?.let {
            if (avisadoBoletoMuerto.compareAndSet(false, true)) {
                Diario.w(ctx, "registro.boleto_muerto", JSONObject().put("motivo", it))
            }
            return
        }
        if (!enCurso.compareAndSet(false, true)) return

        val hacerlo = Runnable {
            try {
                // The synchronous path never queues the initial heartbeat, and the background path
                // always queues it.
                registrar(ctx, state, boleto, latidoInicial = !enEsteHilo)
            } catch (t: Throwable) {
                Diario.e(ctx, "registro.excepcion", JSONObject().put("error", t.javaClass.simpleName))
            } finally {
                // Libera la compuerta y vacía el diario, también si hubo error.
                enCurso.set(false)
                Diario.vaciar(ctx)
            }
        }
        if (enEsteHilo) {
            hacerlo.run()
        } else {
            Thread(hacerlo).start()
        }
    }

    /** Guarda un boleto nuevo y reintenta el registro. */
    fun boletoNuevo(context: Context, boleto: String) {
        val state = LocalState(context)
        state.boleto = boleto
        state.boletoMuerto = null
        // Un boleto fresco re-arma ambos avisos.
        avisadoSinBoleto.set(false)
        avisadoBoletoMuerto.set(false)
        // ensure registers on a background thread. If a deviceId already exists, the new ticket is
        // stored but not used.
        ensure(context)
        HeartbeatWorker.enqueueImmediate(context)
    }

    private fun registrar(ctx: Context, state: LocalState, boleto: String, latidoInicial: Boolean) {
        val token = state.fcmTokenActual
        val client = BackendClient(ctx)
        // La política actual viaja en el mismo registro.
        val resp = client.register(boleto, DeviceInfo.props(ctx), token, PolicyEnforcer(ctx).snapshot())
        if (resp.ok) {
            val body = resp.cuerpo ?: JSONObject()
            val deviceId = texto(body, "deviceId")
            val deviceToken = texto(body, "deviceToken")
            if (deviceId == null || deviceToken == null) {
                Diario.e(ctx, "registro.respuesta_incompleta",
                    JSONObject().put("deviceId", deviceId != null).put("deviceToken", deviceToken != null))
                return
            }
            // The token is written before deviceId. Every method here treats a non-null deviceId
            // as enrolled, so a caller that sees deviceId also finds a token already stored.
            state.deviceToken = deviceToken
            state.deviceId = deviceId
            state.boleto = null        // un solo uso: consumido
            state.boletoMuerto = null
            state.retirado = false
            state.borradoPendiente = null
            // Without a token, sentFcmToken stays unset, and ensure will request one on the next
            // start.
            if (token != null) state.sentFcmToken = token
            // Captura la base de apps instaladas si aún no existe; un fallo aquí no detiene el registro.
            runCatching {
                val (leidas, _) = Inventario.leer(ctx)
                PoliticaApps(ctx).capturarBaseSiFalta(leidas.mapTo(HashSet()) { it.paquete })
            }
            EstadoRemoto.aplicar(ctx, body)
            EstadoRemoto.completarLogo(ctx, client)
            Diario.i(ctx, "registro.ok", JSONObject().put("deviceId", deviceId).put("push", token != null))
            if (latidoInicial) HeartbeatWorker.enqueueImmediate(ctx)
            HeartbeatWorker.enqueuePeriodic(ctx)
        } else when {
            // Boleto ya usado: se descarta.
            resp.estado == 401 && resp.error == "boleto_usado" -> {
                state.boleto = null
                Diario.e(ctx, "registro.boleto_usado", null)
            }
            // Boleto rechazado: se marca como muerto y no se avisa de nuevo.
            resp.estado == 401 || resp.estado == 403 || resp.estado == 409 -> {
                // For example, a 403 with no error text gives the motive "http_403".
                val motivo = resp.error ?: "http_${resp.estado}"
                state.boletoMuerto = motivo
                // Setting the flag here makes the next registrarSiFalta return without logging the
                // dead-ticket warning again.
                avisadoBoletoMuerto.set(true)
                Diario.e(ctx, "registro.boleto_rechazado",
                    JSONObject().put("estado", resp.estado).put("motivo", motivo))
            }
            // Otro fallo: se registra el estado y, si toca, se encola el latido.
            else -> {
                // Here the ticket is kept, so a later ensure or boletoNuevo call retries with it
                // (a 500, for example).
                Diario.w(ctx, "registro.fallo", JSONObject().put("estado", resp.estado).put("push", token != null))
                if (latidoInicial) HeartbeatWorker.enqueueImmediate(ctx)
            }
        }
    }

    /**
     * Pide el token FCM y lo guarda. Si ya hay deviceId y el token no es el enviado, encola un latido.
     */
    fun pedirTokenFcm(context: Context) {
        val ctx = context.applicationContext
        runCatching {
            // The listener runs later and asynchronously. runCatching only covers getting the
            // instance and attaching the listener, so failures inside the task arrive as an
            // unsuccessful result instead.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            if (token != null && token.isNotBlank()) {
                val state = LocalState(ctx)
                state.fcmTokenActual = token
                if (state.deviceId != null && state.sentFcmToken != token) {
                    HeartbeatWorker.enqueueImmediate(ctx) // token nuevo -> se envía en el próximo latido
                }
            } else {
                Diario.w(ctx, "fcm.sin_token", null)
            }
            }
        }.onFailure {
            Diario.w(ctx, "fcm.sin_token", JSONObject().put("error", it.javaClass.simpleName))
        }
    }

    /**
     * Token FCM para el latido: el guardado o, si falta, uno pedido de forma bloqueante (hasta 10 s).
     */
    fun tokenFcmParaLatido(context: Context): String? {
        val state = LocalState(context)
        state.fcmTokenActual?.let { return it }
        return runCatching {
            // Tasks.await throws on the main thread, on timeout and on task failure. runCatching
            // turns each of these into null, so this call can block for up to 10 seconds and then
            // return null.
            Tasks.await(FirebaseMessaging.getInstance().token, 10, TimeUnit.SECONDS)
        }.getOrNull()?.takeIf { it.isNotBlank() }?.also { state.fcmTokenActual = it }
    }

    /**
     * Returns null for a missing key, a JSON null, or text that is blank after trimming. For
     * example, " abc " becomes "abc" and "  " becomes null.
     */
    private fun texto(obj: JSONObject, clave: String): String? =
        if (obj.isNull(clave)) null else obj.optString(clave, "").trim().ifEmpty { null }
}
