/*
 * Runs the serial protocol end to end. socat links /dev/ttyUSB97 to a pty in the test home, and
 * the test writes and reads FinishLynx frames on the far end while SerialIntegration serves the
 * near end. The class uses one instance for all tests, so the pty pair, port and agent are shared
 * and closed once at the end. The tests need socat and permission to create the link under /dev.
 */
package io.valsario.agent

import io.valsario.agent.io.SerialIntegration
import io.valsario.agent.model.FinishLynxScheduleDto
import io.valsario.agent.model.IntegrationMode
import io.valsario.agent.util.dataStart
import io.valsario.agent.util.frameEnd
import io.valsario.agent.util.frameStart
import io.valsario.agent.util.toByteArray16
import io.valsario.agent.util.toString16
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * FinishLynx on the far end of a pty pair from socat, whose near end jSerialComm lists as ttyUSB97.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SerialIntegrationTest {
    private val agent = TestAgent()
    private val far = agent.home.resolve("finishlynx").toString()
    /**
     * socat creates both links itself, some time after the process starts.
     */
    private val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB97", "pty,raw,echo=0,link=$far").inheritIO().start()
    private val serial = SerialIntegration(agent.supervisor, agent.settings)
    private val output: FileOutputStream
    private val input: FileInputStream

    init {
        // Waits for socat's far-end link before opening it.
        await("the pty pair") { agent.home.resolve("finishlynx").toFile().exists() }
        output = FileOutputStream(far)
        input = FileInputStream(far)
        // linkedMapOf keeps the schedule order 101, 102, 205, which the next and previous replies
        // below depend on.
        agent.supervisor.finishLynxScheduleDto = FinishLynxScheduleDto(linkedMapOf(101L to "first", 102L to "second", 205L to "last"))
        serial.init()
        // Choosing SerialPort mode with this port name makes SerialIntegration open the near end.
        agent.settings.updateSettings { it.copy(integrationMode = IntegrationMode.SerialPort, commPort = "ttyUSB97") }
        await("the serial loop") { serial.initialized }
        Thread.sleep(500)
    }

    @AfterAll
    fun closePort() {
        serial.closePort()
        socat.destroy()
    }

    /**
     * Sends one frame and gives back the reply's op code and data.
     */
    private fun exchange(op: String, data: String): String {
        output.write(ByteArrayOutputStream().apply {
            frameStart()
            write(op.toByteArray16())
            dataStart()
            write(data.toByteArray16())
            frameEnd()
        }.toByteArray())
        val reply = ByteArrayOutputStream()
        val deadline = System.currentTimeMillis() + 5_000
        // Reads until the reply holds at least two whole UTF-16 units and ends with the frame-end
        // marker 4, 0.
        while (reply.size() < 4 || reply.size() % 2 != 0 || !reply.toByteArray().takeLast(2).equals(listOf<Byte>(4, 0))) {
            check(System.currentTimeMillis() < deadline) { "No reply to $op $data" }
            // Reads one byte at a time, sleeping 10 ms whenever nothing is waiting.
            if (input.available() > 0) reply.write(input.read()) else Thread.sleep(10)
        }
        return reply.toByteArray().toString16().drop(1).dropLast(1).replace('\u0002', ' ').replace("\r", "")
    }

    @Test
    fun `FinishLynx frames get their answers, and results are uploaded`() {
        // A host query is answered with the agent's identity, which the other tests also get as
        // the fallback reply.
        assertEquals("HMM Roster Agent 1.0", exchange("HFL", ""))
        // "+" asks for the event after 101 in schedule order and "-" for the one before 102.
        assertEquals("SRP second", exchange("SRQ", "101,1,1,+"))
        assertEquals("SRP first", exchange("SRQ", "102,1,1,-"))
        // A result frame is acknowledged with ROK and empty data, and its contents are queued for
        // upload.
        assertEquals("ROK ", exchange("RFL", "101,1,1,60m\r1,4,Runner,10.01\r"))
        val upload = TestServer.uploads.poll(15, TimeUnit.SECONDS)!!
        // Meeting 42 comes from TestAgent's auth file.
        assertEquals("/api/meetings/42/finishlynx/results?fileName=0", upload.uri)
        // The server stores the body after decompressing it; the carriage returns of the frame
        // arrive as newlines.
        assertEquals("101,1,1,60m\n1,4,Runner,10.01\n", upload.body.toString(Charsets.UTF_16))
    }

    @Test
    fun `schedule replies wrap at either end, id 0 is the first, and what is not a request gets a pong`() {
        // The order wraps: after the last id 205 comes the first, and before the first id 101
        // comes the last.
        assertEquals("SRP first", exchange("SRQ", "205,1,1,+"))
        assertEquals("SRP last", exchange("SRQ", "101,1,1,-"))
        assertEquals("SRP second", exchange("SRQ", "102,1,1,="))
        // Id 0 stands for the first event, and "-" from it still answers first.
        assertEquals("SRP first", exchange("SRQ", "0,1,1,-"))
        // An unknown id, a malformed direction and text that is no request all get the identity
        // reply.
        assertEquals("HMM Roster Agent 1.0", exchange("SRQ", "999,1,1,+"))
        assertEquals("HMM Roster Agent 1.0", exchange("SRQ", "101,1,1,++"))
        assertEquals("HMM Roster Agent 1.0", exchange("SRQ", "not a request"))
    }

    @Test
    fun `a schedule request before any schedule gets a pong, and the loop goes on`() {
        val schedule = agent.supervisor.finishLynxScheduleDto
        agent.supervisor.finishLynxScheduleDto = null
        // Without a schedule the request gets the identity reply. The next exchange shows the loop
        // kept running once the schedule was restored.
        assertEquals("HMM Roster Agent 1.0", exchange("SRQ", "0,1,1,+"))
        agent.supervisor.finishLynxScheduleDto = schedule
        assertEquals("SRP first", exchange("SRQ", "0,1,1,+"))
    }
}
