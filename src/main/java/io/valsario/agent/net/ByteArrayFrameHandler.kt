/*
 * Receives STOMP frames as raw bytes, decompresses them with GZIPUtil, parses the result with the
 * shared Jackson mapper into T, and emits it into the flow that subscribers collect.
 * getPayloadType asks for ByteArray so that handleFrame gets the undecoded body.
 */
package io.valsario.agent.net

import com.fasterxml.jackson.core.type.TypeReference
import io.valsario.agent.util.GZIPUtil
import io.valsario.agent.util.Mapper
import java.lang.reflect.Type
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import org.slf4j.LoggerFactory
import org.springframework.messaging.simp.stomp.StompFrameHandler
import org.springframework.messaging.simp.stomp.StompHeaders

class ByteArrayFrameHandler<T : Any>(
    private val flow: MutableSharedFlow<T>,
    private val typeRef: TypeReference<T>
) : StompFrameHandler {
    private val logger = LoggerFactory.getLogger(ByteArrayFrameHandler::class.java)

    override fun getPayloadType(headers: StompHeaders): Type {
        return ByteArray::class.java
    }

    override fun handleFrame(headers: StompHeaders, payload: Any?) {
        // This check, the cast and decompress all sit outside the try. A wrong payload type or a
        // decompress error therefore propagates to the caller and is not logged here.
        if (payload != null && payload !is ByteArray) {
            error("Payload not a byte array!")
        }

        // A null payload is treated as an empty body.
        val bytes = (payload as ByteArray?) ?: byteArrayOf()
        val decompressed = GZIPUtil.decompress(bytes)

        try {
            val data = Mapper.mapper.readValue(decompressed, typeRef)
            // runBlocking lets this non-suspending callback call the suspending emit, holding the
            // calling thread until the emit completes.
            runBlocking { flow.emit(data) }
        } catch (ex: Exception) {
            logger.error("Failed to parse incoming data", ex)
        }
    }

}
