/*
 * Outcomes of a login attempt, separating failures worth retrying from invalid ones.
 */
package io.valsario.agent.net

enum class LoginResult {
    Success,
    FailedCanRetry,
    Invalid
}
