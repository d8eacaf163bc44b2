// The start, doing the host IDE's part: boots the stand-in application, which reads plugin.xml, resolves the
// host's config from the user's OpenSSH config, runs one command there and prints its output and exit status.
package com.intellij.ssh.example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ssh.ExecChannelConfig
import com.intellij.ssh.SessionConfig
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.config.SshConnectionConfigService

fun main(args: Array<String>) {
  require(args.size >= 2) { "Usage: <host> <command...>" }
  val application = ApplicationManager.getApplication()
  try {
    val config = SshConnectionConfigService.getInstance().get(args[0], true, emptyList())
    SshConnectionService.instance.exec(SessionConfig(config), ExecChannelConfig(args.drop(1).joinToString(" "))).use {
      print(it.inputStream.bufferedReader().readText())
      System.err.print(it.errorStream.bufferedReader().readText())
      println("Exit status: ${it.waitFor()}")
    }
  }
  finally {
    application.dispose()
  }
}
