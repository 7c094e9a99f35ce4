/*
 * The app's Application: it registers, for as long as the process lives, the receiver that hands
 * each newly installed package to Reconciliador.alInstalarApp (since Android 8 a manifest receiver
 * no longer gets PACKAGE_ADDED).
 */
package com.aldavio.lock

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.aldavio.lock.apps.Reconciliador

class RelevoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val filtro = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
        ContextCompat.registerReceiver(this, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Una actualización no es una instalación nueva.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                val paquete = intent.data?.schemeSpecificPart ?: return
                runCatching { Reconciliador.alInstalarApp(context, paquete) }
            }
        }, filtro, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
