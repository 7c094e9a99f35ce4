/*
 * Turns the stored situation and the brand details into the strings the notifications show to the
 * user. estado classifies the situation into one Estado through checks in a fixed order, and
 * estadoRegistro maps that Estado to a string resource. The remaining functions build titles and
 * sentences from optional parts and drop the parts that are missing.
 */
package com.aldavio.lock.aviso

import android.content.Context
import com.aldavio.lock.R
import com.aldavio.lock.datos.Situacion

/**
 * Texto y estado que el celular muestra a la PERSONA en pantalla (notificación persistente,
 * avisos de ubicación, soporte).
 */
object TextosAgente {

    enum class Estado {
        /** Hay un aviso al equipo pendiente de confirmación. Prioridad sobre el resto. */
        AVISO_PENDIENTE,

        /** Hay asignación+horario, dentro de jornada, y registra uso. */
        EN_JORNADA,

        /** Hay asignación+horario, dentro de jornada, pero NO registra uso. */
        EN_JORNADA_SIN_USO,

        /** Hay asignación+horario pero fuera de jornada. */
        FUERA_DE_JORNADA,

        /** Sin asignación u horario: no se registra nada. */
        SIN_REGISTRO,
    }

    /** Estado actual, leído de la situación persistida. */
    fun estado(s: Situacion, ahora: Long): Estado = when {
        // Checks run top to bottom and the first match wins: a pending notice beats everything,
        // then a missing assignment or schedule gives SIN_REGISTRO whatever the time.
        s.avisoPendiente != null -> Estado.AVISO_PENDIENTE
        s.asignacion == null || s.horarioActual == null ->
            Estado.SIN_REGISTRO
        // Sin registro de uso y sin posibilidad de ubicar: no hay registro.
        !s.registraUso && s.motivoParaNoUbicar(ahora, true) != null ->
            Estado.SIN_REGISTRO
        else -> when {
            // This point is reached only with an assignment, a schedule, and either registraUso or
            // a null motivoParaNoUbicar. For example, registraUso false with no reason inside
            // working hours yields EN_JORNADA_SIN_USO, while any case outside hours yields
            // FUERA_DE_JORNADA.
            !s.enJornada(ahora) -> Estado.FUERA_DE_JORNADA
            s.registraUso -> Estado.EN_JORNADA
            else -> Estado.EN_JORNADA_SIN_USO
        }
    }

    /** Línea de estado según [estado]. */
    fun estadoRegistro(ctx: Context, s: Situacion, ahora: Long): String = ctx.getString(
        when (estado(s, ahora)) {
            // This when is an exhaustive expression over Estado, so a new enum value will not
            // compile until it is given a string here.
            Estado.AVISO_PENDIENTE -> R.string.estado_aviso_pendiente
            Estado.EN_JORNADA -> R.string.estado_en_jornada
            Estado.EN_JORNADA_SIN_USO -> R.string.estado_en_jornada_sin_uso
            Estado.FUERA_DE_JORNADA -> R.string.estado_fuera_de_jornada
            Estado.SIN_REGISTRO -> R.string.estado_sin_registro
        }
    )

    /**
     * Título de la notificación persistente: con el nombre de [empresa] o, si no hay, el
     * título neutro.
     */
    fun tituloFijo(ctx: Context, empresa: String?): String =
        empresa?.let { ctx.getString(R.string.noti_fija_titulo_empresa, it) }
            ?: ctx.getString(R.string.noti_fija_titulo)

    /**
     * La frase de la notificación de ubicación: quién lo pidió, el motivo y, si corresponde,
     * la frase de equipo perdido; solo las partes presentes, separadas por espacios.
     */
    fun cuerpoUbicacion(
        ctx: Context,
        pedidoPor: String?,
        motivo: String?,
        perdido: Boolean
    ): String = listOfNotNull(
        pedidoPor?.takeIf { it.isNotBlank() }?.let { ctx.getString(R.string.ubicacion_quien, it) },
        // El string ya trae su punto final: se recorta el del motivo para no duplicarlo.
        motivo?.takeIf { it.isNotBlank() }?.let { ctx.getString(R.string.ubicacion_motivo, it.trimEnd('.')) },
        (if (perdido) R.string.ubicacion_perdido else null)?.let { ctx.getString(it) }
    ).joinToString(" ")

    /**
     * Texto corto para soporte, con el nombre de la empresa y su teléfono cuando los hay.
     */
    fun soporteCorto(ctx: Context, empresa: String?, telefono: String?): String = when {
        // Without an empresa the telephone is ignored even when present; the phone only appears
        // alongside the company name.
        empresa == null -> ctx.getString(R.string.soporte_corto)
        // A company with no telephone gets the shorter company-only variant.
        telefono == null -> ctx.getString(R.string.soporte_corto_empresa, empresa)
        else -> ctx.getString(R.string.soporte_corto_empresa_telefono, empresa, telefono)
    }

}
