/*
 * Reads the installed packages from PackageManager, marks as hidden any package that is absent
 * from the plain query, and splits the result in two. Packages the policy wants named become
 * individual entries, up to the cap. All other packages are folded into counts of total, system
 * and hidden apps and a count per catalogue category. A SHA-256 fingerprint over both parts
 * changes whenever that content changes. actual runs leer, resolves the policy and the catalogue,
 * then calls armar, and visible labels are fetched only for named entries.
 */
package com.aldavio.lock.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.aldavio.lock.datos.Catalogo
import java.security.MessageDigest

/**
 * Ensambla el inventario: las apps que la política pide con nombre van en
 * `apps` (hasta [MAX_APPS]); el resto se cuenta agregado en `otras`.
 */
object Inventario {

    /**
     * Once this many named entries exist, further policy-matched packages are counted in the
     * aggregate instead of being listed.
     */
    const val MAX_APPS = 1500

    /** Arma el inventario desde lo leído, sin Contexto (solo paquetes) */
    fun armar(
        leidas: List<AppLeida>,
        conNombre: (String) -> Boolean,
        categoriaDe: (String) -> String,
        nombreDe: (String) -> String? = { null },
    ): InventarioMinimo {
        val apps = mutableListOf<AppInventario>()
        val porCategoria = mutableMapOf<String, Int>()
        var total = 0
        var sistema = 0
        var ocultas = 0
        val vistos = mutableSetOf<String>()
        // Duplicates by package name are dropped, keeping the first seen, and sorting comes before
        // the cap check, so the entries that fill the cap are always the alphabetically first
        // ones.
        leidas.filter { vistos.add(it.paquete) }.sortedBy { it.paquete }.forEach { app ->
            if (conNombre(app.paquete) && apps.size < MAX_APPS) {
                // The name stays null here so that the fingerprint below is computed without
                // labels.
                apps.add(AppInventario(app.paquete, null, app.version, app.sistema, app.oculta))
                return@forEach
            }
            // total counts only packages not listed by name, so named apps are never counted
            // twice.
            total++
            if (app.sistema) sistema++
            if (app.oculta) ocultas++
            val cat = categoriaDe(app.paquete)
            porCategoria[cat] = (porCategoria[cat] ?: 0) + 1
        }
        val otras = OtrasApps(total, sistema, ocultas, porCategoria)
        // Labels are added after hashing, so a label change alone leaves the fingerprint
        // unchanged.
        return InventarioMinimo(huella(apps, otras), apps.map { it.copy(nombre = nombreDe(it.paquete)) }, otras)
    }

    /**
     * Huella de CONTENIDO: cambia cuando se instala, desinstala o actualiza
     * una app. Incluye los agregados de [OtrasApps].
     */
    fun huella(apps: List<AppInventario>, otras: OtrasApps): String {
        val sb = StringBuilder()
        // Each named app gives a line such as "com.a|1.2|0|1", with an empty field for a null
        // version.
        apps.sortedBy { it.paquete }.forEach { sb.append(it.paquete).append('|').append(it.version.orEmpty()).append('|').append(if (it.sistema) 1 else 0).append('|').append(if (it.oculta) 1 else 0).append('\n') }
        sb.append("otras|").append(otras.total).append('|').append(otras.sistema).append('|').append(otras.ocultas)
        otras.porCategoria.toSortedMap().forEach { (c, n) -> sb.append('|').append(c).append('=').append(n) }
        // The 64-character hex digest is cut to its first 32 characters, keeping 128 bits.
        return MessageDigest.getInstance("SHA-256").digest(sb.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
    }

    /** Lee los paquetes instalados. Los que no aparecen en la consulta
     *  normal se marcan como ocultos. Además conserva el ApplicationInfo de
     *  cada uno para pedirle el NOMBRE visible a PackageManager. */
    fun leer(ctx: Context): Pair<List<AppLeida>, Map<String, ApplicationInfo>> {
        val pm: PackageManager = ctx.packageManager
        // Paquetes de la consulta normal
        val visibles = pm.getInstalledPackages(0).map { it.packageName }.toHashSet()
        val infos = HashMap<String, ApplicationInfo>()
        val leidas = pm.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES).mapNotNull { pi ->
            val ai = pi.applicationInfo ?: return@mapNotNull null
            // Solo los que siguen instalados
            if (ai.flags and ApplicationInfo.FLAG_INSTALLED != 0) {
                infos[pi.packageName] = ai
                AppLeida(pi.packageName, pi.versionName?.take(64),
                    ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                    oculta = pi.packageName !in visibles)
            } else null
        }
        return leidas to infos
    }

    /** Inventario actual del dispositivo — lee, resuelve la política y el
     *  catálogo vigente, y arma */
    fun actual(ctx: Context): InventarioMinimo {
        val (leidas, infos) = leer(ctx)
        val politica = PoliticaApps(ctx).actual()
        val catalogo = Catalogo(ctx).contenido()
        val pm = ctx.packageManager
        // A null policy names nothing, and a null catalogue puts every package in "sin_categoria".
        return armar(leidas, { politica?.conNombreEnInventario(it) == true },
            { catalogo?.categoriaDe(it) ?: Catalogo.SIN_CATEGORIA },
            // Nombre visible solo de lo que viaja con nombre
            { paquete -> infos[paquete]?.let { runCatching { pm.getApplicationLabel(it).toString().take(120) }.getOrNull() } })
    }
}
