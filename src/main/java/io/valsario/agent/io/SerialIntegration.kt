/*
 * Bridges a serial line to the FinishLynx supervisor: a settings subscription picks the mode and
 * port, refreshPorts lists devices, and start opens the port on a dedicated thread that reads
 * framed requests and writes framed replies. Messages are two-byte units; a frame-start unit, an
 * op code, a data-start unit, the payload and a frame-end unit make one request, and each
 * frame-end triggers exactly one reply. The volatile flags initialized, refreshing and
 * startRequested coordinate the settings coroutine, refreshPorts callers and the loop thread, so a
 * start during a refresh is deferred rather than lost.
 */
package io.valsario.agent.io

import com.fazecast.jSerialComm.SerialPort
import gnu.io.NRSerialPort
import io.valsario.agent.FinishLynxSupervisor
import io.valsario.agent.SettingsService
import io.valsario.agent.model.IntegrationMode
import io.valsario.agent.model.RequestedSchedulePosition
import io.valsario.agent.util.dataStart
import io.valsario.agent.util.frameEnd
import io.valsario.agent.util.frameStart
import io.valsario.agent.util.toByteArray16
import io.valsario.agent.util.toString16
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

@Component
class SerialIntegration(
  private val finishLynxSupervisor: FinishLynxSupervisor,
  private val settingsService: SettingsService
) {
  /**
   * Applied to whichever library portMode selects when the port is opened.
   */
  var baudRate = 115200

  // Selects the serial library: 0 = jSerialComm, 1 = NRSerialPort
  var portMode = 0

  // jSerialComm
  lateinit var jSerialCommPort: SerialPort

  // NRSerialPort
  lateinit var nrSerialPort: NRSerialPort
  /**
   * Filled by listPorts and searched by start; stale until the next refresh.
   */
  var jSerialCommPorts: Array<SerialPort> = arrayOf()
  var nrSerialPortNames: Array<String> = arrayOf()

  lateinit var loopThread: Thread
  /**
   * True once a port was found, and guards closePort so the lateinit port fields are only touched
   * after assignment.
   */
  @Volatile var initialized = false
  @Volatile var currentMode: IntegrationMode = IntegrationMode.Files
  @Volatile var currentPort: String = ""
  @Volatile var refreshing = false
  /**
   * Set when start is called mid-refresh; refreshPorts then starts the loop even without tryStart.
   */
  @Volatile var startRequested = false

  /**
   * Source of distinct upload keys for results updates, increasing from 0 per process.
   */
  private val uploadKey = AtomicInteger(0)

  val log: Logger = LoggerFactory.getLogger(SerialIntegration::class.java)

  @PostConstruct
  fun init(): Unit = run {
    GlobalScope.launch {
      // Only a change of mode or port acts; repeated equal settings emit nothing here.
      settingsService.settings.collect { settings ->
        if (settings.integrationMode != currentMode || currentPort != settings.commPort) {
          if (initialized) {
            // The open port is released before the new port name is recorded, so closePort still
            // acts on the old port.
            closePort()
            initialized = false
          }

          currentPort = settings.commPort
          currentMode = settings.integrationMode

          if (currentMode == IntegrationMode.SerialPort) {
            withContext(Dispatchers.IO) {
              // Port enumeration and opening may block, so they run on the IO dispatcher.
              refreshPorts(true)
            }
          }
        }
      }
    }
  }

  @PreDestroy
  fun destroy(): Unit = run {
    closePort()
  }

  fun refreshPorts(tryStart: Boolean = false, initial: Boolean = false) {
    // With initial set, an already running loop is left alone instead of being restarted.
    if (initial && initialized) return

    // While true, start only records startRequested, so no loop opens a port whose list is being
    // replaced.
    refreshing = true
    val wasRunning = initialized
    if (initialized) {
      closePort()
    }
    listPorts()
    refreshing = false

    // A loop that was running before the refresh is restarted on the fresh port list.
    if (tryStart || startRequested || wasRunning) {
      start()
    }
  }

  fun start(): Unit = run {
    if (refreshing) {
      startRequested = true
    } else {
      loopThread = Thread {
        log.info("Starting serial loop")

        // Checked again inside the thread because a refresh may begin between thread creation and
        // run.
        if (refreshing) {
          log.info("Refreshing - terminating serial loop")
          startRequested = true
          return@Thread
        }

        // Find the port or exit
        when (portMode) {
          // singleOrNull means two ports with the same name count as not found, as does no match.
          0 ->
            jSerialCommPorts.singleOrNull { p -> p.systemPortName == currentPort }
                ?.also {
                  jSerialCommPort = it
                } ?: run {
                  log.warn("Port not found")
                  initialized = false
                  return@Thread
                }
          1 ->
            nrSerialPortNames.singleOrNull { p -> p == currentPort }
                ?.also {
                  nrSerialPort = NRSerialPort(it, baudRate)
                } ?: run {
                  log.warn("Port not found")
                  initialized = false
                  return@Thread
                }
        }
        // Set before opening so a failed open can clear it and closePort knows a port object
        // exists.
        initialized = true

        when (portMode) {
          0 -> {
            with(jSerialCommPort) {
              log.info("Setting port parameters")
              setComPortParameters(this@SerialIntegration.baudRate, 8, 1, SerialPort.EVEN_PARITY)
              val readFlags = SerialPort.TIMEOUT_READ_BLOCKING or SerialPort.TIMEOUT_WRITE_BLOCKING
              log.info("Setting port timeouts")
              // Zero timeouts with blocking flags make read wait indefinitely for data.
              setComPortTimeouts(readFlags, 0, 0)
              log.info("Opening port")
              val success = openPort()
              if (!success) {
                log.info("Port not opened")
                initialized = false
                return@Thread
              }
            }
          }
          1 -> {
            with(nrSerialPort) {
              log.info("Opening port")
              connect()
              log.info("Setting port parameters")
              serialPortInstance.setSerialPortParams(
                  baudRate,
                  gnu.io.SerialPort.DATABITS_8,
                  gnu.io.SerialPort.STOPBITS_1,
                  gnu.io.SerialPort.PARITY_EVEN
              )
            }
          }
        }

        // Control units are a code byte followed by a zero byte.
        val startFrame0 = 0x1
        val startData0 = 0x2
        val endFrame0 = 0x4
        // Holds the units after frame start; reset at the op boundary so it then collects only the
        // payload.
        val buffer = ByteArrayOutputStream(128)
        // Keeps the raw bytes of the whole frame for logging, cleared after each reply.
        val allBuffer = ByteArrayOutputStream(128)
        var readingLine = false
        var currentOp = ""
        log.info("Getting output stream")
        log.info("Getting input stream")
        portOs().use { os ->
          portIs().use { input ->
            log.info("Starting read loop")
            while (true) {
              // Each iteration consumes two bytes; a read failure on either one ends the loop.
              val v0 = try {
                input.read()
              } catch (exc: Exception) {
                log.info("Read broken 1", exc)
                break
              }
              val v1 = try {
                input.read()
              } catch (exc: Exception) {
                log.info("Read broken 2", exc)
                break
              }
              allBuffer.write(v0)
              allBuffer.write(v1)
              // A new frame start discards any partial frame, so a cut-off request is dropped
              // rather than merged.
              if (v1 == 0 && v0 == startFrame0) {
                buffer.reset()
                readingLine = true
              } else if (v1 == 0 && v0 == startData0) {
                currentOp = buffer.toByteArray().toString16()
                log.info("current op is $currentOp")
                buffer.reset()
              } else if (v1 == 0 && v0 == endFrame0) {
                log.info("[1] ${allBuffer.toByteArray().toString16()}")
                readingLine = false
                val data = buffer.toByteArray().toString16()
                val baos = ByteArrayOutputStream()
                // Unknown op codes still get a pong, so the peer always receives one reply per
                // frame.
                when (currentOp) {
                  cmdScheduleRequest -> schedule(baos, data)
                  cmdResultsUpdate -> readResults(baos, data)
                  cmdPing -> pong(baos)
                  else -> pong(baos)
                }
                // The reply is built in memory first and written in one call.
                os.write(baos.toByteArray())
                allBuffer.reset()
              } else if (readingLine) {
                buffer.write(v0)
                buffer.write(v1)
              }
            }
          }
        }

        // Reached only after a read failure; the streams are already closed by use.
        closePort()
        log.info("Terminating serial loop")
      }.apply {
        start()
      }
    }
  }

  /**
   * Writes one reply frame carrying the schedule entry at idxIn, wrapping around the list.
   */
  private fun writeEntry(idxIn: Int, output: OutputStream) {
    log.info(">>> writing entry")

    with(output) {
      frameStart()
      write(cmdScheduleReply.toByteArray16())
      dataStart()
      // Loaded by now: schedule answers with a pong until the first schedule arrives.
      val finishLynxScheduleDto = finishLynxSupervisor.finishLynxScheduleDto!!
      val entries = finishLynxScheduleDto.schedule.values.toList()
      if (entries.isNotEmpty()) {
        // Wraps one step beyond either end: with 5 entries, idxIn -1 gives 4 and idxIn 5 gives 0;
        // below -5 the result stays negative and the bounds check writes an empty payload.
        val idx = (idxIn + entries.size) % entries.size
        if (idx >= 0 && idx < entries.size) {
          write(entries[idx].toByteArray16())
          // CR followed by a zero byte forms one two-byte terminator unit.
          write(cr)
          write(0)
        }
      }
      frameEnd()
    }
  }

  /**
   * Payload is comma separated: field 0 is the current entry id and field 3 a single-character
   * direction.
   */
  private fun schedule(os: OutputStream, data: String): Unit = run {
    val parts = data.split(",")
    val id = parts.getOrNull(0)?.toLongOrNull()
    val request = parts.getOrNull(3)?.takeIf { it.length == 1 }

    // Without a loaded schedule a pong is sent instead, which is why writeEntry may assume one
    // exists.
    val finishLynxScheduleDto = finishLynxSupervisor.finishLynxScheduleDto ?: return@run pong(os)
    val keys = finishLynxScheduleDto.schedule.keys.toList()
    // Maps each schedule key to its position in iteration order.
    val positions = keys.map { k -> Pair(k, keys.indexOf(k)) }.toMap()

    // Id 0 means no current entry and is placed at position 0 even if 0 is not a key.
    val current = if (id == 0L) 0 else id?.let { positions[it] }

    // Ids not in the schedule, unparsable ids and missing or multi-character directions all get a
    // pong.
    if (id == null || request == null || current == null) {
      log.warn("Ignoring malformed schedule request: $data")
      pong(os)
    } else {
      val requestType = request.toRequestedSchedulePosition()

      val idx =
        when {
          id == 0L -> 0
          // For keys [17, 42, 99], data "42,a,b,+" gives current 1 and index 2, so the entry for
          // 99 is sent.
          requestType == RequestedSchedulePosition.Next -> current + 1
          requestType == RequestedSchedulePosition.Previous -> current - 1
          requestType == RequestedSchedulePosition.Same -> current
          else -> throw RuntimeException("Foo")
        }

      writeEntry(idx, os)
    }
  }

  /**
   * Replies ok immediately; the upload runs in a separate coroutine and its outcome is not
   * reported on the line.
   */
  private fun readResults(os: OutputStream, data: String): Unit = run {
    // Carriage returns become line feeds before the text is encoded as UTF-16.
    val dataNormalized = data.replace('\r', '\n')
    GlobalScope.launch {
      finishLynxSupervisor.enqueueLifUpdate(
          settingsService.settings.value.lynxAgentAuthFile?.meetingId ?: 0L,
          uploadKey.getAndIncrement().toString(),
          dataNormalized.toByteArray(Charsets.UTF_16)
      )
    }
    with(os) {
      frameStart()
      write(cmdResultsOk.toByteArray16())
      dataStart()
      frameEnd()
    }
  }

  /**
   * Replies with a fixed identification payload.
   */
  private fun pong(os: OutputStream): Unit = run {
    log.info(">>> pong")

    with(os) {
      frameStart()
      write(cmdPong.toByteArray16())
      dataStart()
      write("Roster Agent 1.0".toByteArray16())
      frameEnd()
    }
  }

  /**
   * Only refreshes the list for the active library; the other list keeps its old contents.
   */
  fun listPorts(): Unit = run {
    when (portMode) {
      0 -> {
        jSerialCommPorts = SerialPort.getCommPorts()
      }
      1 -> {
        nrSerialPortNames = NRSerialPort.getAvailableSerialPorts().toTypedArray()
      }
    }
  }

  fun closePort(): Unit = run {
    // The lateinit ports may be unassigned, so nothing is closed before a successful lookup.
    if (initialized) {
      when (portMode) {
        0 -> jSerialCommPort.closePort()
        1 -> nrSerialPort.disconnect()
      }
    }
  }

  fun portOs(): OutputStream {
    return when (portMode) {
      0 -> jSerialCommPort.outputStream
      1 -> nrSerialPort.outputStream
      else -> throw RuntimeException()
    }
  }

  fun portIs(): InputStream {
    return when (portMode) {
      0 -> jSerialCommPort.inputStream
      1 -> nrSerialPort.inputStream
      else -> throw RuntimeException()
    }
  }

  companion object {
    const val cr = 0xD
    const val cmdPing = "HFL"
    const val cmdPong = "HMM"
    const val cmdScheduleRequest = "SRQ"
    const val cmdScheduleReply = "SRP"
    const val cmdResultsUpdate = "RFL"
    const val cmdResultsOk = "ROK"

    /**
     * Any single character other than "+" or "-" means the same entry; check throws
     * IllegalStateException for other lengths.
     */
    private fun String.toRequestedSchedulePosition(): RequestedSchedulePosition {
      check(length == 1) { "Must be single character" }
      return when (this) {
        "+" -> RequestedSchedulePosition.Next
        "-" -> RequestedSchedulePosition.Previous
        else -> RequestedSchedulePosition.Same
      }
    }
  }
}
