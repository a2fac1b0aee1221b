package com.valvalin.app.voice

/**
 * Estados de la máquina de estados de voz.
 */
sealed interface VoiceState {

    /**
     * Estado de reposo. El dispositivo no está escuchando.
     */
    data object Idle : VoiceState

    /**
     * Escucha de la wake word.
     */
    data object ListeningForWakeWord : VoiceState

    /**
     * Comando de voz activo.
     *
     * @param partialText Texto parcial transcrito (puede estar vacío).
     */
    data class ActiveCommand(val partialText: String = "") : VoiceState

    /**
     * Estado de error.
     */
    data class Error(val code: Int, val message: String) : VoiceState
}
