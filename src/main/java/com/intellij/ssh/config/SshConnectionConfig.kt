package com.intellij.ssh.config

import java.nio.file.Path

/** Where and how to connect to one host, as resolved by [SshConnectionConfigService]. */
data class SshConnectionConfig(val host: String,
                               val port: Int,
                               val user: String,
                               val proxyConfig: SshProxyConfig?,
                               val authMethods: AuthMethods,
                               val identityAgent: IdentityAgent?)

/**
 * A proxy command is the only proxy form.
 */
sealed class SshProxyConfig {
  data class Command(val command: String) : SshProxyConfig()
}

/** Auth methods are tried in this order. */
data class AuthMethods(private val methods: List<AuthMethod>) : List<AuthMethod> by methods {
  /**
   * The index lets a caller replace the method in place. [Agent, PublicKey(a), PublicKey(b)] gives
   * 1 to PublicKey(a); with no PublicKey the result is null.
   */
  fun findPublicKeyWithIndex(): Pair<Int, AuthMethod.PublicKey>? =
    methods.withIndex().firstOrNull { it.value is AuthMethod.PublicKey }?.let { it.index to it.value as AuthMethod.PublicKey }

  companion object {
    /**
     * The list is copied, so later changes to the caller's list do not show through.
     */
    @JvmStatic
    fun create(methods: List<AuthMethod>) = AuthMethods(methods.toList())
  }
}

sealed interface AuthMethod {
  data class Password(val password: String) : AuthMethod {
    /**
     * Keeps the password out of logs and config diffs.
     */
    override fun toString() = "Password(***)"
  }

  /**
   * The passphrase is left out of toString as well.
   */
  data class PublicKey(val privateKeys: List<Path>, val passphrase: String? = null) : AuthMethod {
    override fun toString() = "PublicKey($privateKeys)"
  }

  /** The authentication agent named by the config's [IdentityAgent]. */
  data object Agent : AuthMethod
}

/** OpenSSH's IdentityAgent: a socket path, the agent of SSH_AUTH_SOCK, or none. */
data class IdentityAgent(val type: Type, val argument: String) {
  enum class Type { PATH, SSH_AUTH_SOCK, NONE }
}

/** (name, old value, new value) for each field that differs. */
fun sshConnectionConfigDiff(old: SshConnectionConfig, new: SshConnectionConfig): List<Triple<String, Any?, Any?>> =
  listOf(Triple("host", old.host, new.host),
         Triple("port", old.port, new.port),
         Triple("user", old.user, new.user),
         Triple("proxyConfig", old.proxyConfig, new.proxyConfig),
         Triple("authMethods", old.authMethods, new.authMethods),
         Triple("identityAgent", old.identityAgent, new.identityAgent)).filter { it.second != it.third }

class SshConfigParseException(message: String) : Exception(message)
