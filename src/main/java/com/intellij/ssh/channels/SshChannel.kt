package com.intellij.ssh.channels

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

interface SshChannel : AutoCloseable

interface ExecChannel : SshChannel {
  /** The command's stdout. */
  val inputStream: InputStream

  /**
   * The command's stderr, kept apart from inputStream.
   */
  val errorStream: InputStream

  /** The command's stdin. */
  val outputStream: OutputStream

  /** Waits until the command ends and returns its exit status, or -1 when the server sent none. */
  fun waitFor(): Int
}

interface ShellChannel : SshChannel {
  /**
   * The shell's output; outputStream is its input, so written commands need a newline and a flush.
   */
  val inputStream: InputStream

  val outputStream: OutputStream
}

interface SftpChannel : SshChannel {
  /** The names in a remote directory. */
  fun ls(remotePath: String): List<String>

  fun upload(localFile: Path, remotePath: String)

  fun download(remotePath: String, localFile: Path)
}
