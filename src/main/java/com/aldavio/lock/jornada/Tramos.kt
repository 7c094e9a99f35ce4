/*
 * Treats lists of Tramo ranges as sets of time: unir sorts them and merges them into disjoint
 * ranges, and cortar and total first pass their inputs through unir, so callers may give unsorted
 * or overlapping lists.
 */
package com.aldavio.lock.jornada

/** Operaciones deterministas sobre rangos de tiempo ([Tramo]). */
object Tramos {

    /** Ordena y une tramos solapados o adyacentes. */
    fun unir(lista: List<Tramo>): List<Tramo> {
        val ordenados = lista.filterNot { it.vacio }.sortedBy { it.desde }
        val resultado = mutableListOf<Tramo>()
        for (actual in ordenados) {
            val ultimo = resultado.lastOrNull()
            // Touching ranges merge too, so [0,5] followed by [5,8] becomes [0,8].
            if (ultimo != null && actual.desde <= ultimo.hasta) {
                resultado[resultado.size - 1] =
                    Tramo(ultimo.desde, maxOf(ultimo.hasta, actual.hasta))
            } else resultado.add(actual)
        }
        return resultado
    }

    /** Intersección: tiempo presente en [a] y también en [b]. Ambas entradas se unen antes. */
    fun cortar(a: List<Tramo>, b: List<Tramo>): List<Tramo> {
        val listaA = unir(a)
        val listaB = unir(b)
        val salida = mutableListOf<Tramo>()
        var i = 0
        var j = 0
        while (i < listaA.size && j < listaB.size) {
            val desde = maxOf(listaA[i].desde, listaB[j].desde)
            val hasta = minOf(listaA[i].hasta, listaB[j].hasta)
            // Touching or disjoint pairs give desde >= hasta and add nothing.
            if (desde < hasta) salida.add(Tramo(desde, hasta))
            // The range that ends first cannot overlap any later range of the other list. When
            // both end at the same time, j advances.
            if (listaA[i].hasta < listaB[j].hasta) i++ else j++
        }
        return salida
    }

    /** Intersección de [a] con un único tramo [b]. */
    fun cortar(a: List<Tramo>, b: Tramo): List<Tramo> = cortar(a, listOf(b))

    /** Suma de milisegundos de una lista (tras unir). */
    fun total(lista: List<Tramo>): Long = unir(lista).sumOf { it.ms }
}
