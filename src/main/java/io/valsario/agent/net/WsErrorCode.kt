package io.valsario.agent.net

/**
 * Error categories a WebSocket operation reports back to the agent.
 */
enum class WsErrorCode {
    ACCESS_DENIED,
    NOT_FOUND,
    INTERNAL_ERROR
}
