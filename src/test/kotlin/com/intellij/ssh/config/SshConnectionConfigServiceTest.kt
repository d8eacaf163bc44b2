/*
 * Checks how SshConnectionConfigService resolves host "foo" into an SshConnectionConfig, both from
 * ssh's own output (OPENSSH kind) and from ~/.ssh/config (LEGACY kind). OPENSSH tests route the
 * service through a wrapper script named by ssh.tool.custom.path, and LEGACY tests point user.home
 * at the temp directory. Each test sets JVM system properties, and tearDown clears them, restores
 * user.home and disposes the application, so the next test starts with fresh services and no
 * registered extensions.
 */
package com.intellij.ssh.config

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ssh.config.SshConnectionConfigService.Kind
import com.intellij.util.io.DigestUtil
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SshConnectionConfigServiceTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Read once at construction, before any test changes user.home, so tearDown can restore it and
   * expected paths use the real home.
   */
  private val home = System.getProperty("user.home")
  private val user = System.getProperty("user.name")
  /**
   * A getter rather than a stored value, because tearDown disposes the application and the next
   * test must get a new instance.
   */
  private val service get() = SshConnectionConfigService.getInstance()
  private val fooConfig = """
    Host foo
      HostName %h.example
      Port 2222
      User bob
      IdentityFile ~/.ssh/foo_%r
      ProxyCommand nc %h %p
      IdentityAgent /tmp/agent.sock
  """.trimIndent()

  @AfterEach
  fun tearDown() {
    listOf("ssh.config.backend", "ssh.tool.custom.path").forEach(System::clearProperty)
    System.setProperty("user.home", home)
    // Disposal also drops the extensions registered in assertFooResolved, since extensions are
    // kept in the application.
    ApplicationManager.getApplication().dispose()
  }

  /** Points ssh.tool.custom.path at a script running `ssh -F <config>`. */
  private fun useOpenSshConfig(config: String) {
    Files.writeString(dir.resolve("config"), config)
    // Arguments pass through unchanged via "$@", so the service runs this script as if it were
    // ssh, while -F makes it read only the temp config.
    val script = Files.writeString(dir.resolve("ssh"), "#!/bin/sh\nexec ssh -F '${dir.resolve("config")}' \"$@\"\n")
    script.toFile().setExecutable(true)
    System.setProperty("ssh.tool.custom.path", script.toString())
  }

  /** Resolves foo with an extension that sets the user and a caller modifier that appends to it. */
  private fun assertFooResolved() {
    // The extension runs before the caller's modifier, so bob becomes "ext" and then "ext-caller".
    // IdentityFile's %r then expands with that final user, giving foo_ext-caller, so tokens are
    // substituted after all modifiers.
    SshConnectionConfigService.Modifier.EP_NAME.registerExtension { _, config -> config.copy(user = "ext") }
    val config = service.get("foo", true, listOf { it.copy(user = it.user + "-caller") })
    // Read again rather than using home, because the LEGACY test has moved user.home to the temp
    // directory.
    val userHome = System.getProperty("user.home")
    assertEquals(SshConnectionConfig("foo.example", 2222, "ext-caller", SshProxyConfig.Command("nc foo.example 2222"),
                                     AuthMethods.create(listOf(AuthMethod.Agent, AuthMethod.PublicKey(listOf(Path.of("$userHome/.ssh/foo_ext-caller"))))),
                                     IdentityAgent(IdentityAgent.Type.PATH, "/tmp/agent.sock")), config)
  }

  @Test
  fun `the OpenSSH kind reads ssh -G, extensions run before the caller's modifiers`() {
    useOpenSshConfig(fooConfig)
    assertFooResolved()
  }

  @Test
  fun `the legacy kind reads the same fields from ~-ssh-config`() {
    System.setProperty("ssh.config.backend", "LEGACY")
    System.setProperty("user.home", dir.toString())
    Files.createDirectories(dir.resolve(".ssh"))
    Files.writeString(dir.resolve(".ssh/config"), fooConfig)
    assertFooResolved()
  }

  @Test
  fun `percent tokens are substituted where each field allows them, only with the OpenSSH config`() {
    // An empty config leaves the defaults: port 22 and the JVM's user name.
    useOpenSshConfig("")
    val modifier = { config: SshConnectionConfig ->
      config.copy(host = "%h.%p", proxyConfig = SshProxyConfig.Command("%h %p %r %n %% %C"),
                   authMethods = AuthMethods.create(listOf(AuthMethod.Password("secret"),
                                                           AuthMethod.PublicKey(listOf(Path.of("~/%u/%C"), Path.of("%%x"))),
                                                           AuthMethod.PublicKey(listOf(Path.of("%h"))))),
                   identityAgent = IdentityAgent(IdentityAgent.Type.PATH, "%d/%u.sock"))
    }
    val config = service.get("foo", true, listOf(modifier))
    // Expected %C is the lower-case hex SHA-1 of the local host name, the host after substitution
    // ("foo.%p"), the port and the user, concatenated in that order.
    val hash = DigestUtil.digestToHash(DigestUtil.sha1().apply {
      listOf(InetAddress.getLocalHost().hostName, "foo.%p", "22", user).forEach { update(it.encodeToByteArray()) }
    })
    assertEquals("foo.%p", config.host)
    // In the proxy command %h, %p, %r and %n (the alias "foo") are replaced and %% becomes %,
    // while %C stays literal.
    assertEquals(SshProxyConfig.Command("foo.%p 22 $user foo % %C"), config.proxyConfig)
    // Passwords are untouched. In the first key list ~ is expanded, %u and %C are replaced and %%
    // becomes %. The path "%h" in the second PublicKey entry stays as written.
    assertEquals(listOf(AuthMethod.Password("secret"),
                        AuthMethod.PublicKey(listOf(Path.of("$home/$user/$hash"), Path.of("%x"))),
                        AuthMethod.PublicKey(listOf(Path.of("%h")))), config.authMethods.toList())
    assertEquals("$home/$user.sock", config.identityAgent?.argument)
    // With false no token is substituted, so the modifier's own auth methods and agent, rebuilt
    // here, must come back as they are, with port 22 and the JVM's user.
    assertEquals(SshConnectionConfig("%h.%p", 22, user, SshProxyConfig.Command("%h %p %r %n %% %C"), modifier(config).authMethods,
                                     modifier(config).identityAgent), service.get("foo", false, listOf(modifier)))
  }

  @Test
  fun `a config that ssh rejects gives its message`() {
    useOpenSshConfig("Bogus yes\n")
    val e = assertThrows<SshConfigParseException> { service.get("foo", true, emptyList()) }
    // The service puts ssh's error text in the exception message, so the rejected option's message
    // reaches the caller.
    assertTrue("Bad configuration option: bogus" in e.message!!, e.message)
  }

  @Test
  fun `kind and the custom executable follow the settings`() {
    // With no properties set, the descriptor defaults apply: OPENSSH and an empty custom path.
    assertEquals(Kind.OPENSSH, service.kind)
    assertEquals("", service.customOpenSshExecutable)
    System.setProperty("ssh.config.backend", "LEGACY")
    System.setProperty("ssh.tool.custom.path", "/opt/ssh")
    assertEquals(Kind.LEGACY, service.kind)
    assertEquals("/opt/ssh", service.customOpenSshExecutable)
    // toString gives display names, in declaration order.
    assertEquals(listOf("Legacy", "OpenSSH"), Kind.entries.map { it.toString() })
  }
}
