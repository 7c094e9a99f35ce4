/*
 * Pure decision rules with no stored state. puedeIntentar blocks repeat attempts at the same
 * pending version for ESPERA_MS, and vigente keeps a freno only while its version is above the
 * installed one.
 */
package com.aldavio.lock.update

/** Decide cuándo se puede reintentar una actualización del agente y si un freno sigue vigente. */
object FrenoActualizacion {
    const val ESPERA_MS: Long = 24L * 60L * 60L * 1000L

    /**
     * Any message containing "verification", in any case, maps to VERIFICACION.
     */
    fun motivoDe(mensaje: String?): MotivoFreno = if (
        mensaje?.contains("VERIFICATION", ignoreCase = true) == true
    ) {
        MotivoFreno.VERIFICACION
    } else {
        MotivoFreno.OTRO
    }

    fun puedeIntentar(
        ofrecida: Long,
        instalada: Long,
        ultimo: IntentoActualizacion?,
        ahora: Long,
    ): Boolean {
        if (ofrecida <= instalada) return false
        if (ultimo == null || ultimo.versionCode <= instalada || ultimo.versionCode != ofrecida) return true
        val transcurrido = ahora - ultimo.at
        // A negative elapsed time, as when the clock moves back, allows a retry; 23 h returns
        // false, and 24 h returns true.
        return transcurrido < 0 || transcurrido >= ESPERA_MS
    }

    /** Solo sigue vigente el freno de una versión posterior a la instalada. */
    fun vigente(frenada: ActualizacionFrenada?, instalada: Long): ActualizacionFrenada? =
        frenada?.takeIf { it.versionCode > instalada }
}
