/*
 * Applies and withdraws Android device-owner policies through DevicePolicyManager, recording most
 * operations as a Report whose entries become a JSON report. The public operations combine private
 * halves: applyLock runs baselineOn then kioskOn, applyUnlock runs only kioskOff, and
 * releaseCompletely runs kioskOff and baselineOff, clears the account wall through FrpGuard and
 * then gives up the device-owner role. LocalState carries frpAccountIds and frpEverApplied between
 * calls: applyFrp writes them, baselineOn and the snapshots read them, and releaseCompletely
 * resets them. aplicarPolitica reads the inventory, probes which packages are already suspended,
 * gets a plan from CalculoPolitica and applies suspend and hide calls. The permission, branding,
 * location and wipe helpers turn failures into booleans or lists instead of throwing.
 */
package com.aldavio.lock.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.telecom.TelecomManager
import com.aldavio.lock.DeviceAdminReceiver
import com.aldavio.lock.LockActivity
import com.aldavio.lock.apps.CalculoPolitica
import com.aldavio.lock.apps.Inventario
import com.aldavio.lock.apps.PoliticaApps
import com.aldavio.lock.aviso.TextosAgente
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.state.LocalState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Aplica y retira las políticas de Device Owner del agente (baseline,
 * kiosco, gobierno de apps, ubicación y muro de cuenta vía [FrpGuard]).
 * Cada operación registra el resultado de cada política en un informe
 * JSON; una política que falla no aborta las siguientes.
 */
class PolicyEnforcer(private val context: Context) {

    /**
     * Every policy call below goes through this manager, with admin as the caller component.
     */
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * The admin component identifies this agent's device admin receiver to each
     * DevicePolicyManager call that takes one.
     */
    private val admin = ComponentName(context, DeviceAdminReceiver::class.java)
    /**
     * The agent's own package serves as its device-owner identity and as the target of the
     * uninstall block, permission grants, lock-task list and cleared preferred activities.
     */
    private val pkg = context.packageName
    /**
     * Shared by applyFrp, baselineOn and releaseCompletely, which read and write frpAccountIds and
     * frpEverApplied on it.
     */
    private val state = LocalState(context)
    /**
     * Built with the same manager and admin; the internal releaseCompletely overload can be given
     * a different FrpGuard.
     */
    private val frp = FrpGuard(context, dpm, admin)

    /**
     * Alias de [LockActivity] que se habilita como Home mientras dura
     * el kiosco y se deshabilita al salir de él.
     */
    private val homeAlias = ComponentName(
        pkg,
        LockActivity::class.java.name.substringBeforeLast('.') + ".LockHomeAlias"
    )

    /** ¿El agente es Device Owner? */
    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(pkg)

    /**
     * DONT_KILL_APP lets the agent toggle one of its own components without the system stopping
     * its process.
     */
    private fun setHomeAliasEnabled(enabled: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            homeAlias,
            if (enabled) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            },
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Null when the telecom service is missing or no default dialer is set; callers use
     * listOfNotNull or ?.let, so a null just leaves the dialer out.
     */
    private fun dialerPackage(): String? =
        (context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager)
            ?.defaultDialerPackage

    /**
     * Collects one JSONObject per attempted policy, in call order; toJson turns the list into the
     * final report.
     */
    private data class Report(val entries: MutableList<JSONObject> = mutableListOf()) {
        /**
         * Each entry records the policy name and the running SDK level. The block is skipped below
         * minApi, timed and marked applied when it returns, and marked failed with the exception
         * when it throws. Catching Throwable lets the next policy run. Example: on SDK 29 with
         * minApi 30 the entry is {"applied":false,"skipped":"api<30"} and the block never runs.
         */
        fun run(policy: String, minApi: Int, block: () -> Unit) {
            val entry = JSONObject()
                .put("policy", policy)
                .put("apiLevel", Build.VERSION.SDK_INT)
            // The minApi gate keeps calls to newer APIs from ever running on older platforms,
            // because the block is not invoked at all.
            if (Build.VERSION.SDK_INT < minApi) {
                entries += entry.put("applied", false).put("skipped", "api<$minApi")
                return
            }
            // Elapsed time is recorded only for blocks that return normally.
            val t0 = System.currentTimeMillis()
            try {
                block()
                entries += entry.put("applied", true)
                    .put("elapsedMs", System.currentTimeMillis() - t0)
            } catch (t: Throwable) {
                // A failed check becomes, for example, "IllegalStateException: el sistema no
                // concedio READ_PHONE_STATE", because check throws IllegalStateException carrying
                // its lazy message.
                entries += entry.put("applied", false)
                    .put("error", "${t.javaClass.simpleName}: ${t.message}")
            }
        }

        /**
         * Como [run], pero el bloque devuelve un [FrpGuard.Outcome] cuyo
         * `ok` y `detail` quedan registrados. Las excepciones del bloque
         * no se capturan.
         */
        fun runResult(policy: String, minApi: Int, block: () -> FrpGuard.Outcome) {
            val entry = JSONObject()
                .put("policy", policy)
                .put("apiLevel", Build.VERSION.SDK_INT)
            if (Build.VERSION.SDK_INT < minApi) {
                entries += entry.put("applied", false).put("skipped", "api<$minApi")
                return
            }
            val t0 = System.currentTimeMillis()
            val outcome = block()
            // Here "applied" reflects outcome.ok rather than whether an exception was thrown, and
            // detail is recorded in both cases.
            entries += entry.put("applied", outcome.ok)
                .put("elapsedMs", System.currentTimeMillis() - t0)
                .put("detail", outcome.detail)
        }

        /**
         * Produces {"policies":[...]} with the entries in the order they ran.
         */
        fun toJson() = JSONObject().put("policies", JSONArray(entries))
    }

    /**
     * Baseline: restricciones y permisos que se aplican solos
     * ([applyBaseline]) y como parte de [applyLock].
     */
    private fun baselineOn(r: Report) {
        // When the grant helper returns false, check throws, and run records that as an error
        // entry without stopping the baseline.
        r.run("grantIdentityPermission", 23) {
            check(grantIdentityPermission()) {
                "el sistema no concedio READ_PHONE_STATE"
            }
        }
        // El muro de cuenta solo se reaplica si hay cuentas guardadas.
        val accountIds = state.frpAccountIds
        if (accountIds.isNotEmpty()) {
            r.runResult("frpAccountWall", 30) { frp.apply(accountIds) }
        }
        // Each restriction or block added here has a matching clear step in baselineOff.
        r.run("DISALLOW_FACTORY_RESET", 21) {
            dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
        }
        r.run("DISALLOW_SAFE_BOOT", 23) {
            dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
        }
        // Blocking uninstall of the agent's own package is undone by unblockUninstall in
        // baselineOff.
        r.run("setUninstallBlocked", 21) {
            dpm.setUninstallBlocked(admin, pkg, true)
        }
        r.run("grantNotificationPermission", 33) {
            check(grantNotificationPermission()) {
                "el sistema no concedio POST_NOTIFICATIONS"
            }
        }
        // Falla si quedó algún permiso de ubicación sin conceder.
        r.run("grantLocationPermissions", 23) {
            // Holds short names such as "ACCESS_FINE_LOCATION"; the error message lists all of
            // them.
            val pendientes = grantLocationPermissions()
            check(pendientes.isEmpty()) {
                "el sistema no concedio: ${pendientes.joinToString()}"
            }
        }
        // The API level decides which mechanism and entry name are used. On 30+ the agent's
        // package goes to setUserControlDisabledPackages; below that the deprecated
        // DISALLOW_APPS_CONTROL restriction is used. baselineOff mirrors this split.
        if (Build.VERSION.SDK_INT >= 30) {
            r.run("setUserControlDisabledPackages", 30) {
                dpm.setUserControlDisabledPackages(admin, listOf(pkg))
            }
        } else {
            r.run("DISALLOW_APPS_CONTROL", 21) {
                @Suppress("DEPRECATION")
                dpm.addUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL)
            }
        }
    }

    /**
     * Undoes baselineOn step by step. It does not touch the READ_PHONE_STATE grant or the account
     * wall; releaseCompletely clears the wall separately.
     */
    private fun baselineOff(r: Report) {
        r.run("clearFactoryResetRestriction", 21) {
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
        }
        r.run("clearSafeBootRestriction", 23) {
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
        }
        r.run("unblockUninstall", 21) {
            dpm.setUninstallBlocked(admin, pkg, false)
        }
        // Permisos de app: volver al estado por defecto, no forzar
        // "denegado".
        r.run("resetNotificationPermission", 33) {
            // PERMISSION_GRANT_STATE_DEFAULT hands control of the permission back to the user
            // instead of locking it denied.
            dpm.setPermissionGrantState(
                admin, pkg, android.Manifest.permission.POST_NOTIFICATIONS, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT
            )
        }
        r.run("resetLocationPermissions", 23) {
            // All three permissions share one entry, so the first call that throws stops the rest
            // and marks the whole entry failed.
            PERMISOS_UBICACION.forEach { permiso ->
                dpm.setPermissionGrantState(
                    admin, pkg, permiso, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT
                )
            }
        }
        if (Build.VERSION.SDK_INT >= 30) {
            r.run("clearUserControlDisabledPackages", 30) {
                dpm.setUserControlDisabledPackages(admin, emptyList())
            }
        } else {
            r.run("clearAppsControlRestriction", 21) {
                @Suppress("DEPRECATION")
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL)
            }
        }
    }

    /**
     * Kiosco: lock-task para el agente y el marcador, con el alias de
     * [LockActivity] como Home preferido.
     */
    private fun kioskOn(r: Report) {
        // The agent is always included, plus the default dialer when one is known, so the dialer
        // can still run inside lock task. Example: with a dialer the array is [pkg, dialer];
        // without one it is [pkg].
        val lockPackages = listOfNotNull(pkg, dialerPackage()).toTypedArray()
        r.run("setLockTaskPackages", 21) {
            dpm.setLockTaskPackages(admin, lockPackages)
        }
        // The features value is replaced by this single flag, so global actions are the only
        // lock-task feature left enabled.
        r.run("setLockTaskFeatures", 28) {
            dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS)
        }
        // The alias must be enabled before it is registered as the persistent Home activity in the
        // next step.
        r.run("enableHomeAlias", 21) { setHomeAliasEnabled(true) }
        r.run("addPersistentPreferredActivity(HOME)", 21) {
            // MAIN plus HOME and DEFAULT categories matches the intent the system uses to launch
            // the home screen.
            val home = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(admin, home, homeAlias)
        }
    }

    /**
     * Steps run in reverse order of kioskOn: drop the preferred Home first, then disable the
     * alias, then empty the lock-task list.
     */
    private fun kioskOff(r: Report) {
        r.run("clearPersistentPreferredActivities", 21) {
            // Clears every persistent preferred activity this package registered, not only the
            // Home one.
            dpm.clearPackagePersistentPreferredActivities(admin, pkg)
        }
        r.run("disableHomeAlias", 21) { setHomeAliasEnabled(false) }
        // Vacío = salida total del lock-task.
        r.run("clearLockTaskPackages", 21) {
            dpm.setLockTaskPackages(admin, emptyArray())
        }
    }

    // ---- operaciones públicas: cada una termina en un informe ----

    /** Aplica solo la baseline. */
    fun applyBaseline(): JSONObject = Report().also(::baselineOn).toJson()

    /**
     * Baseline and kiosk entries end up in a single report, with the baseline entries first.
     */
    fun applyLock(): JSONObject = Report()
        .also(::baselineOn)
        .also(::kioskOn)
        .toJson()

    /**
     * Only the kiosk is withdrawn; baseline restrictions stay in place.
     */
    fun applyUnlock(): JSONObject = Report()
        .also(::kioskOff)
        .toJson()

    /**
     * Aplica el muro de cuenta ([FrpGuard]) con las cuentas dadas.
     */
    fun applyFrp(accountIds: List<String>): FrpGuard.Outcome =
        frp.apply(accountIds).also {
            // On failure the stored ids and flag are left as they were, so a previously saved set
            // keeps being reapplied by the baseline.
            if (it.ok) {
                // Solo tras un apply confirmado se guardan las cuentas
                // para que la baseline las reaplique.
                state.frpAccountIds = accountIds
                // Stays true until releaseCompletely confirms the wall was cleared.
                state.frpEverApplied = true
            }
        }

    /**
     * Paquetes que la política de apps no debe tocar: el launcher,
     * Ajustes y el marcador por defecto.
     */
    fun protegidosDinamicos(): Set<String> {
        // Each lookup runs in its own runCatching, so one failing lookup does not lose the others;
        // the set may end up empty.
        val protectedPackages = mutableSetOf<String>()
        runCatching {
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName?.let(protectedPackages::add)
        }
        runCatching {
            context.packageManager
                .resolveActivity(Intent(Settings.ACTION_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName?.let(protectedPackages::add)
        }
        dialerPackage()?.let(protectedPackages::add)
        return protectedPackages
    }

    /**
     * Any exception while checking counts as not suspended.
     */
    private fun estaSuspendido(paquete: String): Boolean =
        runCatching { dpm.isPackageSuspended(admin, paquete) }.getOrDefault(false)

    /**
     * Gobierno de apps: calcula el plan ([CalculoPolitica]) a partir de
     * la política nueva y la previa, y aplica orígenes desconocidos,
     * suspensiones y ocultamientos. Lo que no se pudo aplicar queda en
     * `noAplicadas`.
     */
    fun aplicarPolitica(
        nueva: PoliticaApps.Politica,
        previa: PoliticaApps.Politica?,
        enJornada: Boolean
    ): JSONObject {
        // Only the first component of Inventario.leer's result is used; each of its elements
        // exposes paquete.
        val (inventario) = Inventario.leer(context)
        // A null base is turned into an empty value before it reaches the plan.
        val base = PoliticaApps(context).base().orEmpty()
        val instalados = inventario.map { a -> a.paquete }
        // Only the packages CalculoPolitica names are probed with isPackageSuspended, rather than
        // every installed package.
        val aConsultar = CalculoPolitica.paquetesAConsultar(nueva, previa, instalados)
        val yaSuspendidos = aConsultar.filterTo(HashSet()) { paquete -> estaSuspendido(paquete) }
        // The protected set is computed at this moment, so the current launcher, Settings and
        // dialer are passed to the plan.
        val plan = CalculoPolitica.plan(
            nueva, previa, base, inventario, yaSuspendidos, protegidosDinamicos(), enJornada
        )
        // A sorted set deduplicates package names and keeps noAplicadas in alphabetical order in
        // the output.
        val noAplicadas = sortedSetOf<String>()
        val report = Report()
        // Below API 29 this entry is skipped and the global unknown-sources restriction is neither
        // added nor cleared.
        report.run("origenesDesconocidos", 29) {
            if (nueva.soloPreinstaladas) {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
            } else {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
            }
        }
        // The guard means an empty list produces no report entry at all.
        if (plan.suspender.isNotEmpty()) {
            report.run("setPackagesSuspended(true)", 24) {
                // Los paquetes que el sistema no pudo suspender se anotan
                // en noAplicadas.
                noAplicadas += dpm.setPackagesSuspended(admin, plan.suspender.toTypedArray(), true)
            }
        }
        if (plan.reanudar.isNotEmpty()) {
            report.run("setPackagesSuspended(false)", 24) {
                // The array this call returns is not recorded anywhere; the entry is marked
                // applied unless the call throws.
                dpm.setPackagesSuspended(admin, plan.reanudar.toTypedArray(), false)
            }
        }
        // There is one entry per package, named with the package as a suffix, for example
        // "setApplicationHidden(true):com.example.app".
        plan.ocultar.forEach { paquete ->
            report.run("setApplicationHidden(true):$paquete", 21) {
                val ok = dpm.setApplicationHidden(admin, paquete, true)
                // The lazy message block runs only when ok is false. It adds the package to
                // noAplicadas and supplies the text of the recorded error. An exception thrown by
                // setApplicationHidden itself is recorded but does not add the package.
                check(ok) {
                    noAplicadas += paquete
                    "no se pudo ocultar"
                }
            }
        }
        plan.mostrar.forEach { paquete ->
            report.run("setApplicationHidden(false):$paquete", 21) {
                // The boolean result is ignored, so this entry counts as applied unless the call
                // throws.
                dpm.setApplicationHidden(admin, paquete, false)
            }
        }
        // rige is true for horario "SIEMPRE", and for "JORNADA" only when enJornada is true. Any
        // other value gives false. Example: "JORNADA" with enJornada=false gives false.
        return report.toJson()
            .put("noAplicadas", JSONArray(noAplicadas.toList()))
            .put("huella", nueva.huella)
            .put("rige", nueva.horario == "SIEMPRE" || (nueva.horario == "JORNADA" && enJornada))
    }

    /**
     * Aplica una política vacía con [previa] como punto de partida, de
     * modo que se deshaga lo que esa política imponía.
     */
    fun limpiarPolitica(previa: PoliticaApps.Politica?): JSONObject = aplicarPolitica(
        PoliticaApps.Politica("", emptySet(), emptySet(), null, false, "JORNADA"),
        previa, false
    )

    // --- borrado de equipo ---

    /**
     * Quita la restricción de restablecimiento de fábrica y borra el
     * equipo. Devuelve si la orden de borrado no lanzó.
     */
    fun borrarEquipo(quitarMuro: Boolean): Boolean = runCatching {
        // This runs in its own runCatching, so failing to clear the restriction does not prevent
        // the wipe attempt.
        runCatching { dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET) }
        val flags = flagsBorrado(quitarMuro)
        // API 34+ uses wipeDevice and older levels use wipeData. The returned boolean only says
        // the call did not throw.
        if (Build.VERSION.SDK_INT >= 34) dpm.wipeDevice(flags) else dpm.wipeData(flags)
    }.isSuccess

    // --- permisos ---

    /**
     * Concede los permisos de ubicación que falten y devuelve los que el
     * sistema no confirmó (nombre corto). Vacía = todo quedó concedido.
     */
    fun grantLocationPermissions(): List<String> {
        val pendientes = mutableListOf<String>()
        // Order matters: coarse and fine are handled before background, so the background step can
        // see whether a foreground permission is already pending.
        PERMISOS_UBICACION.forEach { permiso ->
            // Si ya falta uno de primer plano, el de segundo plano no se
            // intenta y queda pendiente.
            if (permiso == android.Manifest.permission.ACCESS_BACKGROUND_LOCATION &&
                pendientes.isNotEmpty()
            ) {
                // Example: if fine location fails, the result is
                // ["ACCESS_FINE_LOCATION","ACCESS_BACKGROUND_LOCATION"] and background is never
                // requested.
                pendientes += permiso.substringAfterLast('.')
                return@forEach
            }
            // The permission counts as done only if it is both granted at runtime and forced
            // granted by policy; one the user granted without a policy grant still goes through
            // setPermissionGrantState.
            val yaConcedido = context.checkSelfPermission(permiso) ==
                PackageManager.PERMISSION_GRANTED &&
                dpm.getPermissionGrantState(admin, pkg, permiso) ==
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            if (yaConcedido) return@forEach
            // A false result or an exception from the grant call both make aceptado false.
            val aceptado = runCatching {
                dpm.setPermissionGrantState(
                    admin, pkg, permiso, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
            }.getOrDefault(false)
            // Even an accepted grant is checked again against the runtime permission before it is
            // treated as done.
            if (!aceptado || context.checkSelfPermission(permiso) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                pendientes += permiso.substringAfterLast('.')
            }
        }
        // The list follows PERMISOS_UBICACION order; an empty list means all three permissions are
        // granted.
        return pendientes
    }

    /**
     * Concede `READ_PHONE_STATE` si falta y devuelve si el permiso quedó
     * efectivamente concedido.
     */
    fun grantIdentityPermission(): Boolean = runCatching {
        // Requires both the runtime grant and the policy-forced grant state, the same double
        // condition used for location.
        val concedido = context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED &&
            dpm.getPermissionGrantState(admin, pkg, android.Manifest.permission.READ_PHONE_STATE) ==
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
        // Short-circuits: the grant is only attempted when the double check fails.
        concedido || run {
            dpm.setPermissionGrantState(
                admin, pkg, android.Manifest.permission.READ_PHONE_STATE,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
            // The result is the runtime permission after forcing; the boolean from
            // setPermissionGrantState is not used. Any exception makes the whole function return
            // false.
            context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }.getOrDefault(false)

    /**
     * Concede `POST_NOTIFICATIONS` si falta (API 33+) y devuelve si el
     * permiso quedó efectivamente concedido. Por debajo de 33 no hace
     * falta y devuelve `true`.
     */
    fun grantNotificationPermission(): Boolean {
        // The early return also makes the baseline entry succeed on levels below 33, although run
        // already skips that entry there.
        if (Build.VERSION.SDK_INT < 33) return true
        return runCatching {
            val concedido = context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED &&
                dpm.getPermissionGrantState(admin, pkg, android.Manifest.permission.POST_NOTIFICATIONS) ==
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            // Same pattern as grantIdentityPermission: the grant is only attempted when the
            // permission is missing, and the runtime check afterwards decides the result.
            concedido || run {
                dpm.setPermissionGrantState(
                    admin, pkg, android.Manifest.permission.POST_NOTIFICATIONS,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
                context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            }
        }.getOrDefault(false)
    }

    // --- marca y mensajes del sistema ---

    /**
     * Publica en el sistema el nombre de la organización y los mensajes
     * de soporte corto y largo, con la marca y los teléfonos dados.
     * Solo actúa siendo Device Owner; cada llamada falla por separado.
     */
    fun aplicarMarcaDelSistema(marca: MarcaLocal.Marca?) {
        // Returns silently when not device owner, so nothing reports that the branding was not
        // published.
        if (!isDeviceOwner()) return
        val nombreVisible = marca?.nombreVisible
        // The short message gets only the first phone number; with no phones it receives null.
        val corto = TextosAgente.soporteCorto(
            context, nombreVisible, marca?.telefonos?.firstOrNull()?.numero
        )
        val largo = buildString {
            append(
                if (nombreVisible != null) {
                    "Algunas funciones de este equipo las administra $nombreVisible con Relevo."
                } else {
                    "Algunas funciones de este equipo las administra tu empresa con Relevo."
                }
            )
            // Every number goes into the long message. Example: ["111","222"] becomes "comunicate
            // al 111 o al 222."
            val numeros = marca?.telefonos.orEmpty().map { telefono -> telefono.numero }
            if (numeros.isNotEmpty()) {
                append(" Para cualquier consulta, comunicate al ${numeros.joinToString(" o al ")}.")
            }
            // This sentence is always appended, with or without a brand or phones.
            append(" Las llamadas de emergencia siguen disponibles en todo momento.")
        }
        // Each call has its own runCatching, so one rejected message does not skip the others; a
        // null nombreVisible is passed through as is.
        runCatching { dpm.setOrganizationName(admin, nombreVisible) }
        runCatching { dpm.setShortSupportMessage(admin, corto) }
        runCatching { dpm.setLongSupportMessage(admin, largo) }
    }

    /**
     * Fija el texto de la pantalla de bloqueo. Devuelve `false` si no
     * somos Device Owner o si el sistema lo rechazó.
     */
    fun aplicarMensajePantallaBloqueo(texto: String): Boolean {
        if (!isDeviceOwner()) return false
        // Success means only that the call did not throw.
        return runCatching { dpm.setDeviceOwnerLockScreenInfo(admin, texto) }.isSuccess
    }

    // --- ubicación ---

    /** ¿Está encendido el servicio de ubicación del sistema? */
    fun isLocationEnabled(): Boolean = runCatching {
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
    }.getOrDefault(false)

    /**
     * Enciende o apaga el servicio de ubicación del sistema. Devuelve si
     * la llamada se hizo sin error.
     */
    fun setLocationEnabled(enabled: Boolean): Boolean = runCatching {
        // API 30+ switches location directly. Older levels write the secure LOCATION_MODE setting,
        // using the string constants from the companion object.
        if (Build.VERSION.SDK_INT >= 30) {
            dpm.setLocationEnabled(admin, enabled)
        } else {
            dpm.setSecureSetting(
                admin,
                Settings.Secure.LOCATION_MODE,
                if (enabled) LOCATION_MODE_ALTA_PRECISION else LOCATION_MODE_APAGADO
            )
        }
        // true is returned only when no exception was thrown along the chosen branch.
        true
    }.getOrDefault(false)

    /**
     * Estado de la ubicación: si el servicio está encendido y qué
     * permisos de ubicación tiene efectivamente la app
     * (`checkSelfPermission`), por nombre corto.
     */
    fun locationSnapshot(): JSONObject {
        // Each permission check runs in its own runCatching; a failing check counts as denied, and
        // names are reported in short form.
        val servicioEncendido = isLocationEnabled()
        val permisos = PERMISOS_UBICACION.filter { permiso ->
            runCatching { context.checkSelfPermission(permiso) }
                .getOrDefault(PackageManager.PERMISSION_DENIED) == PackageManager.PERMISSION_GRANTED
        }.map { permiso -> permiso.substringAfterLast('.') }
        return JSONObject()
            .put("servicioEncendido", servicioEncendido)
            .put("permisos", JSONArray(permisos))
    }

    /** Estado del muro de cuenta. */
    fun frpSnapshot() = frp.snapshot(state.frpEverApplied)

    /**
     * Retira kiosco y baseline, quita el muro de cuenta y renuncia a
     * Device Owner. Si no se puede comprobar que el muro quedó quitado,
     * conserva Device Owner para poder reintentar.
     */
    fun releaseCompletely(): ReleaseOutcome = releaseCompletely(frp)

    /** Ídem, con el [FrpGuard] inyectado. */
    internal fun releaseCompletely(frp: FrpGuard): ReleaseOutcome {
        // When the agent is already not device owner, the call reports success without touching
        // any policy.
        if (!isDeviceOwner()) {
            // Idempotente: ya no somos Device Owner — no hay nada que
            // hacer ni reportar como falla.
            return ReleaseOutcome(
                ok = true, deviceOwnerCleared = true,
                report = JSONObject().put("yaLiberado", true), error = null
            )
        }
        // One report gathers the kiosk release, the baseline release and the manual wall and owner
        // entries.
        val r = Report()
        // Primero se destraban el kiosco y la baseline.
        kioskOff(r)
        baselineOff(r)
        // The saved ids are emptied before the clear attempt, so later baselineOn calls stop
        // reapplying the wall even if clearing fails.
        state.frpAccountIds = emptyList()
        val clearOutcome = frp.clear(state.frpEverApplied)
        // This entry is built by hand from the clear Outcome, so unlike Report entries it has no
        // apiLevel or elapsedMs.
        r.entries += JSONObject()
            .put("policy", "frpAccountWall.clear")
            .put("applied", clearOutcome.ok)
            .put("detail", clearOutcome.detail)
        // Sin el muro quitado no se renuncia al rol.
        if (!clearOutcome.ok) {
            // Kiosk and baseline are already released at this point, but device owner and
            // frpEverApplied are kept so a later call can retry the clear.
            return ReleaseOutcome(
                ok = false, deviceOwnerCleared = false,
                report = r.toJson(),
                error = "no se pudo comprobar que el muro de cuenta quedara " +
                    "quitado; NO se renuncio a Device Owner para poder reintentar"
            )
        }
        // The flag is reset only after the clear is confirmed, just before the role is given up.
        state.frpEverApplied = false
        val cleared = clearDeviceOwner()
        r.entries += JSONObject()
            .put("policy", "clearDeviceOwner")
            .put("applied", cleared)
        // Overall success equals whether the device-owner role was actually given up.
        return ReleaseOutcome(
            ok = cleared,
            deviceOwnerCleared = cleared,
            report = r.toJson(),
            error = if (cleared) null else "no se pudo renunciar a Device Owner"
        )
    }

    /**
     * Success means only that clearDeviceOwnerApp did not throw.
     */
    private fun clearDeviceOwner(): Boolean = runCatching {
        dpm.clearDeviceOwnerApp(pkg)
    }.isSuccess

    /**
     * deviceOwnerCleared is also true when the agent was already not device owner; error is null
     * whenever ok is true.
     */
    data class ReleaseOutcome(
        val ok: Boolean,
        val deviceOwnerCleared: Boolean,
        val report: JSONObject,
        val error: String?
    )

    /**
     * Estado local del equipo: Device Owner, OEM, SDK, muro de cuenta,
     * ubicación, salud en segundo plano y desbloqueo OEM.
     */
    fun snapshot(): JSONObject = JSONObject()
        .put("isDeviceOwner", isDeviceOwner())
        .put("oem", OemQuirks.label())
        .put("sdkInt", Build.VERSION.SDK_INT)
        .put("frp", frpSnapshot())
        .put("ubicacion", locationSnapshot())
        .put("saludSegundoPlano", SaludEnSegundoPlano.snapshot(context))
        .put("oemUnlockAllowed", frp.oemUnlockAllowed())

    /**
     * The location mode strings are the values written to Settings.Secure.LOCATION_MODE below API
     * 30.
     */
    companion object {
        /** Servicio de ubicación apagado (`Settings.Secure.LOCATION_MODE`). */
        private const val LOCATION_MODE_APAGADO = "0"

        /** Alta precisión (`LOCATION_MODE_HIGH_ACCURACY`). */
        private const val LOCATION_MODE_ALTA_PRECISION = "3"

        /** Grupo de ubicación completo de runtime: aproximada + precisa + background. */
        val PERMISOS_UBICACION: List<String> = listOf(
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )

        /**
         * Flags para el borrado: siempre el almacenamiento externo y,
         * con [quitarMuro], también los datos de protección de reset.
         */
        fun flagsBorrado(quitarMuro: Boolean): Int =
            if (quitarMuro) {
                // The flags are combined with a bitwise or, so the reset-protection data is wiped
                // in addition to external storage.
                DevicePolicyManager.WIPE_EXTERNAL_STORAGE or DevicePolicyManager.WIPE_RESET_PROTECTION_DATA
            } else {
                DevicePolicyManager.WIPE_EXTERNAL_STORAGE
            }
    }
}
