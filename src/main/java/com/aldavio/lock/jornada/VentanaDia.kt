package com.aldavio.lock.jornada

/**
 * Ventana horaria de un día, con inicio y fin en minutos.
 */
data class VentanaDia(
    val dia: Int,
    val desdeMin: Int,
    val hastaMin: Int
) {
    /** La ventana termina al día siguiente si su fin no es posterior a su inicio. */
    val cruzaMedianoche get() = hastaMin <= desdeMin
}
