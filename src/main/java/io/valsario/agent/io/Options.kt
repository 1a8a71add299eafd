/*
 * Groups a connection state, integration mode, output directory path and a boolean flag into one
 * read-only value.
 */
package io.valsario.agent.io

import io.valsario.agent.model.ConnectionState
import io.valsario.agent.model.IntegrationMode

/**
 * Being a data class, its equals, hashCode and copy() work over all four properties.
 */
data class Options(
    val connState: ConnectionState,
    val mode: IntegrationMode,
    val outDir: String,
    val outDirExists: Boolean
)
