/*
 * Adapts the config types to sshj: connect opens a client and authenticates with every configured
 * method, and the session then opens exec, shell and SFTP channels on that client. SshjSftpChannel
 * wraps sshj's SFTP client. Failures leave through wrapped, which lets an SshException pass and
 * turns any other IOException into one.
 */
package com.intellij.ssh.impl.sshj

import com.intellij.openapi.diagnostic.Logger
import com.intellij.ssh.ExecChannelConfig
import com.intellij.ssh.SessionConfig
import com.intellij.ssh.SftpChannelConfig
import com.intellij.ssh.ShellChannelConfig
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshException
import com.intellij.ssh.SshSession
import com.intellij.ssh.channels.ExecChannel
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.ShellChannel
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.IdentityAgent
import com.intellij.ssh.config.SshConnectionConfig
import com.jcraft.jsch.agentproxy.AgentProxy
import com.jcraft.jsch.agentproxy.sshj.AuthAgent
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import net.schmizz.sshj.userauth.method.AuthMethod as SshjAuthMethod
import net.schmizz.sshj.userauth.method.AuthPassword
import net.schmizz.sshj.userauth.method.AuthPublickey
import net.schmizz.sshj.userauth.password.PasswordUtils

val SSHJ_LOG: Logger = Logger.getInstance("#com.intellij.ssh.impl.sshj")

/** Runs [action], turning its I/O failures into a readable [SshException]. */
private fun <T> wrapped(action: () -> T): T =
  try {
    action()
  }
  catch (e: SshException) {
    throw e
  }
  catch (e: IOException) {
    throw SshException(e)
  }

/** An sshj session; each channel runs in a session channel of its own. The server's host key is accepted. */
class SshjSession private constructor(private val client: SSHClient) : SshSession {
  /**
   * A connected but unauthenticated client counts as down, so SshConnection closes such a session
   * and drops it from its pool.
   */
  override val isConnected: Boolean get() = client.isConnected && client.isAuthenticated

  override fun execChannel(channelConfig: ExecChannelConfig): ExecChannel = wrapped {
    val command = client.startSession().exec(channelConfig.command)
    object : ExecChannel {
      override val inputStream get() = command.inputStream
      override val errorStream get() = command.errorStream
      override val outputStream get() = command.outputStream

      override fun waitFor(): Int {
        command.join()
        return command.exitStatus ?: -1
      }

      override fun close() = command.close()
    }
  }

  /**
   * Each call starts a fresh SFTP subsystem on the shared client; closing it leaves the client
   * connected.
   */
  override fun sftpChannel(channelConfig: SftpChannelConfig): SftpChannel = wrapped { SshjSftpChannel(client.newSFTPClient()) }

  override fun shellChannel(channelConfig: ShellChannelConfig): ShellChannel = wrapped {
    val session = client.startSession()
    val shell = session.startShell()
    object : ShellChannel {
      override val inputStream get() = shell.inputStream
      override val outputStream get() = shell.outputStream

      override fun close() = session.close()
    }
  }

  override fun close() = client.close()

  override fun toString() = "SshjSession(${client.remoteHostname}:${client.remotePort})"

  companion object {
    /** Connects and tries the config's auth methods in order; a refusal comes out with a UserAuthException cause. */
    fun connect(sessionConfig: SessionConfig): SshjSession {
      val config = sessionConfig.connectionConfig
      // A proxy command is only logged; the socket goes straight to the host and port.
      if (config.proxyConfig != null) SSHJ_LOG.warn("Proxy ${config.proxyConfig} is not supported, connecting directly")
      val client = SSHClient()
      client.addHostKeyVerifier(PromiscuousVerifier())
      return wrapped {
        try {
          client.connect(config.host, config.port)
          // All methods go into one auth call in config order, and each AuthMethod gives zero or
          // more sshj methods. For example, [Agent, PublicKey([a,b])] with two agent identities
          // and only a on disk gives three attempts.
          client.auth(config.user, config.authMethods.flatMap { authMethods(client, config, it) })
          SshjSession(client)
        }
        catch (e: IOException) {
          // The client is closed on failure so its socket doesn't stay open; wrapped then turns
          // the error into an SshException.
          client.close()
          throw e
        }
      }
    }

    private fun authMethods(client: SSHClient, config: SshConnectionConfig, method: AuthMethod): List<SshjAuthMethod> = when (method) {
      is AuthMethod.Password -> listOf(AuthPassword(PasswordUtils.createOneOff(method.password.toCharArray())))
      is AuthMethod.PublicKey -> method.privateKeys.filter { Files.exists(it) }.map {
        AuthPublickey(client.loadKeys(it.toString(), method.passphrase?.toCharArray()))
      }
      AuthMethod.Agent -> {
        // Only a PATH-type IdentityAgent names a socket. Any other type, or no agent, passes null,
        // which asks the factory for the default agent.
        val path = config.identityAgent?.takeIf { it.type == IdentityAgent.Type.PATH }?.argument
        val connector = SshConnectionService.instance.agentProxyConnectorFactory.get(path)?.first
        // Without a connector the method adds nothing. Otherwise the agent's identities are listed
        // once here, and each one becomes a separate attempt.
        if (connector == null) emptyList()
        else AgentProxy(connector).let { proxy -> proxy.identities.map { AuthAgent(proxy, it) } }
      }
    }
  }
}

private class SshjSftpChannel(private val sftp: SFTPClient) : SftpChannel {
  override fun ls(remotePath: String) = sftp.ls(remotePath).map { it.name }

  override fun upload(localFile: Path, remotePath: String) = sftp.put(localFile.toString(), remotePath)

  override fun download(remotePath: String, localFile: Path) = sftp.get(remotePath, localFile.toString())

  override fun close() = sftp.close()
}
