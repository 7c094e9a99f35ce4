/*
 * Pantalla vacía que enciende la pantalla del equipo mientras se busca la ubicación: encender la
 * abre sobre el bloqueo y apagar la cierra.
 */
package com.aldavio.lock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

class DespertarActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        viva = this
    }

    override fun onDestroy() {
        if (viva === this) viva = null
        super.onDestroy()
    }

    companion object {
        @Volatile private var viva: DespertarActivity? = null

        fun encender(ctx: Context) {
            runCatching {
                ctx.startActivity(Intent(ctx, DespertarActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
            }
        }

        fun apagar() {
            viva?.let { a -> a.runOnUiThread { a.finish() } }
        }
    }
}
