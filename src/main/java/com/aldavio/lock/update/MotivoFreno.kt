/*
 * Reason stored with a freno; AgentUpdater's own catch always records OTRO.
 */
package com.aldavio.lock.update

enum class MotivoFreno {
    VERIFICACION,
    OTRO,
}
