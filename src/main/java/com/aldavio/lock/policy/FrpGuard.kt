/*
 * Muro de cuenta (Factory Reset Protection) por DevicePolicyManager: solo las cuentas dadas pueden
 * reactivar el equipo después de un borrado de fábrica.
 */
package com.aldavio.lock.policy

import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

class FrpGuard(
    private val context: Context,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName,
) {
    /** Resultado de aplicar o quitar el muro: [detail] queda en el reporte de política. */
    data class Outcome(val ok: Boolean, val detail: JSONObject)

    fun apply(accountIds: List<String>): Outcome {
        if (accountIds.isEmpty()) return Outcome(false, JSONObject().put("error", "sin cuentas"))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Outcome(false, JSONObject().put("error", "api<30"))
        return runCatching {
            dpm.setFactoryResetProtectionPolicy(admin, FactoryResetProtectionPolicy.Builder()
                .setFactoryResetProtectionAccounts(accountIds)
                .setFactoryResetProtectionEnabled(true)
                .build())
            val leida = dpm.getFactoryResetProtectionPolicy(admin)
            val ok = leida != null && leida.isFactoryResetProtectionEnabled &&
                leida.factoryResetProtectionAccounts.toSet() == accountIds.toSet()
            Outcome(ok, JSONObject().put("cuentas", JSONArray(accountIds)).put("verificado", ok))
        }.getOrElse { Outcome(false, JSONObject().put("error", "${it.javaClass.simpleName}: ${it.message}")) }
    }

    /** Quita el muro; sin haberlo aplicado nunca no hay nada que quitar. */
    fun clear(everApplied: Boolean): Outcome {
        if (!everApplied) return Outcome(true, JSONObject().put("nuncaAplicado", true))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Outcome(false, JSONObject().put("error", "api<30"))
        return runCatching {
            dpm.setFactoryResetProtectionPolicy(admin, null)
            val ok = dpm.getFactoryResetProtectionPolicy(admin)?.isFactoryResetProtectionEnabled != true
            Outcome(ok, JSONObject().put("verificado", ok))
        }.getOrElse { Outcome(false, JSONObject().put("error", "${it.javaClass.simpleName}: ${it.message}")) }
    }

    fun snapshot(everApplied: Boolean): JSONObject {
        val activo = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) false else runCatching {
            dpm.getFactoryResetProtectionPolicy(admin)?.isFactoryResetProtectionEnabled == true
        }.getOrDefault(false)
        return JSONObject().put("active", activo).put("everApplied", everApplied)
            .put("oemUnlockAllowed", oemUnlockAllowed())
    }

    /** ¿Permite el equipo el desbloqueo OEM? null si no se puede saber. */
    fun oemUnlockAllowed(): Boolean? = runCatching {
        Settings.Global.getInt(context.contentResolver, "oem_unlock_allowed") == 1
    }.getOrNull()
}
