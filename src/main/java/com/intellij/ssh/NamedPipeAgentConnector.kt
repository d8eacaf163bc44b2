/*
 * Carries agent-protocol requests from jsch's agent proxy to the Windows OpenSSH agent. A single
 * shared instance, reached through getInstance, reports itself available whenever the pipe path
 * exists.
 */
package com.intellij.ssh

import com.jcraft.jsch.agentproxy.AgentProxyException
import com.jcraft.jsch.agentproxy.Buffer
import com.jcraft.jsch.agentproxy.Connector
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** The Windows OpenSSH agent, reached through its named pipe: one pipe connection per request. */
class NamedPipeAgentConnector private constructor() : Connector {
  override fun getName() = "ssh-agent[$PIPE]"

  override fun isAvailable() = File(PIPE).exists()

  override fun query(buffer: Buffer) {
    try {
      RandomAccessFile(PIPE, "rw").use { pipe ->
        pipe.write(buffer.buffer, 0, buffer.length)
        buffer.rewind()
        // The reply opens with a 4-byte length. Rewinding lets buffer.int read it, checkFreeSize
        // makes room for that many bytes, and the second rewind makes the body overwrite the
        // length from offset 0.
        pipe.readFully(buffer.buffer, 0, 4)
        val length = buffer.int
        buffer.rewind()
        buffer.checkFreeSize(length)
        pipe.readFully(buffer.buffer, 0, length)
      }
    }
    catch (e: IOException) {
      throw AgentProxyException(e.toString())
    }
  }

  companion object {
    private const val PIPE = "\\\\.\\pipe\\openssh-ssh-agent"
    private val INSTANCE = NamedPipeAgentConnector()

    @JvmStatic
    fun getInstance() = INSTANCE
  }
}
