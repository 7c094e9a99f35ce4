/*
 * Runs remote commands on the device and reports each outcome to the backend. A push goes through
 * handleDesdePush, which checks it with the server, and then through handle. handle sends an ack
 * carrying the state from before the command, claims a per-process turn for the command id, and
 * calls ejecutar. ejecutar dispatches by type to a handler and then records the id as processed.
 * Handlers use PolicyEnforcer for device changes and LocalState for the restricted flag. LOCATE is
 * passed to a location service, which calls back into ejecutarLocate. ejecutarLocate is guarded by
 * its own in-flight set, shared like enCurso across every instance in the process.
 */
package com.aldavio.lock.command

import android.content.Context
import android.os.PowerManager
import com.aldavio.lock.DespertarActivity
import com.aldavio.lock.LockActivity
import com.aldavio.lock.R
import com.aldavio.lock.apps.Inventario
import com.aldavio.lock.apps.PoliticaApps
import com.aldavio.lock.aviso.AvisoUbicacion
import com.aldavio.lock.aviso.Avisos
import com.aldavio.lock.datos.SituacionLocal
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.location.LocationProbe
import com.aldavio.lock.location.ServicioUbicacion
import com.aldavio.lock.marca.PantallaLocal
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.sound.AlarmBeeper
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.work.UsoWorker
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies a command to this device and reports the result to the backend.
 */
class CommandProcessor(context: Context) {

    /**
     * The collaborators below are built from the application context rather than from whatever
     * context the caller passed.
     */
    private val app = context.applicationContext
    private val state = LocalState(app)
    private val policy = PolicyEnforcer(app)
    private val backend = BackendClient(app)

    /**
     * Verifies the command against the server before obeying a push.
     *
     * The command is never trusted from the push itself: we ask the backend
     * for its real type and whether it is still current, and only then run it.
     */
    fun handleDesdePush(type: String, commandId: String) {
        // Without a stored device id the push is dropped silently, with no backend call and no log
        // entry.
        if (state.deviceId == null) return
        // A null answer means the command could not be confirmed, so the push is logged as
        // unverified and nothing runs.
        val cmd = backend.getCommand(commandId)
            ?: run {
                Diario.w(app, "push.sin_verificar", JSONObject().put("tipo", type).put("commandId", commandId))
                return
            }
        val tipoServidor = cmd.optString("type", "")
        val vigente = cmd.optBoolean("vigente", false)
        // Both checks must pass. For example, a push saying UNLOCK for a command the server lists
        // as LOCK is dropped, and neither type runs.
        if (!vigente || tipoServidor != type) {
            Diario.w(
                app, "push.descartado",
                JSONObject().put("tipo", type).put("tipoServidor", tipoServidor).put("vigente", vigente)
                    .put("commandId", commandId),
            )
            return
        }
        // Obey the payload the server holds, not whatever the push carried.
        val payload = cmd.optJSONObject("payload") ?: JSONObject()
        // The server's type is passed on, which equals the pushed one after the check above.
        handle(tipoServidor, commandId, payload)
    }

    /**
     * @param payload the command's payload when it is at hand; `null` otherwise.
     *   The handlers that need one fetch it from the backend in that case.
     */
    fun handle(type: String, commandId: String, payload: JSONObject? = null) {
        // Report the state we HAD before running the command, not the one after it.
        val before = if (state.restricted) STATE_RESTRICTED else STATE_UNRESTRICTED

        // Ack before anything else, on its own call.
        backend.ack(commandId, before)

        // One command, one execution at a time: the same commandId may arrive
        // more than once while it is still running.
        if (!tomarElTurno(commandId)) {
            // A copy discarded here has already been acked above; only the execution is skipped.
            Diario.i(
                app, "comando.copia_descartada",
                JSONObject().put("tipo", type).put("commandId", commandId),
            )
            return
        }
        try {
            // The finally releases the turn even when a handler throws. Otherwise the id would
            // stay claimed and every later delivery would be discarded as a copy.
            ejecutar(type, commandId, payload, before)
        } finally {
            soltarElTurno(commandId)
        }
    }

    // Runs the command by type and marks it as processed afterwards.
    private fun ejecutar(type: String, commandId: String, payload: JSONObject?, before: String) {
        // This is read before dispatch, so it reflects earlier runs only. LOCK and UNLOCK just log
        // it, and AVISO uses it to skip the notice. Every other type runs again even when already
        // processed.
        val duplicate = state.wasProcessed(commandId)
        when (type) {
            "LOCK" -> doLock(commandId, duplicate, payload)
            "UNLOCK" -> doUnlock(commandId, duplicate)
            "RETIRAR" -> doRetirar(commandId)
            "PING" -> backend.result(commandId, true, before, policy.snapshot(), null)
            "FRP_SET" -> doFrpSet(commandId, payload)
            "BEEP" -> doBeep(commandId, payload)
            "BEEP_STOP" -> doBeepStop(commandId)
            "AVISO" -> {
                // An already processed notice is answered without showing it again.
                if (duplicate) {
                    backend.result(commandId, true, before, null, null)
                } else {
                    doAviso(commandId, payload)
                }
            }
            "BORRAR" -> doBorrar(commandId, payload)
            "APP_POLICY" -> doAppPolicy(commandId, payload)
            "LOCATE" -> doLocate(commandId, payload)
            else -> backend.result(
                commandId, false, before,
                snapshot = null,
                error = "tipo desconocido: $type",
            )
        }

        // This is reached only when the handler returns normally, so a command whose handler threw
        // is not marked. For LOCATE, marking happens as soon as the service is launched, before
        // any position is obtained. Unknown types are marked too.
        state.markProcessed(commandId)
    }

    /**
     * Pasa el comando al servicio de ubicacion, que es quien lo termina.
     */
    private fun doLocate(commandId: String, payload: JSONObject?) {
        // Returns right after launching. The result for this command is sent later, from
        // ejecutarLocate.
        ServicioUbicacion.lanzar(app, commandId, payload)
    }

    /**
     * La ubicacion, desde el servicio.
     */
    fun ejecutarLocate(commandId: String, payload: JSONObject?) {
        // This needs its own in-flight set because it runs from the service, outside the turn
        // taken in handle.
        if (!tomarLocate(commandId)) {
            Diario.i(app, "locate.copia_descartada", JSONObject().put("commandId", commandId))
            return
        }
        try {
        // Only a JSON boolean true counts. A string "true" or a missing key leaves it false.
        val fueraDeJornada = payload?.opt("fueraDeJornada") == true
        // A non-null reason stops the locate. That reason is sent as the error, and the location
        // settings are left untouched.
        val rechazo = SituacionLocal(app).motivoParaNoUbicar(fueraDeJornada)
        if (rechazo != null) {
            Diario.i(app, "locate.rechazado", JSONObject().put("commandId", commandId).put("motivo", rechazo))
            backend.result(commandId, false, currentState(), snapshot = null, error = rechazo)
            return
        }
        // The notice is shown before any location work. A JSON null or a missing field is passed
        // as a Kotlin null.
        AvisoUbicacion.mostrar(
            app,
            payload?.takeIf { !it.isNull("pedidoPor") }?.optString("pedidoPor"),
            payload?.takeIf { !it.isNull("motivo") }?.optString("motivo"),
            fueraDeJornada,
        )

        val yaBloqueado = state.restricted
        // When already restricted, the lock screen is relaunched. This flag also rules out the
        // screen fallback further down.
        if (yaBloqueado) LockActivity.launch(app)

        // Si la ubicacion esta apagada se enciende para la consulta y se vuelve a
        // apagar al terminar.
        val ubicacionEstabaEncendida = policy.isLocationEnabled()
        // This is true only when location was off and turning it on succeeded. Only then is it
        // switched back off, so a setting the user already had on is never changed.
        val ubicacionEncendida = if (!ubicacionEstabaEncendida) {
            policy.setLocationEnabled(true).also {
                Diario.i(
                    app, "locate.ubicacion_apagada",
                    JSONObject().put("commandId", commandId).put("encendida", it),
                )
            }
        } else false

        // Mantiene la CPU despierta mientras se pide la posicion; si no se puede, se sigue sin el.
        val energia = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A failure to get the wake lock is swallowed and the probe runs without it. It is not
        // reference-counted, so one release frees it, and acquire times out by itself after
        // 195,000 ms.
        val parcial: PowerManager.WakeLock? = runCatching {
            energia
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AldavioLock:ubicacion")
                ?.apply {
                    setReferenceCounted(false)
                    acquire(195_000L)
                }
        }.getOrNull()

        // Si no hubo fix y el equipo no esta bloqueado, se enciende la pantalla y se
        // vuelve a intentar. Pase lo que pase, la pantalla, la ubicacion y el wake lock
        // se devuelven a como estaban.
        var usoPantalla = false
        var resultado: LocationProbe.Outcome
        try {
            resultado = LocationProbe(app).locate()
            // A second probe happens only when the first gave no fix and the device is not
            // restricted. The screen is woken and the code waits 2 seconds before retrying.
            if (resultado.fix == null && !yaBloqueado) {
                usoPantalla = true
                DespertarActivity.encender(app)
                try { Thread.sleep(2_000) } catch (_: InterruptedException) {}
                resultado = LocationProbe(app).locate()
            }
        } catch (t: Throwable) {
            // On any throwable the same three resources are restored and the error is rethrown.
            // The outer finally still releases the locate turn.
            if (ubicacionEncendida) policy.setLocationEnabled(false)
            try { parcial?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
            if (usoPantalla) DespertarActivity.apagar()
            throw t
        }
        // Normal path: the same cleanup as in the catch. It runs before the result is built, so
        // reporting never waits while holding location, the wake lock or the screen.
        if (ubicacionEncendida) policy.setLocationEnabled(false)
        try { parcial?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        if (usoPantalla) DespertarActivity.apagar()

        // The probe's detail object gets a motivo field set to the probe error, or to JSON null
        // when there is none.
        val snapshot = policy.snapshot()
            .put("locate", resultado.detail.put("motivo", resultado.error ?: JSONObject.NULL))
            .put("ubicacionEstabaEncendida", ubicacionEstabaEncendida)
            .put("usoServicioPrimerPlano", true)
            .put("usoPantallaDeRespaldo", usoPantalla)
        Diario.i(app, "locate.resultado", JSONObject().put("commandId", commandId).put("ok", resultado.fix != null).put("respaldoPantalla", usoPantalla))
        // The error field is null when there is a fix. Without one it uses the probe's codigo, or
        // "sin_fix" when that is null too.
        backend.result(
            commandId = commandId,
            ok = resultado.fix != null,
            current = currentState(),
            snapshot = snapshot,
            error = if (resultado.fix != null) null else resultado.codigo ?: "sin_fix",
            location = resultado.fix?.toJson(),
        )
        } finally {
            soltarLocate(commandId)
        }
    }

    private fun doAppPolicy(commandId: String, payload: JSONObject?) {
        // Like RETIRAR, FRP_SET and BORRAR, this reports no_es_dueno and changes nothing when the
        // app is not device owner.
        if (!policy.isDeviceOwner()) {
            backend.result(commandId, false, currentState(), policy.snapshot(), error = "no_es_dueno")
            return
        }

        // Si el payload no vino, se vuelve a leer el comando (igual que doFrpSet).
        val data = payload?.takeIf { it.has("huella") }
            ?: backend.getCommand(commandId)?.optJSONObject("payload")
        // The pushed payload is used only when it has a huella field. A null payload or a policy
        // that cannot be parsed is reported as payload_invalido.
        val politica = data?.let { PoliticaApps.desdePayload(it) } ?: run {
            backend.result(commandId, false, currentState(), policy.snapshot(), error = "payload_invalido")
            return
        }

        // Antes de aplicar una politica de solo preinstaladas, se guarda una sola vez la
        // base de apps instaladas, si aun no la hay.
        val apps = PoliticaApps(app)
        // The previous policy is read before aplicarPolitica and guardar. It is passed as anterior
        // and its huella is compared below.
        val actual = apps.actual()
        // The base is captured only for a soloPreinstaladas policy when none exists yet. Only the
        // first component of the inventory result is used, reduced to a set of package names.
        if (politica.soloPreinstaladas && apps.base() == null) {
            try {
                val (leidas) = Inventario.leer(app)
                val base = leidas.map { it.paquete }.toSet()
                apps.capturarBaseSiFalta(base)
            } catch (_: Throwable) {
                // Si falla el inventario, no se guarda base.
            }
        }

        // Whether the device is in its working period is taken at the current moment and passed to
        // the policy apply.
        val enJornada = SituacionLocal(app).leer().enJornada(System.currentTimeMillis())
        val resultado = policy.aplicarPolitica(politica, previa = actual, enJornada = enJornada)
        // The new policy is stored after it is applied, so the next command's actual() returns it.
        apps.guardar(politica)

        // Si la politica cambio, se avisa con una notificacion identificada por la huella.
        if (actual?.huella != politica.huella) {
            try {
                Avisos.mostrar(
                    app,
                    commandId = "app-policy-${politica.huella}",
                    titulo = app.getString(R.string.cambio_apps_titulo),
                    mensaje = app.getString(R.string.cambio_apps_cuerpo),
                )
            } catch (_: Throwable) {
                // La notificacion no debe hacer fallar el comando.
            }
        }

        Diario.i(
            app, "app_policy.aplicada",
            JSONObject()
                .put("commandId", commandId)
                .put("huella", politica.huella)
                .put("soloPreinstaladas", politica.soloPreinstaladas)
                .put("noAplicadas", resultado.optJSONArray("noAplicadas")?.length() ?: 0),
        )

        // When the result has no noAplicadas array, an empty one is sent so the field is always
        // present.
        val snapshot = policy.snapshot()
            .put("appPolicy", resultado)
            .put("noAplicadas", resultado.optJSONArray("noAplicadas") ?: JSONArray())
        backend.result(commandId, true, currentState(), snapshot, null)
    }

    /**
     * Retira el equipo: limpia la politica de apps, cierra la situacion local y
     * quita el bloqueo.
     */
    private fun doRetirar(commandId: String) {
        if (!policy.isDeviceOwner()) {
            backend.result(commandId, false, currentState(), policy.snapshot(), error = "no_es_dueno")
            return
        }
        val apps = PoliticaApps(app)
        // The current policy is cleared before apps.retirar runs, while it can still be read.
        val quitado = policy.limpiarPolitica(apps.actual())
        val situacion = SituacionLocal(app)
        val leido = situacion.leer()
        // This prefers the current assignment's id and falls back to the asignacionId of the last
        // enabled entry. With neither, null is passed.
        val asignacion = leido.asignacion?.id ?: leido.habilitado.lastOrNull()?.asignacionId
        apps.retirar(asignacion)
        situacion.retirar()
        // Si falla no frena el retiro.
        try { UsoWorker.alRetirar(app) } catch (_: Throwable) {}
        // The same unlock steps as UNLOCK are used, and the result reports UNRESTRICTED directly.
        val desbloqueo = policy.applyUnlock()
        state.restricted = false
        LockActivity.dismiss(app)
        Diario.i(app, "retirar.aplicado", JSONObject().put("commandId", commandId))
        val payload = policy.snapshot().put("retirar", quitado).put("unlock", desbloqueo)
        backend.result(commandId, true, STATE_UNRESTRICTED, payload, null)
    }

    private fun doBeep(commandId: String, payload: JSONObject?) {
        // The seconds come from the pushed payload when it has the key, otherwise from the command
        // fetched again. If the key is missing from both, the beep lasts 30 seconds.
        val segundos = (payload?.takeIf { it.has(FIELD_SEGUNDOS) }
            ?: backend.getCommand(commandId)?.optJSONObject("payload"))
            ?.optInt(FIELD_SEGUNDOS, 30)
            ?: 30

        val beep = AlarmBeeper.start(app, segundos)
        val ok = beep.optBoolean("ok", false)
        Diario.i(app, "beep", JSONObject().put("commandId", commandId).put("ok", ok).put(FIELD_SEGUNDOS, segundos))

        val snapshot = policy.snapshot().put("beep", beep)
        backend.result(
            commandId = commandId,
            ok = ok,
            current = currentState(),
            snapshot = snapshot,
            error = if (ok) null else beep.optString("error", "No se pudo hacer sonar el equipo."),
        )
    }

    /**
     * Silencia el BEEP antes de que se acabe solo.
     */
    private fun doBeepStop(commandId: String) {
        // The stop result goes into the snapshot, but the command is always reported as ok.
        val detenido = AlarmBeeper.stop(app)
        Diario.i(app, "beep.stop", JSONObject().put("commandId", commandId))
        val snapshot = policy.snapshot().put("beep", detenido)
        backend.result(commandId, true, currentState(), snapshot, null)
    }

    private fun doLock(commandId: String, duplicate: Boolean, payload: JSONObject?) {
        if (!policy.isDeviceOwner()) {
            backend.result(commandId, false, currentState(), policy.snapshot(), error = "no_es_dueno")
            return
        }
        // Si el payload trae la pantalla de bloqueo, se guarda antes de bloquear;
        // un fallo al guardarla no impide el bloqueo.
        payload?.optJSONObject("pantalla")?.let {
            // The screen config is saved before applyLock, so the lock screen launched below can
            // read it.
            try { PantallaLocal(app).guardar(it) } catch (_: Throwable) {}
        }
        val snapshot = policy.applyLock()
        // The flag is set after applyLock. The result reports RESTRICTED directly instead of
        // reading the flag back.
        state.restricted = true
        LockActivity.launch(app)
        Diario.i(app, "lock.aplicado", JSONObject().put("commandId", commandId).put("duplicado", duplicate))
        backend.result(commandId, true, STATE_RESTRICTED, snapshot, null)
    }

    // Un aviso sin mensaje se informa como fallido.
    private fun doAviso(commandId: String, payload: JSONObject?) {
        // isNull also covers a missing key, so a JSON null and an absent field both become a
        // Kotlin null instead of going through optString.
        val titulo = payload?.takeIf { !it.isNull("titulo") }?.optString("titulo")
        val mensaje = payload?.takeIf { !it.isNull("mensaje") }?.optString("mensaje")
        // A missing or blank message fails the command and no notification is attempted. A missing
        // title is allowed.
        if (mensaje.isNullOrBlank()) {
            backend.result(
                commandId, false, currentState(),
                snapshot = null,
                error = "el aviso no trae mensaje",
            )
            return
        }
        // Como dueno del equipo, se intenta conceder el permiso de notificar antes de mostrar.
        if (policy.isDeviceOwner()) {
            // Any failure here is swallowed, and Avisos.mostrar then decides whether the notice
            // appears.
            try { policy.grantNotificationPermission() } catch (_: Throwable) {}
        }
        // The boolean from Avisos.mostrar becomes the reported ok value.
        val mostrado = Avisos.mostrar(app, commandId, titulo, mensaje)
        Diario.i(app, "aviso.mostrado", JSONObject().put("commandId", commandId).put("ok", mostrado))
        backend.result(
            commandId, mostrado, currentState(),
            snapshot = null,
            error = if (mostrado) null else "El sistema no dejo mostrar la notificacion.",
        )
    }

    private fun doUnlock(commandId: String, duplicate: Boolean) {
        // Unlike LOCK, this runs with no device-owner check.
        val snapshot = policy.applyUnlock()
        state.restricted = false
        LockActivity.dismiss(app)
        Diario.i(app, "unlock.aplicado", JSONObject().put("commandId", commandId).put("duplicado", duplicate))
        backend.result(commandId, true, STATE_UNRESTRICTED, snapshot, null)
    }

    /**
     * Writes the FRP accounts the backend chose onto the device.
     */
    private fun doFrpSet(commandId: String, payload: JSONObject?) {
        if (!policy.isDeviceOwner()) {
            backend.result(commandId, false, currentState(), policy.snapshot(), error = "no_es_dueno")
            return
        }

        // If the payload didn't come along, re-read the command — same fallback doAppPolicy uses.
        val data = payload?.takeIf { it.has(FIELD_ACCOUNTS) }
            ?: backend.getCommand(commandId)?.optJSONObject("payload")
        // Each element is read with optString. A missing or empty accountIds array, for example
        // {"accountIds": []}, fails the command before applyFrp is called.
        val accounts = data?.optJSONArray(FIELD_ACCOUNTS)
            ?.let { array -> (0 until array.length()).map(array::optString) }
            ?: emptyList()
        if (accounts.isEmpty()) {
            backend.result(commandId, false, currentState(), policy.snapshot(), error = "el comando no trae accountIds")
            return
        }

        val outcome = policy.applyFrp(accounts)
        val snapshot = policy.snapshot().put("frpApply", outcome.detail)
        // Only the number of accounts is logged, not the ids.
        Diario.i(app, "frp.aplicado", JSONObject().put("commandId", commandId).put("ok", outcome.ok).put("cuentas", accounts.size))
        backend.result(
            commandId = commandId,
            ok = outcome.ok,
            current = currentState(),
            snapshot = snapshot,
            error = if (outcome.ok) null else outcome.detail.optString("error", "no se pudo poner el muro de cuenta"),
        )
    }

    /**
     * Borra el equipo. El resultado se envia antes del borrado, porque despues ya no
     * queda quien lo envie.
     */
    private fun doBorrar(commandId: String, payload: JSONObject?) {
        if (!policy.isDeviceOwner()) {
            backend.result(commandId, false, currentState(), policy.snapshot(), error = "no_es_dueno")
            return
        }
        // Si el payload no vino, se vuelve a leer el comando.
        val quitarMuro = (payload?.takeIf { it.has("quitarMuro") }
            ?: backend.getCommand(commandId)?.optJSONObject("payload"))
            ?.optBoolean("quitarMuro", false) ?: false

        // The pending wipe id and flag are stored before the result is sent, so they are already
        // persisted when the wipe starts.
        state.borradoPendiente = commandId
        state.borradoQuitarMuro = quitarMuro

        // The result is sent with flushFirst set and before borrarEquipo, using the state from
        // before the wipe.
        backend.result(commandId, true, currentState(), policy.snapshot(), error = null, flushFirst = true)
        Diario.i(app, "borrar.en_curso", JSONObject().put("commandId", commandId).put("quitarMuro", quitarMuro))

        val borrado = policy.borrarEquipo(quitarMuro)

        // Solo se llega aca con el borrado fallido.
        if (!borrado) {
            Diario.e(app, "borrar.wipe_fallo", JSONObject().put("commandId", commandId))
        }
    }

    /**
     * This reads the flag at the moment of the call, unlike the before value captured at the start
     * of handle.
     */
    private fun currentState(): String =
        if (state.restricted) STATE_RESTRICTED else STATE_UNRESTRICTED

    companion object {
        private const val FIELD_SEGUNDOS = "segundos"
        private const val FIELD_ACCOUNTS = "accountIds"
        private const val STATE_RESTRICTED = "RESTRICTED"
        private const val STATE_UNRESTRICTED = "UNRESTRICTED"

        /**
         * Commands with work in flight in this process, by id.
         */
        private val enCurso = mutableSetOf<String>()

        /**
         * add returns false when the id is already present, which is how a concurrent second
         * delivery is detected. The set lives in the companion, so it is shared across instances.
         */
        private fun tomarElTurno(commandId: String): Boolean = synchronized(enCurso) {
            enCurso.add(commandId)
        }

        private fun soltarElTurno(commandId: String) = synchronized(enCurso) {
            enCurso.remove(commandId)
        }

        // Ubicaciones en curso en este proceso, por id de comando.
        private val locatesEnCurso = mutableSetOf<String>()

        /**
         * This works like tomarElTurno but uses its own set, so a LOCATE still running in the
         * service is tracked separately from handle's turns.
         */
        private fun tomarLocate(commandId: String): Boolean = synchronized(locatesEnCurso) { locatesEnCurso.add(commandId) }

        private fun soltarLocate(commandId: String) = synchronized(locatesEnCurso) { locatesEnCurso.remove(commandId) }
    }
}
