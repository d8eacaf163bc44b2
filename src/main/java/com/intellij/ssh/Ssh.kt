/*
 * Tells whether a private key is encrypted by loading it through sshj, the only backend, with a
 * finder that records being asked and answers with an empty passphrase.
 */
package com.intellij.ssh

import java.io.IOException
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource

enum class SshBackendLibrary {
  SSHJ;

  companion object {
    @JvmStatic
    fun get() = SSHJ
  }
}

object Ssh {
  /** True when the key file at the path asks for a passphrase as the backend loads it. */
  @JvmStatic
  fun isPassphraseMayBeRequired(privateKeyPath: String?, backend: SshBackendLibrary): Boolean {
    if (privateKeyPath.isNullOrEmpty() || backend != SshBackendLibrary.SSHJ) return false
    var asked = false
    val finder = object : PasswordFinder {
      override fun reqPassword(resource: Resource<*>?): CharArray {
        asked = true
        return CharArray(0)
      }

      override fun shouldRetry(resource: Resource<*>?) = false
    }
    try {
      // Reading private decodes the key and calls the finder if it is encrypted; any load failure
      // is ignored because only the flag counts.
      SSHClient().loadKeys(privateKeyPath, finder).private
    }
    catch (_: IOException) {
    }
    return asked
  }
}
