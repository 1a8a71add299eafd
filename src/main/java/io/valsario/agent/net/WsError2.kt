package io.valsario.agent.net

/**
 * The string equals the name; renaming the constant leaves this value unchanged.
 */
const val TIMING_INTEGRATION_DISABLED = "TIMING_INTEGRATION_DISABLED"
