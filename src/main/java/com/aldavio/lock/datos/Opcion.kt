package com.aldavio.lock.datos

/**
 * Envuelve un valor que puede ser `null` para distinguir un campo ausente (la [Opcion] entera a
 * `null`) de un campo presente cuyo valor es `null`.
 */
data class Opcion<T>(val valor: T)
