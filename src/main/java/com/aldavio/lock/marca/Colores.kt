/*
 * Paleta de pantalla a partir de los tres colores de la marca. Lo que falta toma los colores de
 * Relevo; los textos se eligen claros u oscuros según el fondo para que se lean.
 */
package com.aldavio.lock.marca

import android.graphics.Color

object Colores {

    data class Paleta(
        val fondo: Int,
        val fondoClaro: Boolean,
        val primario: Int,
        val cuerpo: Int,
        val rotulo: Int,
        val pie: Int,
        val tarjeta: Int,
        val acento: Int,
        val boton: Int,
        val bordeBoton: Int,
        val onda: Int,
        val textoSobrePrimario: Int,
    )

    private const val PRIMARIO = "#1F3A5F"
    private const val ACENTO = "#F2A900"
    private const val FONDO = "#FFFFFF"

    fun paleta(primario: String?, acento: String?, fondo: String?): Paleta {
        val f = color(fondo, FONDO)
        val claro = luz(f) > 0.5
        val tinta = if (claro) Color.BLACK else Color.WHITE
        // The brand primary is kept only when it reads against the background.
        val p = color(primario, PRIMARIO).let { if (Math.abs(luz(it) - luz(f)) < 0.3) mezcla(tinta, f, 0.15) else it }
        return Paleta(
            fondo = f,
            fondoClaro = claro,
            primario = p,
            cuerpo = mezcla(tinta, f, 0.2),
            rotulo = mezcla(tinta, f, 0.45),
            pie = mezcla(tinta, f, 0.5),
            tarjeta = mezcla(tinta, f, 0.94),
            acento = color(acento, ACENTO),
            boton = f,
            bordeBoton = mezcla(tinta, f, 0.75),
            onda = mezcla(p, f, 0.8),
            textoSobrePrimario = if (luz(p) > 0.5) Color.BLACK else Color.WHITE,
        )
    }

    private fun color(texto: String?, defecto: String): Int =
        runCatching { Color.parseColor(texto ?: defecto) }.getOrElse { Color.parseColor(defecto) }

    /** Luminancia aproximada de 0 (negro) a 1 (blanco). */
    private fun luz(c: Int): Double =
        (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0

    /** [a] llevado hacia [b] en la proporción [t]. */
    private fun mezcla(a: Int, b: Int, t: Double): Int = Color.rgb(
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
    )
}
