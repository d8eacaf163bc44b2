package com.intellij.ssh.config.unified

import com.intellij.credentialStore.PasswordSafe
import com.intellij.openapi.components.service
import com.intellij.remote.AuthType
import java.util.UUID

/** A saved SSH configuration; its name is the custom name, else user@host:port. */
class SshConfig private constructor(var isProjectLevel: Boolean,
                                    val host: String?,
                                    var literalPort: String?,
                                    val username: String?,
                                    val authType: AuthType?,
                                    var keyPath: String?) {
  /**
   * A new random id for every instance. The PasswordSafe keys are built from it, so the stored
   * secrets belong to this instance alone.
   */
  val id: String = UUID.randomUUID().toString()
  var customName: String? = null
  var isOpenSshConfigUsageForced: Boolean = false

  /**
   * port examples: "22" gives 22, while "0", "70000", "22a" and null give -1. literalPort keeps
   * the text as entered.
   */
  val port: Int get() = parseSshPort(literalPort)

  /**
   * An empty custom name counts as none. User u, host h and port 22 give u@h:22, and a null part
   * prints as null.
   */
  val name: String get() = customName.takeUnless { it.isNullOrEmpty() } ?: "$username@$host:$literalPort"

  /** A non-empty path replaces the old one; an empty one keeps it. */
  fun mergeKeyPath(path: String?) {
    if (!path.isNullOrEmpty()) keyPath = path
  }

  /** A non-empty name replaces the old one; an empty one keeps it. */
  fun mergeCustomName(name: String?) {
    if (!name.isNullOrEmpty()) customName = name
  }

  fun eraseAuthDataFromPasswordSafe() {
    // Storing null clears both entries.
    service<PasswordSafe>()[passwordKey] = null
    service<PasswordSafe>()[passphraseKey] = null
  }

  /**
   * The key names hold the id rather than the name, so renaming the config keeps its secrets.
   */
  internal val passwordKey get() = "SSH $id password"
  internal val passphraseKey get() = "SSH $id passphrase"

  class AuthData(val password: String?, val passphrase: String?, val isSavePassword: Boolean, val isSavePassphrase: Boolean) {
    companion object {
      @JvmStatic
      fun create(password: String?, passphrase: String?, savePassword: Boolean, savePassphrase: Boolean) =
        AuthData(password, passphrase, savePassword, savePassphrase)
    }
  }

  companion object {
    /**
     * The port is kept as its decimal text, so -1 becomes "-1" and then parses back to -1.
     */
    @JvmStatic
    fun create(isProjectLevel: Boolean, host: String?, port: Int, username: String?, authType: AuthType?, keyPath: String?) =
      SshConfig(isProjectLevel, host, port.toString(), username, authType, keyPath)

    /** The port, or -1 when the text is not a port number. */
    @JvmStatic
    fun parseSshPort(literalPort: String?): Int = literalPort?.toIntOrNull()?.takeIf { it in 1..65535 } ?: -1
  }
}
