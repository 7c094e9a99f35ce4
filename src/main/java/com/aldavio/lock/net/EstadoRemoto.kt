/*
 * Applies the backend's remote state. aplicar saves the marca and the heartbeat data and then
 * refreshes LockActivity, while completarLogo brings the stored logo in line with the saved marca
 * and downloads it only when the hashes differ. MarcaLocal.versionAplicada is the shared marker:
 * completarLogo sets it only once the stored logo matches the marca, so a failed download leaves
 * it unchanged and a later call retries. Every step runs through paso, which writes the exception
 * class to Diario and lets the next step run.
 */
package com.aldavio.lock.net

import android.content.Context
import com.aldavio.lock.LockActivity
import com.aldavio.lock.datos.DatosDelLatido
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.policy.PolicyEnforcer
import org.json.JSONObject

/**
 * Aplica el estado remoto que manda el backend: guarda la marca y los datos del latido
 * y refresca la pantalla de bloqueo.
 *
 * Cada paso falla por separado: un fallo queda en el diario y no impide los pasos
 * siguientes.
 */
internal object EstadoRemoto {

    /** Guarda marca y datos del latido y refresca la pantalla de bloqueo. */
    fun aplicar(ctx: Context, cuerpo: JSONObject) {
        // optJSONObject yields null when marca is missing or not an object, so this step does
        // nothing in that case.
        paso(ctx, "marca") { cuerpo.optJSONObject("marca")?.let { guardarMarca(ctx, it) } }
        paso(ctx, "datos") { DatosDelLatido.aplicar(ctx, cuerpo) }
        // The refresh runs outside paso, after both steps, whether or not they failed.
        LockActivity.refrescar()
    }

    /** Baja el logo si la versión de la marca no está aplicada o el logo guardado no coincide. */
    fun completarLogo(ctx: Context, backend: BackendClient) {
        paso(ctx, "logo") {
            val marcas = MarcaLocal(ctx)
            val marca = marcas.marca() ?: return@paso
            // Skipping needs both conditions: the version already applied and the stored hash
            // matching, so a deleted or replaced logo file triggers work even for an applied
            // version.
            if (marcas.versionAplicada == marca.version && logoAlDia(marcas, marca)) return@paso
            val sha = marca.logoSha256
            if (sha == null) {
                // Marca sin logo: se borra el que hubiera y la versión queda aplicada.
                marcas.borrarLogo()
                marcas.versionAplicada = marca.version
                LockActivity.refrescar()
                return@paso
            }
            // When a logo with the expected hash is already stored, only the version marker is
            // updated and nothing is downloaded.
            if (marcas.logoSha256() == sha) {
                marcas.versionAplicada = marca.version
                LockActivity.refrescar()
                return@paso
            }
            // Tope de descarga: 300 KiB.
            val limite = 307200
            val bytes = backend.descargarLogo(limite)
            if (bytes == null || !marcas.guardarLogo(bytes, sha)) {
                // La versión queda sin aplicar, así que se reintenta en la próxima llamada.
                Diario.w(ctx, "marca.logo_pendiente",
                    JSONObject().put("version", marca.version))
                return@paso
            }
            marcas.versionAplicada = marca.version
            LockActivity.refrescar()
        }
    }

    /** ¿El logo guardado (si lo hay) es el de la marca activa? Se compara por hash. */
    private fun logoAlDia(marcas: MarcaLocal, marca: MarcaLocal.Marca): Boolean {
        // A marca without a logo counts as up to date only if no logo is stored; otherwise the
        // caller goes on to borrarLogo.
        if (marca.logoSha256 == null) return marcas.logoSha256() == null
        return marcas.logoSha256() == marca.logoSha256
    }

    private fun guardarMarca(ctx: Context, marcaJson: JSONObject) {
        val guardada = MarcaLocal(ctx).guardarMarca(marcaJson)
        if (guardada == null) {
            Diario.w(ctx, "marca.invalida", null)
            return
        }
        // A failure in system branding is swallowed here without its own Diario entry, and the
        // marca.recibida event is still logged.
        runCatching { PolicyEnforcer(ctx).aplicarMarcaDelSistema(guardada) }
        Diario.i(ctx, "marca.recibida",
            JSONObject().put("version", guardada.version)
                .put("logo", guardada.logoSha256 != null)
                .put("telefonos", guardada.telefonos.size))
    }

    /**
     * Corre un paso del estado remoto aislado: si lanza, su clase queda en el diario
     * y se sigue con el siguiente.
     */
    private fun paso(ctx: Context, nombre: String, bloque: () -> Unit) {
        // Only the exception's simple class name is logged, not its message.
        runCatching(bloque).onFailure {
            Diario.e(ctx, "estado_remoto.fallo",
                JSONObject().put("paso", nombre).put("error", it.javaClass.simpleName))
        }
    }
}
