/*
 * Drives Watcher2 end to end against the test server, checking the upload path, cookie and exact
 * bytes. It points the output folder at a fresh directory and connects, then writes a text file
 * and a .lif file and expects only the .lif upload. It then moves the output folder and expects a
 * file written there to be uploaded as well.
 */
package io.valsario.agent

import io.valsario.agent.io.Watcher2
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class Watcher2Test {
    @Test
    fun `a lif file written into the output folder while connected in Files mode is uploaded, also after the folder changes`() {
        val agent = TestAgent()
        val dir = Files.createDirectory(agent.home.resolve("out"))
        agent.settings.updateSettings { agent.settings.validateInOutDirs(it.copy(outDir = dir.toString())) }
        Watcher2(agent.settings, agent.notify, agent.connection, agent.supervisor).init()
        agent.connect()
        // The pause lets the watcher and the connection settle before any file is written, so the
        // test does not race them.
        Thread.sleep(1_500)

        val bytes = "1,1,1,60m\r\n1,4,Runner,10.01\r\n".toByteArray()
        Files.writeString(dir.resolve("notes.txt"), "not a result")
        Files.write(dir.resolve("race.lif"), bytes)
        val upload = TestServer.uploads.poll(15, TimeUnit.SECONDS)!!
        assertEquals("/api/meetings/42/finishlynx/results?fileName=race.lif", upload.uri)
        assertEquals("SESSION=test", upload.cookie)
        assertArrayEquals(bytes, upload.body)
        // A two-second empty poll shows that notes.txt produced no upload.
        assertNull(TestServer.uploads.poll(2, TimeUnit.SECONDS))

        val other = Files.createDirectory(agent.home.resolve("other"))
        agent.settings.updateSettings { agent.settings.validateInOutDirs(it.copy(outDir = other.toString())) }
        Thread.sleep(1_500)
        Files.write(other.resolve("next.lif"), bytes)
        assertEquals("/api/meetings/42/finishlynx/results?fileName=next.lif", TestServer.uploads.poll(15, TimeUnit.SECONDS)?.uri)
    }
}
