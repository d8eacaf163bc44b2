/*
 * Turns each option source into a lookup from option name to its values. get then builds the
 * config from those values, using the given host, port 22 and the local user where an option is
 * missing.
 */
package com.intellij.ssh.config

import com.intellij.ssh.config.SshConnectionConfigService.Kind
import com.intellij.util.SystemProperties
import com.jcraft.jsch.OpenSSHConfig
import java.nio.file.Files
import java.nio.file.Path

/**
 * Without the OpenSSH config: the host as given, port 22, the local user and no auth methods (callers add theirs).
 * With it: the user's OpenSSH config, read by `ssh -G` or, for the LEGACY kind, by jsch's parser of ~/.ssh/config.
 */
class SshConnectionConfigDelegateImpl : SshConnectionConfigService.Delegate {
  override fun get(host: String, useOpenSshConfig: Boolean): SshConnectionConfig {
    if (!useOpenSshConfig) return SshConnectionConfig(host, 22, SystemProperties.getUserName(), null, AuthMethods.create(emptyList()), null)
    val service = SshConnectionConfigService.getInstance()
    // Any kind other than OPENSSH uses the file parser, and an empty custom executable runs the
    // ssh found on the PATH.
    val options = if (service.kind == Kind.OPENSSH) runSsh(service.customOpenSshExecutable.ifEmpty { "ssh" }, host) else readLegacy(host)
    val identityFiles = options("identityfile").map { Path.of(it) }
    // Only the first identityagent value counts: none turns agent auth off, both spellings of
    // SSH_AUTH_SOCK mean the environment's agent, and anything else is a socket path.
    val identityAgent = options("identityagent").firstOrNull()?.let {
      when (it) {
        "none" -> IdentityAgent(IdentityAgent.Type.NONE, it)
        "SSH_AUTH_SOCK", "\$SSH_AUTH_SOCK" -> IdentityAgent(IdentityAgent.Type.SSH_AUTH_SOCK, it)
        else -> IdentityAgent(IdentityAgent.Type.PATH, it)
      }
    }
    // Agent comes first so it is tried before keys, and it is kept when identityagent is absent.
    // For example, one identityfile /k/id and no identityagent give [Agent, PublicKey([/k/id])].
    val authMethods = listOfNotNull(AuthMethod.Agent.takeIf { identityAgent?.type != IdentityAgent.Type.NONE },
                                    AuthMethod.PublicKey(identityFiles).takeIf { identityFiles.isNotEmpty() })
    return SshConnectionConfig(host = options("hostname").firstOrNull() ?: host,
                               port = options("port").firstOrNull()?.toInt() ?: 22,
                               user = options("user").firstOrNull() ?: SystemProperties.getUserName(),
                               proxyConfig = options("proxycommand").firstOrNull()?.takeIf { it != "none" }?.let(SshProxyConfig::Command),
                               authMethods = AuthMethods.create(authMethods),
                               identityAgent = identityAgent)
  }

  /** `ssh -G host` prints the options that apply to the host, one `key value` per line. */
  private fun runSsh(executable: String, host: String): (String) -> List<String> {
    val process = ProcessBuilder(executable, "-G", host).start()
    val output = process.inputStream.bufferedReader().readLines()
    val error = process.errorStream.bufferedReader().readText()
    if (process.waitFor() != 0) throw SshConfigParseException(error.trim())
    // Each line splits at its first space, and lines without one are dropped. Repeated keys keep
    // all their values in order, so two identityfile lines give both paths.
    val options = output.map { it.split(' ', limit = 2) }.filter { it.size == 2 }.groupBy({ it[0] }, { it[1] })
    return { options[it].orEmpty() }
  }

  private fun readLegacy(host: String): (String) -> List<String> {
    val file = Path.of(SystemProperties.getUserHome(), ".ssh", "config")
    if (!Files.exists(file)) return { emptyList() }
    val config = OpenSSHConfig.parseFile(file.toString()).getConfig(host)
    return { key -> config.getValues(key).orEmpty().toList() }
  }
}
