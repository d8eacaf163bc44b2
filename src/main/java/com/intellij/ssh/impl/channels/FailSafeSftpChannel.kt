/*
 * Every operation goes through the synchronized run, so operations and close never interleave, and
 * the channel field is only touched under that lock.
 */
package com.intellij.ssh.impl.channels

import com.intellij.openapi.diagnostic.logger
import com.intellij.ssh.channels.SftpChannel
import java.io.IOException
import java.nio.file.Path

/** Opens its channel through [factory] on first use; after a failed operation it reopens the channel and tries once more. */
class FailSafeSftpChannel(private val factory: () -> SftpChannel) : SftpChannel {
  private var channel: SftpChannel? = null

  @Synchronized
  private fun <T> run(operation: (SftpChannel) -> T): T {
    try {
      return operation(channel ?: factory().also { channel = it })
    }
    catch (e: IOException) {
      logger<FailSafeSftpChannel>().debug("SFTP operation failed, reopening the channel", e)
      // Only an IOException triggers the retry. The broken channel is closed first, and a failure
      // of the second attempt reaches the caller.
      close()
      return operation(factory().also { channel = it })
    }
  }

  override fun ls(remotePath: String) = run { it.ls(remotePath) }

  override fun upload(localFile: Path, remotePath: String) = run { it.upload(localFile, remotePath) }

  override fun download(remotePath: String, localFile: Path) = run { it.download(remotePath, localFile) }

  @Synchronized
  override fun close() {
    // A failing close is ignored, so the field is still cleared.
    runCatching { channel?.close() }
    channel = null
  }
}
