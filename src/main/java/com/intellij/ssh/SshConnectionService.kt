/*
 * Keeps a pool of one SshConnection per user, host and port key, creating each lazily, and sends
 * every session, authentication check and channel request (exec, sftp, shell) through the pooled
 * connection. It also builds the connector to an SSH authentication agent. On Windows that is a
 * named-pipe agent or Pageant; elsewhere it is an ssh-agent UNIX socket taken from a given path or
 * from SSH_AUTH_SOCK. The default connector is cached under a lock, and creation failures are
 * logged, shown as a warning balloon and return null. dispose clears that cache, then disposes and
 * empties the pool.
 */
package com.intellij.ssh

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.ssh.channels.ExecChannel
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.ShellChannel
import com.intellij.ssh.channels.SshChannel
import com.intellij.ssh.impl.SshConnection
import com.intellij.ssh.impl.channels.FailSafeSftpChannel
import com.intellij.util.EnvironmentUtil
import com.intellij.util.messages.Topic
import com.jcraft.jsch.agentproxy.AgentProxyException
import com.jcraft.jsch.agentproxy.Connector
import com.jcraft.jsch.agentproxy.connector.PageantConnector
import com.jcraft.jsch.agentproxy.connector.SSHAgentConnector
import com.jcraft.jsch.agentproxy.usocket.JNAUSocketFactory
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly

/**
 * This service manages all SSH connections, providing convenient interface to create SSH channels and sessions.
 *
 * Also encapsulates SSH pool reuse logic
 *
 * @see SshConnection
 */
@Service
class SshConnectionService : Disposable {
  companion object {
    private val LOG = Logger.getInstance(SshConnectionService::class.java)

    private const val SSH_AUTH_SOCK = "SSH_AUTH_SOCK"

    val TOPIC: Topic<Listener> = Topic.create("SshConnectionService", Listener::class.java)

    @JvmStatic
    val instance: SshConnectionService
      get() = service()
  }

  private val sshConnectionsGroup = NotificationGroup.balloonGroup("SSH Connections", SshBundle.message("ssh.connections.notifications.group.title"))
  private val pageantName = "Pageant"
  private val sshAgentName = "ssh-agent"
  /**
   * Cached connector for the null-path case, read and written only under sshAgentProxyLock. A
   * failed creation leaves it null, so the next call tries again.
   */
  private var agentProxyConnector: Pair<Connector, String>? = null

  /**
   * Stores ssh connections. There is one connection per user, host and port.
   */
  private val pool = ConcurrentHashMap<SshSessionKey, SshConnection>()

  private val sshAgentProxyLock = Any()

  /**
   * Cached factory of authentication agent connectors.
   */
  val agentProxyConnectorFactory: AgentProxyConnectorFactory = object : AgentProxyConnectorFactory {
    // A null path reuses the cached default connector; a non-null path builds a new connector on
    // every call.
    override fun get(path: String?): Pair<Connector, String>? {
      return getAgentProxyConnector(path)
    }

    override fun toString(): String = "<AgentProxyConnectionFactory of ${this@SshConnectionService}}>"
  }

  /**
   * When non-null, this takes precedence over the environment in getSshAuthSock. It is volatile so
   * that a value set on one thread is seen by threads that read it.
   */
  @Volatile
  private var overridenSshAuthSock: String? = null

  /**
   * The cached connector is dropped first, under the lock. Each pooled connection is then disposed
   * before the map is cleared.
   */
  override fun dispose() {
    synchronized(sshAgentProxyLock) {
      agentProxyConnector = null
    }
    LOG.debug("Disconnecting SSH connections on ${SshConnectionService::class.java} dispose")
    for ((_, value) in pool) {
      value.dispose()
    }
    pool.clear()
  }

  @TestOnly
  fun reset() {
    dispose()
  }

  /**
   * Only a successful default connector is cached. If creation returns null, each later null-path
   * call repeats the attempt and shows the warning again.
   */
  private fun getAgentProxyConnector(path: String?): Pair<Connector, String>? {
    synchronized(sshAgentProxyLock) {
      if (path == null) {
        return agentProxyConnector ?: createSshAgentConnector(null).also { agentProxyConnector = it }
      }
      return createSshAgentConnector(path)
    }
  }

  private fun createSshAgentConnector(customUnixSocketPath: String?): Pair<Connector, String>? {
    LOG.debug("Creating authentication agent connector")
    // The named pipe is used only when the registry flag is set and the pipe reports it is
    // available. Otherwise Pageant is tried, and a Pageant failure falls through to the final
    // null.
    if (SystemInfo.isWindows) {
      if (Registry.`is`("openssh.agent.windows")) {
        val namedPipeAgentConnector = NamedPipeAgentConnector.getInstance()
        if (namedPipeAgentConnector.isAvailable) {
          return namedPipeAgentConnector to namedPipeAgentConnector.name
        }
      }
      try {
        return PageantConnector() to "pageant"
      }
      catch (e: AgentProxyException) {
        logAgentProxyException("Pageant", e)
        notifyAgentProxyCreationFailure(pageantName, e.message)
      }
    }
    else {
      val pathToAuthSock: String
      if (customUnixSocketPath != null) {
        // The isEmpty test catches an empty path, which Files.exists alone would not reject,
        // because an empty Path resolves to the current directory.
        if (!Files.exists(Paths.get(customUnixSocketPath)) || customUnixSocketPath.isEmpty()) {
          LOG.info("Path $customUnixSocketPath to SSH agent socket is incorrect")
          notifyAgentProxyCreationFailure(sshAgentName, SshBundle.message("ssh.connection.service.0.path.to.auth.socket.is.incorrect", customUnixSocketPath))
          return null
        }
        pathToAuthSock = customUnixSocketPath
        LOG.debug("UNIX-domain socket by path $customUnixSocketPath will be used to connect to authentication agent")
      }
      else {
        // Returns an empty string when neither an override nor the environment variable is
        // present, so empty means undefined here.
        pathToAuthSock = getSshAuthSock()
        if (pathToAuthSock.isEmpty()) {
          LOG.info("SSH_AUTH_SOCK environment variable is not defined")
          notifyAgentProxyCreationFailure(sshAgentName, SshBundle.message("ssh.connection.service.0.environment.variable.is.not.defined", SSH_AUTH_SOCK))
          return null
        }
        LOG.debug("UNIX-domain socket $pathToAuthSock defined in environment variable $SSH_AUTH_SOCK will be used " +
                  "to connect to authentication agent")
      }
      try {
        // The second element names the agent together with its socket, for example
        // "ssh-agent[/run/agent.sock]" when the path is /run/agent.sock.
        return SSHAgentConnector(JNAUSocketFactory(), pathToAuthSock) to "ssh-agent[$pathToAuthSock]"
      }
      catch (e: AgentProxyException) {
        logAgentProxyException("ssh-agent", e)
        notifyAgentProxyCreationFailure(sshAgentName, e.message)
      }
    }
    // Reached after a caught AgentProxyException on either platform; the failure has already been
    // logged and notified.
    return null
  }

  /**
   * The stack trace is logged only when debug logging is on; otherwise a single info line holds
   * the exception's toString.
   */
  private fun logAgentProxyException(authAgentName: String, e: AgentProxyException) {
    if (LOG.isDebugEnabled) {
      LOG.debug("Failed to create $authAgentName proxy", e)
    }
    else {
      LOG.info("Failed to create $authAgentName proxy: $e")
    }
  }

  /**
   * Builds an HTML body with the agent name, the error text and a note that the agent is disabled
   * for key-based authentication. The balloon is posted with no project.
   */
  private fun notifyAgentProxyCreationFailure(@NlsSafe authAgentName: String, @Nls(capitalization = Nls.Capitalization.Sentence) errorMessage: String?) {
    val content = HtmlBuilder()
      .append(SshBundle.message("ssh.connection.service.unable.to.connect.to.0.1", authAgentName, errorMessage))
      .br()
      .append("\n\n")
      .append(SshBundle.message("ssh.connection.service.using.0.during.ssh.key.based.authentication.process.disabled", authAgentName))
      .wrapWithHtmlBody()
      .toString()
    val title = SshBundle.message("ssh.connection.service.notification.title.authentication.using", authAgentName)
    sshConnectionsGroup.createNotification(title, content, NotificationType.WARNING).notify(null)
  }

  /**
   * computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers with equal keys share a
   * single SshConnection.
   */
  private fun getOrCreateSshConnection(sessionConfig: SessionConfig): SshConnection {
    val sessionKey = SshSessionKey(sessionConfig)
    return pool.computeIfAbsent(sessionKey) { SshConnection(sessionKey.username, sessionKey.host, sessionKey.port) }
  }

  fun connect(sessionConfig: SessionConfig): SshSession {
    return getOrCreateSshConnection(sessionConfig).getSshSession(sessionConfig)
  }

  /**
   * addToPool defaults to false and is passed unchanged to the pooled connection.
   */
  @JvmOverloads
  fun checkCanAuthenticate(sessionConfig: SessionConfig, addToPool: Boolean = false): Boolean {
    return getOrCreateSshConnection(sessionConfig).checkCanAuthenticate(sessionConfig, addToPool)
  }

  fun exec(sessionConfig: SessionConfig, channelConfig: ExecChannelConfig): ExecChannel {
    return getOrCreateSshConnection(sessionConfig).openChannel(sessionConfig) { session ->
      LOG.debug("Executing SSH command: ${channelConfig.command} within $session")
      session.execChannel(channelConfig)
    }
  }

  fun sftp(sessionConfig: SessionConfig, channelConfig: SftpChannelConfig): SftpChannel {
    return getOrCreateSshConnection(sessionConfig).openChannel(sessionConfig) { session ->
      LOG.debug("Creating sftp channel within $session")
      session.sftpChannel(channelConfig)
    }
  }

  /**
   * The wrapper is given a lambda that opens a new channel through sftp each time it runs, not a
   * channel that is already open.
   */
  fun failSafeSftp(sessionConfig: SessionConfig, channelConfig: SftpChannelConfig): SftpChannel {
    return FailSafeSftpChannel { sftp(sessionConfig, channelConfig) }
  }

  /**
   * Goes through the private openChannel helper, which takes the same pooled-connection path as
   * exec and sftp.
   */
  fun shell(sessionConfig: SessionConfig, channelConfig: ShellChannelConfig): ShellChannel {
    return openChannel(sessionConfig) { session ->
      LOG.debug("Creating shell channel within $session")
      session.shellChannel(channelConfig)
    }
  }

  private fun <R : SshChannel> openChannel(sessionConfig: SessionConfig, channelCreator: (SshSessionChannelFactory) -> R): R {
    return getOrCreateSshConnection(sessionConfig).openChannel(sessionConfig, channelCreator)
  }

  /**
   * Builds a new list by flattening the sessions of every connection currently in the pool.
   */
  @ApiStatus.Internal
  fun getSessions(): List<SshSession> {
    return pool.values.flatMap { it.getSessions() }
  }

  /**
   * The environment map is read even when an override is set; the override wins, and an empty
   * string means neither source is present.
   */
  private fun getSshAuthSock(): String {
    val sockFromNewShellProc = EnvironmentUtil.getEnvironmentMap()[SSH_AUTH_SOCK]
    return overridenSshAuthSock ?: sockFromNewShellProc ?: ""
  }

  @TestOnly
  fun overrideSshAuthSock(value: String?) {
    overridenSshAuthSock = value
  }

  /**
   * Callback type for TOPIC; it carries the user, host and port of a session or channel request.
   */
  interface Listener {
    fun sessionOrChannelRequested(userName: String, host: String, port: Int)
  }
}
