/*
 * Kinds of message: Warn entries get a ⚠ mark in the log and a warning alert.
 */
package io.valsario.agent.ui

enum class NotificationType {
    Notify,
    Warn
}
