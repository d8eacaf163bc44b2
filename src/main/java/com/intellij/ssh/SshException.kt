/*
 * Exception for SSH failures, built from a message, a cause or both, with optional attachments; a
 * cause-only constructor derives a readable message.
 */
package com.intellij.ssh

import com.intellij.openapi.diagnostic.Attachment
import java.net.ConnectException
import java.net.UnknownHostException

open class SshException : SshTransportException {
  companion object {
    @JvmStatic
    private fun formatUserReadableMessage(error : Throwable) : String {
      return when (error) {
        is UnknownHostException -> "Unknown host: ${error.message}"
        is ConnectException -> error.message ?: error.javaClass.name
        else -> "${error.javaClass.name}: ${error.message}"
      }
    }
  }

  constructor(message: String, vararg attachments: Attachment) : super(message, *attachments)
  constructor(message: String, cause: Throwable, vararg attachments: Attachment) : super(message, cause, *attachments)
  constructor(cause: Throwable, vararg attachments: Attachment) : this(formatUserReadableMessage(cause), cause, *attachments)
}
