package com.aldavio.lock.work

/**
 * Decide si el agente se retira: solo cuando no es device owner y el
 * servidor rechazó su credencial.
 */
object RetiroDelAgente {

    /**
     * @param esDuenoDelEquipo si el agente es device owner del equipo.
     * @param servidorLoSabe si el servidor rechazó la credencial del latido.
     */
    fun retirarse(esDuenoDelEquipo: Boolean, servidorLoSabe: Boolean): Boolean =
        !esDuenoDelEquipo && servidorLoSabe
}
