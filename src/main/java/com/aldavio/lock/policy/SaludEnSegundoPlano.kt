/*
 * Qué tan libre corre el agente en segundo plano: si está exento del ahorro de batería y en qué
 * cubeta de reposo lo tiene el sistema.
 */
package com.aldavio.lock.policy

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.PowerManager
import org.json.JSONObject

object SaludEnSegundoPlano {
    fun snapshot(ctx: Context): JSONObject {
        val exento = runCatching {
            (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(ctx.packageName)
        }.getOrNull()
        val cubeta = runCatching {
            (ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).appStandbyBucket
        }.getOrNull()
        val sano = if (exento == null && cubeta == null) null
        else exento == true || (cubeta != null && cubeta <= UsageStatsManager.STANDBY_BUCKET_WORKING_SET)
        return JSONObject().put("sano", sano).put("exentoDeAhorro", exento).put("cubetaDeReposo", cubeta)
    }
}
