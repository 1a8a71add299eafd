package io.valsario.agent.net

/**
 * The string equals the name; renaming the constant leaves this value unchanged.
 */
const val TIMING_INTEGRATION_DISABLED = "TIMING_INTEGRATION_DISABLED"

/**
 * The error that the server sends beside each value; both fields are null when there is none.
 */
class WsError2(val code: WsErrorCode? = null, val message: String? = null)
