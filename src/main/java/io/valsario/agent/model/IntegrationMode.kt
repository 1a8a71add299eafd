/*
 * Two integration modes, SerialPort and Files; Settings defaults to Files.
 */
package io.valsario.agent.model

enum class IntegrationMode {
    SerialPort,
    Files
}
