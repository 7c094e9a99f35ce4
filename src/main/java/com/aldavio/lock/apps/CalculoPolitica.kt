/*
 * Computes, with no side effects, which installed packages to suspend, resume, hide and show when
 * a new app policy replaces a previous one. paquetesAConsultar picks the packages whose state the
 * caller reads. That state then feeds plan, which keeps fixed and dynamic protected packages out
 * of every set it returns.
 */
package com.aldavio.lock.apps

/**
 * Cálculo puro del plan que aplica una política de apps: qué paquetes suspender, reanudar,
 * ocultar y mostrar a partir de la política nueva, la previa y el estado real de las apps instaladas.
 */
object CalculoPolitica {

    /**
     * Estado al que la política manda cada app del conjunto. El ocultar/mostrar lo manda la política;
     * el suspender/reanudar, además, el horario efectivo.
     */
    data class Plan(
        val suspender: Set<String>,
        val reanudar: Set<String>,
        val ocultar: Set<String>,
        val mostrar: Set<String>,
    ) {
        /**
         * True when all four sets are empty, so there is nothing to apply.
         */
        val vacio: Boolean get() = suspender.isEmpty() && reanudar.isEmpty() && ocultar.isEmpty() && mostrar.isEmpty()
    }

    /**
     * Paquetes cuyo estado hay que consultar: los bloqueados de la política nueva más los de la previa,
     * o más los instalados si no hay política previa.
     */
    fun paquetesAConsultar(
        nueva: PoliticaApps.Politica,
        previa: PoliticaApps.Politica?,
        instaladas: Collection<String> = emptyList(),
    ): Set<String> {
        // Without a previous policy, the installed packages widen the query, so suspended apps
        // outside the new block list are also read.
        if (previa == null) return nueva.bloquear + instaladas
        return nueva.bloquear + previa.bloquear
    }

    fun plan(
        nueva: PoliticaApps.Politica,
        previa: PoliticaApps.Politica?,
        base: Set<String>,
        instaladas: List<AppLeida>,
        suspendidas: Set<String>,
        protegidosDinamicos: Set<String>,
        enJornada: Boolean,
    ): Plan {
        val protegidos = PROTEGIDOS_FIJOS + protegidosDinamicos
        val instaladasSet = instaladas.map { it.paquete }.toHashSet()
        val ocultas = instaladas.filter { it.oculta }.map { it.paquete }.toHashSet()

        // Only installed, unprotected packages can be blocked. A listed package that is not
        // installed is ignored.
        val bloqueadas = nueva.bloquear.intersect(instaladasSet) - protegidos
        val bloqueadasPrevias = (previa?.bloquear ?: emptyList()).intersect(instaladasSet) - protegidos

        // solo se suspende si el horario está vigente ahora
        val jornada = nueva.horario == "SIEMPRE" || (nueva.horario == "JORNADA" && enJornada)
        val suspender = if (jornada) bloqueadas else emptySet()
        // Every installed package that is suspended or was blocked before, and is not being
        // suspended now, is resumed. Example: suspendidas {a,b}, previous block {c}, suspender {a}
        // gives {b,c}. With schedule JORNADA outside working hours, suspender is empty, so
        // currently blocked apps are resumed too.
        val reanudar = ((suspendidas + bloqueadasPrevias).intersect(instaladasSet) - suspender) - protegidos

        val ocultar: Set<String>
        val mostrar: Set<String>
        if (nueva.soloPreinstaladas) {
            // Packages in the policy allow list, in base or among the protected ones may stay
            // visible.
            val permitidas = (nueva.permitidas ?: emptyList()).toSet() + base + protegidos
            // se ocultan las apps no de sistema (y las tiendas del fabricante) que no estén permitidas
            ocultar = instaladas
                .filter { it.paquete !in protegidos }
                .filter { !it.sistema || it.paquete in TIENDAS_FABRICANTE }
                .filter { it.paquete !in permitidas }
                .map { it.paquete }
                .toHashSet()
                .also { it.addAll(instaladasSet.intersect(TIENDAS_FABRICANTE)) }
                .apply { removeAll(protegidos) } - ocultas
            // Only hidden packages that are now permitted are shown, and never manufacturer
            // stores.
            mostrar = ocultas.intersect(permitidas) - TIENDAS_FABRICANTE
        } else {
            ocultar = emptySet()
            // Without the preinstalled-only restriction, every hidden installed app is shown.
            mostrar = ocultas.intersect(instaladasSet)
        }
        return Plan(suspender, reanudar, ocultar, mostrar)
    }

    val PROTEGIDOS_FIJOS = setOf(
        "work.aldavio.relevo",
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.android.vending",
    )

    val TIENDAS_FABRICANTE = setOf(
        "com.sec.android.app.samsungapps",
        "com.xiaomi.mipicks",
        "com.xiaomi.market",
        "com.huawei.appmarket",
    )
}
