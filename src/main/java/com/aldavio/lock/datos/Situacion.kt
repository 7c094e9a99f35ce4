/*
 * Holds the agent's persisted state for the open assignment and derives from it whether app usage
 * and location may be recorded. Every change returns a new copy: conLatido merges heartbeat data,
 * confirmarAviso, revocar and retirar apply local actions, and all four end in reevaluar, which
 * opens or closes Habilitado ranges and then prunes old entries. Schedule versions accumulate in
 * horarios as VigenciaHorario entries keyed by their start instant; jornadaDelDia stitches them
 * into one day's work segments, and tramosDeUso intersects those with the Habilitado ranges per
 * assignment. diasPendientes uses usoSubidoHasta to list the days still to upload, and aJson and
 * desdeJson round-trip the whole state.
 */
package com.aldavio.lock.datos

import com.aldavio.lock.jornada.HorarioAgente
import com.aldavio.lock.jornada.Jornada
import com.aldavio.lock.jornada.Tramo
import com.aldavio.lock.jornada.Tramos
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Todo lo que el agente necesita sobre la asignación abierta, consolidado en un
 * objeto y persistido. Toda decisión de registro se toma sobre este estado.
 */
data class Situacion(
    val asignacion: Asignacion? = null,
    val consentimientos: Consentimientos? = null,
    val permite: Permite = Permite(uso = false, ubicacion = false),
    val aviso: Aviso? = null,
    val confirmacion: Confirmacion? = null,
    /** Finalidades revocadas que el latido todavía no confirmó. */
    val revocadas: Set<String> = emptySet(),
    val horarios: List<VigenciaHorario> = emptyList(),
    val habilitado: List<Habilitado> = emptyList(),
    /** Último día cuyo uso ya se entregó al servicio. */
    val usoSubidoHasta: LocalDate? = null,
) {
    /** Horario actual. Mientras no haya nuevos tramos, sigue valiendo el último. */
    val horarioActual: HorarioAgente? get() = horarios.lastOrNull()?.horario

    /**
     * Huella opaca del horario vigente. Si en la fecha local de [ahora] ya pasó
     * su `validoHasta`, lleva el sufijo de vencido.
     */
    fun horarioHuella(ahora: Long): String {
        // Without a schedule the fixed HUELLA_SIN_HORARIO is reported instead of an empty
        // fingerprint.
        val horario = horarioActual ?: return HUELLA_SIN_HORARIO
        // The date is taken in the schedule's own zone and isAfter is strict: if validoHasta is
        // day D, any instant on D gives the plain fingerprint, and only from D+1 does it carry
        // SUFIJO_VENCIDO.
        val vencido = Instant.ofEpochMilli(ahora).atZone(horario.zonaHoraria).toLocalDate()
            .isAfter(horario.validoHasta)
        return horario.huella + if (vencido) SUFIJO_VENCIDO else ""
    }

    /** ¿Cae [ahora] dentro de la jornada del horario vigente? */
    fun enJornada(ahora: Long): Boolean {
        // A non-null horarioActual means horarios is non-empty, so last() below cannot throw; a
        // last entry with a null schedule already returns false here.
        val horario = horarioActual ?: return false
        val recibido = horarios.last().recibido
        val zona = horario.zonaHoraria
        // With DIAS_CUBIERTOS = 60, a list received on day R is honoured through R+60 inclusive
        // and ignored from R+61; a null recibido means no such limit.
        val hoy = Instant.ofEpochMilli(ahora).atZone(zona).toLocalDate()
        // La lista sólo sirve mientras esté dentro de su promesa de cobertura.
        // Después sigue existiendo como recibo histórico, pero ya no manda en vivo.
        if (recibido != null && hoy.isAfter(recibido.plusDays(DIAS_CUBIERTOS))) return false
        return Jornada.enJornada(horario, Instant.ofEpochMilli(ahora))
    }

    /** ¿Puede quedarse escuchando o ubicando? Devuelve el motivo si no. */
    fun motivoParaNoUbicar(ahora: Long, fueraDeJornada: Boolean): String? {
        // A pending ALOJAMIENTO_FUERA revocation blocks location even if permite.ubicacion is
        // still true. Consent is checked first, so it is reported ahead of a missing notice
        // confirmation.
        if (!permite.ubicacion || FINALIDAD_UBICACION in revocadas ||
            FINALIDAD_ALOJAMIENTO in revocadas) return "sin_consentimiento"
        // Fuera de jornada basta con el consentimiento.
        if (fueraDeJornada) return null
        // The notice is checked before the schedule, so an unconfirmed notice reports sin_aviso
        // even outside working hours.
        if (!avisoConfirmado) return "sin_aviso"
        // Con horario vigente pero cerrado, el motivo visible sí es "fuera_de_jornada".
        if (!enJornada(ahora)) return "fuera_de_jornada"
        return null
    }

    /**
     * Hay asignación y ya confirmó haber visto EXACTAMENTE la versión de aviso
     * vigente. Si el aviso cambia de versión, la confirmación anterior no basta.
     */
    val avisoConfirmado: Boolean
        get() {
            val a = asignacion ?: return false
            val aviso = aviso ?: return false
            val c = confirmacion ?: return false
            // Both must match: a confirmation of the same version made under a previous assignment
            // id does not count.
            return c.asignacionId == a.id && c.version == aviso.version
        }

    /** El aviso pendiente de aceptar, si todavía no fue confirmado. */
    val avisoPendiente: Aviso? get() = if (asignacion != null && !avisoConfirmado) aviso else null

    /**
     * Hay asignación, el uso está permitido, no se revocó el uso ni el
     * alojamiento fuera, y el aviso vigente está confirmado.
     */
    val registraUso: Boolean
        get() = asignacion != null && permite.uso && FINALIDAD_USO !in revocadas &&
            FINALIDAD_ALOJAMIENTO !in revocadas && avisoConfirmado

    /**
     * La confirmación que el latido todavía tiene que llevar, si la hay. Se deja
     * de mandar en cuanto el servicio la guardó.
     */
    fun confirmacionParaLatido(): Confirmacion? {
        val c = confirmacion ?: return null
        // Once the service stored it (entregada) it is not sent again, and one left over from
        // another assignment is never sent.
        if (c.entregada || c.asignacionId != asignacion?.id) return null
        if (c.version != aviso?.version) return null
        return c
    }

    /** Aplica lo recibido en el latido sobre lo guardado. */
    fun conLatido(r: ExtrasLatido, ahora: Long): Situacion {
        // Fields are applied in order, and a field absent from the heartbeat leaves the stored
        // value untouched.
        var s = this
        r.asignacion?.let { s = s.copy(asignacion = it.valor) }
        r.consentimientos?.let { s = s.copy(consentimientos = it.valor) }
        // Una finalidad revocada localmente manda por sobre lo que diga el
        // servidor, hasta que se confirme la revocación.
        r.permite?.let { p ->
            val alojaPendiente = FINALIDAD_ALOJAMIENTO in s.revocadas
            // Example: the server sends uso=true and ubicacion=true while revocadas holds only
            // UBICACION; the result is Permite(uso=true, ubicacion=false).
            s = s.copy(
                permite = Permite(
                    uso = p.uso && FINALIDAD_USO !in s.revocadas && !alojaPendiente,
                    ubicacion = p.ubicacion && FINALIDAD_UBICACION !in s.revocadas && !alojaPendiente,
                )
            )
        }
        r.aviso?.let { s = s.copy(aviso = it) }
        // horarioInvalido takes precedence over any schedule in the same heartbeat and appends a
        // null entry, which closes the current schedule.
        if (r.horarioInvalido) s = s.conHorario(null, ahora)
        else r.horario?.let { s = s.conHorario(it.valor, ahora) }
        // reevaluar runs last so the Habilitado ranges see every merged field at once.
        return s.reevaluar(ahora)
    }

    /**
     * Appends a VigenciaHorario starting at ahora only when the schedule really changes, with
     * equality judged by huella and validoHasta. A repeated identical response adds nothing, a
     * null after a null entry adds nothing because both sides compare null, and a null on an empty
     * list adds nothing.
     */
    private fun conHorario(h: HorarioAgente?, ahora: Long): Situacion {
        val ultimo = horarios.lastOrNull()
        // Es el mismo perfil y la misma vigencia: no inventa un nuevo tramo sólo
        // porque volvió a responder la API.
        val iguales = ultimo != null && ultimo.horario?.huella == h?.huella &&
            ultimo.horario?.validoHasta == h?.validoHasta
        if (iguales || (ultimo == null && h == null)) return this

        // recibido is the reception date in the new schedule's zone; null entries get no date.
        val recibido = h?.let { Instant.ofEpochMilli(ahora).atZone(it.zonaHoraria).toLocalDate() }
        return copy(horarios = horarios + VigenciaHorario(ahora, h, recibido))
    }

    /** El trabajador confirmó haber visto el aviso; solo vale para esta versión. */
    fun confirmarAviso(ahora: Long): Situacion {
        // With no assignment or no notice there is nothing to confirm and the state comes back
        // unchanged.
        val a = asignacion ?: return this
        val aviso = aviso ?: return this
        // A new confirmation replaces any earlier one and starts with entregada=false, so
        // confirmacionParaLatido carries it; reevaluar can now open a Habilitado range because
        // avisoConfirmado holds.
        return copy(confirmacion = Confirmacion(a.id, aviso.version, ahora, false)).reevaluar(ahora)
    }

    /** Se guardó en el servicio: deja de necesitarse llevarla en el latido. */
    fun confirmacionEntregada(enviada: Confirmacion): Situacion =
        // Otra confirmación pudo reemplazarla mientras se enviaba. Sólo se da
        // por entregada si sigue siendo la misma.
        if (confirmacion == enviada) copy(confirmacion = enviada.copy(entregada = true))
        else this

    /**
     * El trabajador niega una finalidad en el momento. El efecto es inmediato y
     * local: no deja vigilancia prendida esperando a que el servidor se entere.
     * [revocacionConfirmada] la saca de la lista una vez que el servicio la confirmó.
     */
    fun revocar(finalidad: String, ahora: Long): Situacion {
        // An unknown purpose returns early, so it is neither applied nor added to revocadas.
        // ALOJAMIENTO_FUERA clears both permissions.
        val permite = when (finalidad) {
            FINALIDAD_UBICACION -> permite.copy(ubicacion = false)
            FINALIDAD_ALOJAMIENTO -> Permite(uso = false, ubicacion = false)
            FINALIDAD_USO -> permite.copy(uso = false)
            else -> return this
        }
        return copy(permite = permite, revocadas = revocadas + finalidad).reevaluar(ahora)
    }

    /** La revocación ya quedó confirmada y no hay que repetirla. */
    fun revocacionConfirmada(finalidad: String): Situacion =
        copy(revocadas = revocadas - finalidad)

    /**
     * Quita la asignación y su confirmación, y cierra el horario vigente. No se
     * borra el historial: los tramos previos siguen existiendo.
     */
    fun retirar(ahora: Long): Situacion = copy(
        asignacion = null,
        confirmacion = null,
        horarios = if (horarios.isEmpty()) horarios else horarios + VigenciaHorario(ahora, null, null),
    ).reevaluar(ahora)

    /**
     * usoSubidoHasta feeds diasPendientes, so advancing it removes those days from the pending
     * list.
     */
    fun marcarSubido(fecha: LocalDate): Situacion {
        // Sólo avanza: una fecha igual o anterior a la ya subida no cambia nada.
        val actual = usoSubidoHasta
        if (actual != null && !fecha.isAfter(actual)) return this
        return copy(usoSubidoHasta = fecha)
    }

    /**
     * Recalcula los rangos de registro: cierra el habilitado abierto si ya no
     * corresponde y abre uno para la asignación vigente cuando se registra uso.
     * Después PODA lo que ya salió de los días guardados.
     */
    fun reevaluar(ahora: Long): Situacion {
        val activo = registraUso
        val asignadoId = asignacion?.id
        val tramos = habilitado.toMutableList()
        // Only the last range is ever left open, so the open one, if any, is found there.
        val abierto = tramos.lastOrNull()?.takeIf { it.hasta == null }
        // The open range continues only while usage is still recorded for the same assignment id;
        // a change of assignment closes the old range and opens a new one below.
        val sigueAbierto = activo && abierto?.asignacionId == asignadoId
        if (abierto != null && !sigueAbierto) {
            // maxOf keeps hasta from ever falling before desde, even when ahora is earlier than
            // the range start.
            tramos[tramos.lastIndex] = abierto.copy(hasta = maxOf(ahora, abierto.desde))
        }
        // asignadoId is non-null here, so asignacion!! cannot fail. The start is never before the
        // assignment's own desde: if desde is ahora+5000, the range starts at ahora+5000.
        if (activo && !sigueAbierto && asignadoId != null) {
            tramos += Habilitado(asignadoId, maxOf(ahora, asignacion!!.desde), null)
        }
        return copy(habilitado = tramos).podar(ahora)
    }

    private fun podar(ahora: Long): Situacion {
        // DIA_MS is a fixed 86,400,000 ms, so the cutoff lies 604,800,000 ms before ahora, not at
        // a calendar-day boundary.
        val minimo = ahora - DIAS_GUARDADOS * DIA_MS
        // An open range is kept whatever its age, and a closed one only if it ends at or after the
        // cutoff.
        val rangos = habilitado.filter { it.hasta == null || it.hasta >= minimo }
        // Se conserva el último horario que empezó antes del mínimo, porque es
        // el que regía en ese momento; los anteriores sobran.
        val fuera = horarios.indexOfLast { it.desde <= minimo }.coerceAtLeast(0)
        val quedan = if (horarios.isEmpty()) horarios else horarios.drop(fuera)
        // When nothing was removed the same instance is returned.
        if (rangos.size == habilitado.size && quedan.size == horarios.size) return this
        return copy(habilitado = rangos, horarios = quedan)
    }

    /** Zona del último horario conocido. */
    fun zona(): ZoneId? = horarios.lastOrNull { it.horario != null }?.horario?.zonaHoraria

    /** Tramos laborales de todas las listas recibidas sobre un día calendario. */
    fun jornadaDelDia(fecha: LocalDate): List<Tramo> =
        horarios.indices.flatMap { indice ->
            val vigencia = horarios[indice]
            // An entry with a null schedule marks a closed period and contributes no segments.
            val horario = vigencia.horario ?: return@flatMap emptyList()
            // Same coverage rule as enJornada, but applied to the requested date instead of today.
            if (vigencia.recibido != null && fecha.isAfter(vigencia.recibido.plusDays(DIAS_CUBIERTOS)))
                return@flatMap emptyList()
            // Each entry rules until the next one starts, and the last one is open-ended.
            val finSiguiente = horarios.getOrNull(indice + 1)?.desde ?: Long.MAX_VALUE
            // The day's segments are clipped to this entry's validity window, and after flatMap
            // Tramos.unir merges the pieces coming from all entries.
            Tramos.cortar(
                Jornada.tramosDelDia(horario, fecha),
                Tramo(vigencia.desde, finSiguiente),
            )
        }.let(Tramos::unir)

    /**
     * Tramos de jornada del día, hasta [ahora], en que cada asignación estuvo
     * habilitada, agrupados por asignación.
     */
    fun tramosDeUso(fecha: LocalDate, ahora: Long): Map<String, List<Tramo>> {
        // Clipping at ahora leaves out working time that has not happened yet.
        val jornada = Tramos.cortar(jornadaDelDia(fecha), Tramo(Long.MIN_VALUE, ahora))
        if (jornada.isEmpty()) return emptyMap()
        // The linked map keeps assignments in the order they first appear in habilitado.
        val porPersona = linkedMapOf<String, MutableList<Tramo>>()
        for (h in habilitado) {
            // An open range counts as running up to ahora.
            val captura = Tramos.cortar(jornada, Tramo(h.desde, h.hasta ?: ahora))
            if (captura.isNotEmpty()) porPersona.getOrPut(h.asignacionId) { mutableListOf() }.addAll(captura)
        }
        // Several ranges of the same assignment can produce adjacent or overlapping pieces, which
        // are merged here.
        return porPersona.mapValues { Tramos.unir(it.value) }
    }

    /**
     * Días calendario enteros que todavía no se subieron: desde el primer
     * habilitado o el día siguiente al último subido, sin ir más de [maxDias]
     * atrás, hasta ayer (o hasta hoy si [incluirHoy]).
     */
    fun diasPendientes(
        ahora: Long,
        incluirHoy: Boolean,
        maxDias: Long = DIAS_GUARDADOS,
    ): List<LocalDate> {
        // With no known zone or no Habilitado range, nothing is pending.
        val zona = zona() ?: return emptyList()
        // After pruning, the first range is the oldest one still kept.
        val primero = habilitado.firstOrNull() ?: return emptyList()
        val hoy = Instant.ofEpochMilli(ahora).atZone(zona).toLocalDate()
        val desdeHabilitado = Instant.ofEpochMilli(primero.desde).atZone(zona).toLocalDate()
        // The day after usoSubidoHasta is used only if it is not before the first range's day.
        // Example: uploaded through D-5 with ranges from D-3 gives D-4, which is earlier, so the
        // start is D-3.
        val desde = usoSubidoHasta?.takeIf { !it.plusDays(1).isBefore(desdeHabilitado) }?.plusDays(1)
            ?: desdeHabilitado
        // Never goes further back than maxDias: with today H and the default 7, the earliest day
        // is H-7.
        val rebase = hoy.minusDays(maxDias)
        val inicio = if (desde.isBefore(rebase)) rebase else desde
        val limite = if (incluirHoy) hoy else hoy.minusDays(1)
        var dia = inicio
        val res = mutableListOf<LocalDate>()
        // If inicio is already after limite, the loop never runs and the list is empty.
        while (!dia.isAfter(limite)) { res += dia; dia = dia.plusDays(1) }
        return res
    }

    /** ¿Hay algún día pendiente de subir con tiempo útil de jornada? */
    fun hayUsoPendiente(ahora: Long): Boolean =
        diasPendientes(ahora, incluirHoy = false).any { tramosDeUso(it, ahora).isNotEmpty() }

    /**
     * The keys mirror desdeJson. Absent values are written as JSONObject.NULL, dates as ISO text
     * via toString, and revocadas sorted so the output does not depend on set order.
     */
    fun aJson(): JSONObject = JSONObject()
        .put(
            "asignacion",
            asignacion?.let { JSONObject().put("id", it.id).put("desde", it.desde) } ?: JSONObject.NULL,
        )
        .put(
            "consentimientos",
            consentimientos?.let {
                JSONObject().put("administracion", it.administracion).put("usoApps", it.usoApps)
                    .put("ubicacion", it.ubicacion).put("alojamientoFuera", it.alojamientoFuera)
            } ?: JSONObject.NULL,
        )
        .put(
            "permite",
            JSONObject().put("uso", permite.uso).put("ubicacion", permite.ubicacion),
        )
        .put("aviso", aviso?.let { JSONObject().put("version", it.version).put("texto", it.texto) } ?: JSONObject.NULL)
        .put(
            "confirmacion",
            confirmacion?.let {
                JSONObject().put("asignacionId", it.asignacionId).put("version", it.version)
                    .put("at", it.at).put("entregada", it.entregada)
            } ?: JSONObject.NULL,
        )
        .put("revocadas", JSONArray(revocadas.sorted()))
        .put(
            "horarios",
            JSONArray().also { arr ->
                horarios.forEach {
                    // Each schedule is written with HorarioAgente.aJson, and a closing entry gets
                    // NULL.
                    arr.put(
                        JSONObject().put("desde", it.desde)
                            .put("horario", it.horario?.aJson() ?: JSONObject.NULL)
                            .put("recibido", it.recibido?.toString() ?: JSONObject.NULL),
                    )
                }
            },
        )
        .put(
            "habilitado",
            JSONArray().also { arr ->
                habilitado.forEach {
                    // An open range writes hasta as NULL, which desdeJson restores through isNull.
                    arr.put(
                        JSONObject().put("asignacionId", it.asignacionId).put("desde", it.desde)
                            .put("hasta", it.hasta ?: JSONObject.NULL),
                    )
                }
            },
        )
        .put("usoSubidoHasta", usoSubidoHasta?.toString() ?: JSONObject.NULL)

    /**
     * The purpose strings are the values stored in revocadas and matched by revocar.
     */
    companion object {
        const val FINALIDAD_USO = "USO_APPS"
        const val FINALIDAD_UBICACION = "UBICACION"
        const val FINALIDAD_ALOJAMIENTO = "ALOJAMIENTO_FUERA"
        val FINALIDADES_REVOCABLES = setOf(FINALIDAD_USO, FINALIDAD_UBICACION, FINALIDAD_ALOJAMIENTO)

        /** Días, desde que se recibió, en que un horario sigue valiendo. */
        internal const val DIAS_CUBIERTOS = 60L

        /** Días de uso que se conservan y se reintentan subir. */
        internal const val DIAS_GUARDADOS = 7L

        /** Huella que se informa mientras no haya horario. */
        const val HUELLA_SIN_HORARIO = "sin-horario"

        /** Sufijo de la huella de un horario ya vencido en la fecha local. */
        const val SUFIJO_VENCIDO = "-vencido"

        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        private const val DIA_MS = 24 * 60 * 60 * 1000L

        // Tolerant reader: missing arrays give empty lists, and missing scalars fall back to the
        // opt defaults (0 or false).
        fun desdeJson(o: JSONObject): Situacion {
            val horarios = buildList {
                o.optJSONArray("horarios")?.let { arr ->
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                        add(VigenciaHorario(
                            desde = it.optLong("desde"),
                            horario = it.optJSONObject("horario")?.let { h -> HorarioAgente.desdeJson(h) },
                            recibido = ExtrasLatido.texto(it, "recibido")?.let {
                                // An unparseable date becomes null, which removes the
                                // DIAS_CUBIERTOS limit for that entry.
                                runCatching { LocalDate.parse(it) }.getOrNull()
                            },
                        ))
                    }
                }
            }
            val habilitado = buildList {
                o.optJSONArray("habilitado")?.let { arr ->
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                        // Entries without an asignacionId are dropped.
                        val id = ExtrasLatido.texto(it, "asignacionId") ?: return@let
                        // isNull separates an open range from a closed one; optLong alone would
                        // turn the missing end into 0.
                        add(Habilitado(id, it.optLong("desde"), if (it.isNull("hasta")) null else it.optLong("hasta")))
                    }
                }
            }
            // Building a set drops duplicate purposes.
            val revocadas = buildSet {
                o.optJSONArray("revocadas")?.let { arr ->
                    for (i in 0 until arr.length()) add(arr.optString(i))
                }
            }
            return Situacion(
                asignacion = o.optJSONObject("asignacion")?.let {
                    // An assignment without an id is read back as no assignment.
                    Asignacion(ExtrasLatido.texto(it, "id") ?: return@let null, it.optLong("desde"))
                },
                consentimientos = o.optJSONObject("consentimientos")?.let {
                    Consentimientos(
                        it.optBoolean("administracion"), it.optBoolean("usoApps"),
                        it.optBoolean("ubicacion"), it.optBoolean("alojamientoFuera"),
                    )
                },
                permite = o.optJSONObject("permite")?.let {
                    // A missing permite object falls back to both permissions off.
                    Permite(it.optBoolean("uso"), it.optBoolean("ubicacion"))
                } ?: Permite(uso = false, ubicacion = false),
                aviso = o.optJSONObject("aviso")?.let {
                    // A notice needs both version and text, or it is read as absent.
                    Aviso(
                        ExtrasLatido.texto(it, "version") ?: return@let null,
                        ExtrasLatido.texto(it, "texto") ?: return@let null,
                    )
                },
                confirmacion = o.optJSONObject("confirmacion")?.let {
                    // A confirmation missing its assignment id or version is discarded.
                    Confirmacion(
                        ExtrasLatido.texto(it, "asignacionId") ?: return@let null,
                        ExtrasLatido.texto(it, "version") ?: return@let null,
                        it.optLong("at"),
                        it.optBoolean("entregada"),
                    )
                },
                revocadas = revocadas,
                horarios = horarios,
                habilitado = habilitado,
                usoSubidoHasta = ExtrasLatido.texto(o, "usoSubidoHasta")?.let {
                    // An unparseable date means nothing is counted as uploaded, so diasPendientes
                    // starts again from the first range.
                    runCatching { LocalDate.parse(it) }.getOrNull()
                },
            )
        }
    }
}
