/*
 * Runs the connection service against a local Apache SSHD server on a free port and a real
 * ssh-agent. It covers password, encrypted-key and agent login, pooling, exec, SFTP, shell, agent
 * lookup and connection errors. Start-up makes two keys, authorizes both and loads the
 * passphrase-less one into the agent; each test ends by disposing the application.
 */
package com.intellij.ssh

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ssh.config.AuthMethod
import com.intellij.ssh.config.AuthMethods
import com.intellij.ssh.config.SshConnectionConfigService
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SshConnectionServiceTest {
  companion object {
    /**
     * Static, so JUnit gives one directory to the whole class; the keys, authorized_keys, the
     * agent socket and the SFTP root all live in it.
     */
    @TempDir
    @JvmStatic
    lateinit var dir: Path
    private lateinit var server: SshServer
    private lateinit var agent: Process
    private val agentSocket get() = dir.resolve("agent.sock").toString()

    @BeforeAll
    @JvmStatic
    fun start() {
      // The key used directly carries a passphrase; the agent key gets an empty one, so ssh-add
      // loads it without a prompt.
      keygen(dir.resolve("key"), "passphrase")
      keygen(dir.resolve("agent-key"), "")
      Files.writeString(dir.resolve("authorized_keys"), Files.readString(dir.resolve("key.pub")) + Files.readString(dir.resolve("agent-key.pub")))
      Files.createDirectories(dir.resolve("root"))
      server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        // Any user name logs in with the password secret; the names only keep the pooled sessions
        // apart.
        setPasswordAuthenticator { _, password, _ -> password == "secret" }
        publickeyAuthenticator = AuthorizedKeysAuthenticator(dir.resolve("authorized_keys"))
        commandFactory = CommandFactory { channel, command -> ProcessShellFactory(command, command).createShell(channel) }
        // The shell and exec commands run as local processes, /bin/sh among them, so these tests
        // need a Unix-like host with ssh-agent and ssh-add on the PATH.
        shellFactory = ProcessShellFactory("/bin/sh", "/bin/sh")
        subsystemFactories = listOf(SftpSubsystemFactory())
        fileSystemFactory = VirtualFileSystemFactory(dir.resolve("root"))
        start()
      }
      agent = ProcessBuilder("ssh-agent", "-D", "-a", agentSocket).start()
      // With -D the agent stays in the foreground and creates its socket later; polling every 50
      // ms waits for the socket before ssh-add needs it.
      while (!Files.exists(Path.of(agentSocket))) Thread.sleep(50)
      runTool("ssh-add", dir.resolve("agent-key").toString(), environment = mapOf("SSH_AUTH_SOCK" to agentSocket))
    }

    @AfterAll
    @JvmStatic
    fun stop() {
      server.stop(true)
      agent.destroy()
    }
  }

  private val service get() = SshConnectionService.instance

  @AfterEach
  fun tearDown() = ApplicationManager.getApplication().dispose()

  /**
   * Resolves the host without the OpenSSH config, then a copying step sets port, user and auth
   * methods; passing no auth methods leaves the config with none.
   */
  private fun config(user: String, vararg authMethods: AuthMethod, port: Int = server.port, host: String = "127.0.0.1") =
    SessionConfig(SshConnectionConfigService.getInstance().get(host, false, listOf {
      it.copy(port = port, user = user, authMethods = AuthMethods.create(authMethods.toList()))
    }))

  private val password = config("password", AuthMethod.Password("secret"))

  @Test
  fun `connects by password, encrypted key and agent, one pooled connection per user@host-port`() {
    val requests = mutableListOf<String>()
    ApplicationManager.getApplication().messageBus.subscribe(SshConnectionService.TOPIC, object : SshConnectionService.Listener {
      override fun sessionOrChannelRequested(userName: String, host: String, port: Int) {
        requests += "$userName@$host:$port"
      }
    })
    service.overrideSshAuthSock(agentSocket)
    val session = service.connect(password)
    // The second connect for the same user@host:port returns the very same pooled session.
    assertSame(session, service.connect(password))
    service.connect(config("key", AuthMethod.PublicKey(listOf(dir.resolve("key")), "passphrase")))
    service.connect(config("agent", AuthMethod.Agent))
    assertTrue(service.getSessions().all { it.isConnected })
    assertEquals(3, service.getSessions().size)
    assertEquals(listOf("password", "password", "key", "agent").map { "$it@127.0.0.1:${server.port}" }, requests)
  }

  @Test
  fun `checkCanAuthenticate keeps the session only with addToPool`() {
    // A refused password yields false, not an exception. The plain successful check closes its
    // session, leaving the pool empty.
    assertFalse(service.checkCanAuthenticate(config("password", AuthMethod.Password("wrong"))))
    assertTrue(service.checkCanAuthenticate(password))
    assertEquals(0, service.getSessions().size)
    assertTrue(service.checkCanAuthenticate(password, true))
    assertEquals(1, service.getSessions().size)
  }

  @Test
  fun `exec gives output, error output and exit status`() {
    service.exec(password, ExecChannelConfig("echo out; echo err >&2; exit 3")).use {
      // stdout is read to its end before waitFor. It ends when the remote command exits, and exit
      // 3 comes back as the status.
      assertEquals("out\n", it.inputStream.bufferedReader().readText())
      assertEquals("err\n", it.errorStream.bufferedReader().readText())
      assertEquals(3, it.waitFor())
    }
  }

  @Test
  fun `sftp uploads, lists and downloads, and failSafeSftp reopens a dropped channel`() {
    Files.writeString(dir.resolve("local.txt"), "data")
    service.sftp(password, SftpChannelConfig()).use {
      it.upload(dir.resolve("local.txt"), "/remote.txt")
      assertTrue("remote.txt" in it.ls("/"))
      it.download("/remote.txt", dir.resolve("back.txt"))
    }
    assertEquals("data", Files.readString(dir.resolve("back.txt")))
    service.failSafeSftp(password, SftpChannelConfig()).use {
      assertTrue("remote.txt" in it.ls("/"))
      // Closing every server session drops the connection, so the second ls passes only through
      // the channel's reopen-and-retry.
      server.activeSessions.forEach { session -> session.close(true) }
      assertTrue("remote.txt" in it.ls("/"))
    }
  }

  @Test
  fun `shell runs what is written to it`() {
    service.shell(password, ShellChannelConfig()).use {
      // exit ends the remote shell and with it the input stream, so readText returns; flush sends
      // the bytes first.
      it.outputStream.write("echo hello\nexit\n".toByteArray())
      it.outputStream.flush()
      assertEquals("hello\n", it.inputStream.bufferedReader().readText())
    }
  }

  @Test
  fun `agent connector warns when there is no socket and reuses the default one until dispose`() {
    val balloons = mutableListOf<Notification>()
    ApplicationManager.getApplication().messageBus.subscribe(Notifications.TOPIC, Notifications { balloons += it })
    service.overrideSshAuthSock("")
    // With SSH_AUTH_SOCK overridden to empty and a socket path that doesn't exist, both lookups
    // give null. Each lookup posts one WARNING balloon naming what was missing.
    assertNull(service.agentProxyConnectorFactory.get(null))
    assertNull(service.agentProxyConnectorFactory.get(dir.resolve("missing.sock").toString()))
    assertEquals(listOf(NotificationType.WARNING, NotificationType.WARNING), balloons.map { it.type })
    assertTrue("SSH_AUTH_SOCK" in balloons[0].content && "missing.sock" in balloons[1].content)
    service.overrideSshAuthSock(agentSocket)
    val connector = service.agentProxyConnectorFactory.get(null)
    assertEquals("ssh-agent[$agentSocket]", connector?.second)
    // The default connector is cached: the same Pair comes back until dispose, after which a new
    // one is built.
    assertSame(connector, service.agentProxyConnectorFactory.get(null))
    service.dispose()
    assertNotSame(connector, service.agentProxyConnectorFactory.get(null))
  }

  @Test
  fun `an unknown host and a refused port give a readable SshException`() {
    val unknown = assertThrows<SshException> { service.connect(config("password", host = "no-such-host.invalid")) }
    assertTrue(unknown.message!!.startsWith("Unknown host: no-such-host.invalid"), unknown.message)
    // Binding port 0 and closing the socket yields a local port that nothing listens on, so the
    // connect is refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    val refused = assertThrows<SshException> { service.connect(config("password", port = closedPort)) }
    assertTrue(refused.message!!.startsWith("Connection refused"), refused.message)
  }

  @Test
  fun `dispose closes every pooled connection`() {
    val session = service.connect(password)
    service.reset()
    assertFalse(session.isConnected)
    assertEquals(0, service.getSessions().size)
  }
}
