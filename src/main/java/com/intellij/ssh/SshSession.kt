/*
 * Declares the session contract: configs for a session and for its exec, SFTP and shell channels,
 * a factory that opens those channels, and a session that adds connection state and closing. The
 * agent-connector factory and the transport exception used around them are declared here too.
 */
package com.intellij.ssh

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.ssh.channels.ExecChannel
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.ShellChannel
import com.intellij.ssh.config.SshConnectionConfig
import com.jcraft.jsch.agentproxy.Connector
import java.io.IOException

/** What to connect to: the config resolved by SshConnectionConfigService. */
data class SessionConfig(val connectionConfig: SshConnectionConfig)

/**
 * Pooling key: equal user, host and port give equal keys, so configs that differ only in auth
 * methods or agent share one key.
 */
data class SshSessionKey(val username: String, val host: String, val port: Int) {
  constructor(sessionConfig: SessionConfig) : this(sessionConfig.connectionConfig.user, sessionConfig.connectionConfig.host, sessionConfig.connectionConfig.port)
}

data class ExecChannelConfig(val command: String)

class SftpChannelConfig

class ShellChannelConfig

interface SshSessionChannelFactory {
  fun execChannel(channelConfig: ExecChannelConfig): ExecChannel

  fun sftpChannel(channelConfig: SftpChannelConfig): SftpChannel

  fun shellChannel(channelConfig: ShellChannelConfig): ShellChannel
}

interface SshSession : SshSessionChannelFactory, AutoCloseable {
  val isConnected: Boolean
}

interface AgentProxyConnectorFactory {
  /** The connector to the agent at [path] (the default agent when null) and its label, or null when there is none. */
  fun get(path: String?): Pair<Connector, String>?
}

/**
 * The vararg attachments are copied into a list, which is empty when none are passed.
 */
open class SshTransportException : IOException {
  val attachments: List<Attachment>

  constructor(message: String, vararg attachments: Attachment) : super(message) {
    this.attachments = attachments.toList()
  }

  constructor(message: String, cause: Throwable, vararg attachments: Attachment) : super(message, cause) {
    this.attachments = attachments.toList()
  }
}
