package com.intellij.ssh.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ssh.SessionConfig
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshException
import com.intellij.ssh.SshSession
import com.intellij.ssh.SshSessionChannelFactory
import com.intellij.ssh.channels.SshChannel
import com.intellij.ssh.impl.sshj.SshjSession
import java.util.concurrent.CopyOnWriteArrayList
import net.schmizz.sshj.userauth.UserAuthException

/** The sessions of one user@host:port. */
class SshConnection(val username: String, val host: String, val port: Int) {
  /**
   * Copy-on-write, so getSessions and dispose iterate without taking the lock getSshSession holds.
   */
  private val sessions = CopyOnWriteArrayList<SshSession>()

  private fun requested() {
    ApplicationManager.getApplication().messageBus.syncPublisher(SshConnectionService.TOPIC).sessionOrChannelRequested(username, host, port)
  }

  /** Reuses a connected session, else opens one. */
  fun getSshSession(sessionConfig: SessionConfig): SshSession {
    // Published before the lock and on every request, whether the session is reused or new.
    requested()
    synchronized(this) {
      // Dropped sessions are closed and removed first, so a dead one is never handed out.
      sessions.filterNot { it.isConnected }.forEach { it.close(); sessions.remove(it) }
      // The first connected session is reused. Connecting happens under the lock, so concurrent
      // callers wait and then share the new session.
      return sessions.firstOrNull() ?: SshjSession.connect(sessionConfig).also { sessions.add(it) }
    }
  }

  /** A pooled session can drop between the check and the channel request: then a new session is opened once. */
  fun <R : SshChannel> openChannel(sessionConfig: SessionConfig, channelCreator: (SshSessionChannelFactory) -> R): R {
    val session = getSshSession(sessionConfig)
    return try {
      channelCreator(session)
    }
    catch (e: Exception) {
      // A failure on a still-connected session is the channel's own and is not retried.
      if (session.isConnected) throw e
      // getSshSession discards the dropped session and connects again. A second failure
      // propagates.
      channelCreator(getSshSession(sessionConfig))
    }
  }

  /** False when the server refuses the credentials; a new session is kept when [addToPool], else closed. */
  fun checkCanAuthenticate(sessionConfig: SessionConfig, addToPool: Boolean): Boolean {
    requested()
    val session = try {
      SshjSession.connect(sessionConfig)
    }
    catch (e: SshException) {
      // Only a credential refusal gives false. An unreachable host or other errors still throw.
      if (e.cause is UserAuthException) return false
      throw e
    }
    // A session added here is what later getSshSession calls reuse.
    if (addToPool) sessions.add(session) else session.close()
    return true
  }

  fun getSessions(): List<SshSession> = sessions.toList()

  fun dispose() {
    sessions.forEach { it.close() }
    sessions.clear()
  }
}
