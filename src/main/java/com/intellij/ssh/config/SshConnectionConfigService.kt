/*
 * Builds the SSH connection configuration for a host in stages. A Delegate service supplies the
 * base config, each registered Modifier extension transforms it in turn, and then the caller's
 * modifier functions apply. Only when OpenSSH config use is requested are OpenSSH %-tokens then
 * expanded in the host, a command proxy, the identity files of the public-key method found in the
 * auth methods, and a path identity agent. Each extension step and the substitution step log a
 * field-by-field diff at debug level. Substitutor keeps the substituted host, so the host must be
 * expanded before the tokens that read it.
 */
package com.intellij.ssh.config

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.ssh.SshBundle
import com.intellij.ssh.impl.sshj.SSHJ_LOG
import com.intellij.util.SystemProperties
import com.intellij.util.io.DigestUtil
import com.sun.security.auth.module.UnixSystem
import org.jetbrains.annotations.Nls
import java.net.InetAddress
import java.nio.file.Path

@Service
class SshConnectionConfigService {
  @Throws(SshConfigParseException::class)
  fun get(host: String, useOpenSshConfig: Boolean, modifiers: List<(SshConnectionConfig) -> SshConnectionConfig>): SshConnectionConfig {
    val delegate = service<Delegate>()
    val configFromDelegate = delegate.get(host, useOpenSshConfig)
    // Extensions run in extensionList order, each receiving the previous one's result.
    val configFromExtensions = Modifier.EP_NAME.extensionList.fold(configFromDelegate) { previousConfig, modifier ->
      modifier.modify(host, previousConfig).also {
        // For a field named "port" changing from 22 to 2222, this yields "  port: 22" and then
        // five spaces followed by "-> 2222".
        val changes = sshConnectionConfigDiff(previousConfig, it)
          .joinToString(separator = "\n") { (name, oldValue, newValue) ->
            "  $name: $oldValue\n" +
            " ".repeat(name.length + 1) + "-> $newValue"
          }
        LOG.debug {
          if (changes.isNotEmpty()) "SSH connection configuration was modified by $modifier:\n$changes"
          else "SSH connection configuration wasn't modified by $modifier"
        }
      }
    }
    // Caller functions run after the extensions, so they see and can override extension results.
    // Substitution runs last, so tokens added by any earlier stage still get expanded.
    return modifiers.fold(configFromExtensions) { previousConfig, modifier ->
      modifier(previousConfig)
    }.let {
      if (useOpenSshConfig) it.substituteConfig(host)
      else it
    }
  }

  private fun SshConnectionConfig.substituteConfig(initialHostName: String): SshConnectionConfig {
    val source = this
    val substitutor = Substitutor(source, initialHostName)
    // This must stay first: it stores the result in substitutedHost, which %h, %k and %C read when
    // the later fields are substituted.
    val substitutedHost = substitutor.substitute(Substitutor.What.HOST, host)
    // Only Command proxies carry text to expand; any other proxy config passes through unchanged.
    val proxyCommand = (proxyConfig as? SshProxyConfig.Command)?.command?.let {
      SshProxyConfig.Command(substitutor.substitute(Substitutor.What.PROXY, it))
    } ?: proxyConfig
    val publicKey = authMethods.findPublicKeyWithIndex()
    val authMethods =
      if (publicKey == null) authMethods
      else {
        val (authMethodIndex, publicKey) = publicKey
        // Each key path goes to a string, has its tokens replaced and ~ expanded, then becomes a
        // Path again. For example, "~/.ssh/id_%r" with user "git" becomes the home directory plus
        // "/.ssh/id_git".
        val keyFiles = publicKey.privateKeys.map { privateKey ->
          substitutor.substitute(Substitutor.What.IDENTITY_FILE, privateKey.toString()).let(OSAgnosticPathUtil::expandUserHome).let(Path::of)
        }
        // Only the entry at the found index is replaced, so the order of auth methods is kept.
        authMethods.toMutableList().also {
          it[authMethodIndex] = publicKey.copy(privateKeys = keyFiles)
        }.let(AuthMethods::create)
      }
    val identityAgent =
      if (identityAgent?.type == IdentityAgent.Type.PATH) {
        IdentityAgent(IdentityAgent.Type.PATH,
                      OSAgnosticPathUtil.expandUserHome(substitutor.substitute(Substitutor.What.IDENTITY_AGENT, identityAgent.argument)))
      }
      else identityAgent
    val result = copy(host = substitutedHost,
                      proxyConfig = proxyCommand,
                      authMethods = authMethods,
                      identityAgent = identityAgent)
    val changes = sshConnectionConfigDiff(source, result)
      .joinToString(separator = "\n") { (name, oldValue, newValue) ->
        "  $name: $oldValue\n" +
        " ".repeat(name.length + 1) + "-> $newValue"
      }
    LOG.debug {
      if (changes.isNotEmpty()) {
        "Change after replacing %-tokens for host $host:\n$changes"
      }
      else {
        "No changes after replacing %-tokens for host $host."
      }
    }
    return result
  }

  /** Replaces OpenSSH %-tokens; tokens not supported for the given [What] are kept as is. */
  private class Substitutor(private val source: SshConnectionConfig, private val initialHostName: String) {
    /**
     * Starts as the initial name, so %h resolves to it until HOST substitution runs.
     */
    private var substitutedHost: String = initialHostName

    fun substitute(what: What, string: String): String =
      Regex("%.").replace(string) { match ->
        val token = match.value.last()
        // A token outside the supported set becomes null and falls to the else branch. For
        // example, %u inside a PROXY string is kept verbatim with a warning.
        val preparedToken = token.takeIf { it in what.supported }
        when (preparedToken) {
          '%' -> "%"
          'C' -> buildString {
            // %C hashes, via SHA-1, the local host name, the substituted host, the port and the
            // remote user, fed in that order with no separators.
            val digest = DigestUtil.sha1().also {
              it.update(InetAddress.getLocalHost().hostName.encodeToByteArray())
              it.update(substitutedHost.encodeToByteArray())
              it.update(source.port.toString().encodeToByteArray())
              it.update(source.user.encodeToByteArray())
            }
            append(DigestUtil.digestToHash(digest))
          }
          'L' -> InetAddress.getLocalHost().canonicalHostName
          'd' -> SystemProperties.getUserHome()
          'h', 'k' -> substitutedHost
          'l' -> InetAddress.getLocalHost().hostName
          'n' -> initialHostName
          'p' -> source.port.toString()
          'r' -> source.user
          'u' -> SystemProperties.getUserName()
          'i' -> when {
            // On Windows %i is the fixed "1". Elsewhere it is the numeric Unix uid.
            SystemInfo.isWindows -> "1"
            else -> UnixSystem().uid.toString()
          }
          else -> {
            SSHJ_LOG.warn("Incorrect token ${match.value} in $what ${source.proxyConfig}." +
                          " OpenSSH would exit with an error, but the IDE will keep the token as is.")
            match.value
          }
        }
      }.also { result ->
        if (what == What.HOST) substitutedHost = result
      }

    /**
     * Each supported string lists the token letters allowed in that context. Every set includes
     * '%', so "%%" always yields "%".
     */
    enum class What(val supported: String) {
      HOST("%h") {
        override fun toString() = "host name"
      },
      PROXY("%hnpr") {
        override fun toString() = "proxy command"
      },
      IDENTITY_FILE("%CLdhklnprui") {
        override fun toString() = "identity file"
      },
      IDENTITY_AGENT("%CLdhklnprui") {
        override fun toString() = "identity agent"
      },
    }
  }

  fun interface Modifier {
    fun modify(initialHost: String, connectionConfig: SshConnectionConfig): SshConnectionConfig

    companion object {
      @JvmStatic
      val EP_NAME: ExtensionPointName<Modifier> = ExtensionPointName.create("com.intellij.ssh.config.sshConnectionConfigService.modifier")
    }
  }

  interface Delegate {
    fun get(host: String, useOpenSshConfig: Boolean): SshConnectionConfig
  }

  enum class Kind {
    LEGACY { override fun toString(): @Nls String = SshBundle.message("ssh.config.parser.kind.legacy") },
    OPENSSH { override fun toString(): @Nls String = SshBundle.message("ssh.config.parser.kind.openssh") },
  }

  /**
   * This is read from advanced settings on every access and is not cached.
   */
  val kind: Kind
    get() = AdvancedSettings.getEnum("ssh.config.backend", Kind::class.java)

  val customOpenSshExecutable: String
    get() = AdvancedSettings.getString("ssh.tool.custom.path")

  companion object {
    private val LOG = logger<SshConnectionConfigService>()

    @JvmStatic
    fun getInstance(): SshConnectionConfigService = service()
  }
}
