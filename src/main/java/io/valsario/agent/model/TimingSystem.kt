/*
 * The two timing systems; LynxAgentAuthFile defaults to FinishLynx.
 */
package io.valsario.agent.model

enum class TimingSystem {
    FinishLynx,
    TimeTronics
}
