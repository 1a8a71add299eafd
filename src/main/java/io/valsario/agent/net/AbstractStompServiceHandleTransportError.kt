/*
 * Gives AbstractStompService a call that disconnects after a transport error.
 */
package io.valsario.agent.net

internal suspend fun AbstractStompService.disconnectAfterTransportError() {
    disconnect()
}
