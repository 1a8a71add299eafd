/*
 * Four connection phases, including the transitional Connecting and Disconnecting states.
 */
package io.valsario.agent.model

enum class ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
