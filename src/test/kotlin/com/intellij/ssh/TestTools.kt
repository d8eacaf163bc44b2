package com.intellij.ssh

import java.nio.file.Path

/** Runs an openssh-client tool and returns its output; a failure fails the test. */
fun runTool(vararg command: String, environment: Map<String, String> = emptyMap()): String {
  // Stderr is merged and fully read before waitFor, so it lands in the failure message and a full
  // pipe cannot stall the tool.
  val process = ProcessBuilder(*command).redirectErrorStream(true).apply { environment().putAll(environment) }.start()
  val output = process.inputStream.bufferedReader().readText()
  check(process.waitFor() == 0) { "${command.toList()}: $output" }
  return output
}

fun keygen(file: Path, passphrase: String): Path {
  runTool("ssh-keygen", "-q", "-t", "ed25519", "-N", passphrase, "-f", file.toString())
  return file
}
