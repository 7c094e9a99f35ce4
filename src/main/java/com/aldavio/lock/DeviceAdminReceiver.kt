/*
 * Administrador del dispositivo. Al terminar el aprovisionamiento como Device Owner, el boleto de
 * registro llega en los extras de administración y arranca el registro con el backend.
 */
package com.aldavio.lock

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import com.aldavio.lock.diario.Diario
import org.json.JSONObject

class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver() {

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val extras = intent.getParcelableExtra<PersistableBundle>(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        val boleto = extras?.getString(EXTRA_BOLETO)?.trim()?.takeIf { it.isNotEmpty() }
        Diario.i(context, "aprovisionamiento.completo", JSONObject().put("boleto", boleto != null))
        if (boleto != null) Registrar.boletoNuevo(context, boleto) else Registrar.ensure(context)
    }

    companion object {
        /** Clave del boleto en los extras de administración del aprovisionamiento. */
        const val EXTRA_BOLETO = "boleto"
    }
}
