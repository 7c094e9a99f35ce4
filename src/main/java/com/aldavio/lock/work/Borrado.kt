/*
 * Resumes a factory wipe left pending in LocalState. With no stored commandId it returns false at
 * once; otherwise PolicyEnforcer decides between clearing the marker when ownership is lost, or
 * journaling a retry and returning whatever borrarEquipo reports.
 */
package com.aldavio.lock.work

import android.content.Context

import com.aldavio.lock.diario.Diario
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.state.LocalState

import org.json.JSONObject

/** Reanuda un borrado a fábrica pendiente: si quedó un commandId en
 *  `borradoPendiente` y seguimos siendo dueños, lo vuelve a intentar. Si ya
 *  no somos dueños, olvida el pendiente. */
object Borrado {

    /** Resultado de `borrarEquipo` si se reintentó; false si no había nada
     *  pendiente o ya no somos dueños. */
    fun reintentarSiHace(ctx: Context): Boolean {
        val estado = LocalState(ctx)
        val commandId = estado.borradoPendiente ?: return false
        val enforcer = PolicyEnforcer(ctx)
        return if (!enforcer.isDeviceOwner()) {
            // Once cleared, later calls stop at the early return without checking ownership again.
            estado.borradoPendiente = null
            false
        } else {
            Diario.w(ctx, "borrar.reintento", JSONObject().put("commandId", commandId))
            enforcer.borrarEquipo(estado.borradoQuitarMuro)
        }
    }
}
