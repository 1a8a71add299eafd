/*
 * Three text encodings; LynxAgentAuthFile leaves the encoding null unless one is set.
 */
package io.valsario.agent.model

enum class TimingSystemFileEncoding {
    UTF8,
    UTF16LE,
    ASCII
}
