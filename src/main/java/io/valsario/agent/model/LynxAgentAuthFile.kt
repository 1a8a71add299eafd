/*
 * Holds the url, token, device, email and meeting details; the timing system defaults to
 * FinishLynx, the encoding to null and devServer to false.
 */
package io.valsario.agent.model

class LynxAgentAuthFile(
    val url: String,
    val token: String,
    val deviceId: String,
    val email: String,
    val meetingId: Long,
    val meetingName: String,
    val timingSystem: TimingSystem = TimingSystem.FinishLynx,
    val encoding: TimingSystemFileEncoding? = null,
    val devServer: Boolean = false
)
