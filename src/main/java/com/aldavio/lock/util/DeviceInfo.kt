/*
 * Datos del equipo que viajan en el registro y en cada latido.
 */
package com.aldavio.lock.util

import android.content.Context
import android.os.Build
import org.json.JSONObject

object DeviceInfo {
    /** Un objeto nuevo en cada llamada: los llamadores le agregan sus campos. */
    fun props(ctx: Context): JSONObject = JSONObject()
        .put("fabricante", Build.MANUFACTURER)
        .put("modelo", Build.MODEL)
        .put("sdkInt", Build.VERSION.SDK_INT)
        .put("release", Build.VERSION.RELEASE)
        .put("paquete", ctx.packageName)
        .put("versionCode", ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode)
}
