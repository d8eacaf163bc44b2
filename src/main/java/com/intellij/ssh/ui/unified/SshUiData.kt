package com.intellij.ssh.ui.unified

import com.intellij.credentialStore.PasswordSafe
import com.intellij.openapi.components.service
import com.intellij.ssh.config.unified.SshConfig

/** A saved config with the secrets entered for it. */
class SshUiData(val config: SshConfig, private var authData: SshConfig.AuthData) {
  val host get() = config.host
  val literalPort get() = config.literalPort
  val userName get() = config.username
  val authType get() = config.authType
  val privateKeyFile get() = config.keyPath
  val isOpenSshConfigUsageForced get() = config.isOpenSshConfigUsageForced
  val password get() = authData.password
  val passphrase get() = authData.passphrase
  val isStorePassword get() = authData.isSavePassword
  val isStorePassphrase get() = authData.isSavePassphrase

  /** Stores the secrets that the flags say to store under the config's id, and erases the others. */
  fun saveAuthDataToPasswordSafe() {
    // When a flag is false, null is stored, which erases any secret saved earlier.
    service<PasswordSafe>()[config.passwordKey] = password.takeIf { isStorePassword }
    service<PasswordSafe>()[config.passphraseKey] = passphrase.takeIf { isStorePassphrase }
  }

  /**
   * The registered password replaces the old one. The registered passphrase is taken when the registered key path
   * survived the merge, the old one is kept when only the old path did; then the secrets are saved.
   */
  fun mergeAndSaveAuthData(registered: SshConfig.AuthData, retainedExistingKeyPath: Boolean, retainedRegisteredKeyPath: Boolean) {
    // The old passphrase and its save flag are kept only when the old key path survived and the
    // registered one did not, so the passphrase stays with its key. In every other case the
    // registered values win.
    val keepOldPassphrase = retainedExistingKeyPath && !retainedRegisteredKeyPath
    authData = SshConfig.AuthData(registered.password,
                                  if (keepOldPassphrase) passphrase else registered.passphrase,
                                  registered.isSavePassword,
                                  if (keepOldPassphrase) isStorePassphrase else registered.isSavePassphrase)
    // Saved after the merge, so the store follows the merged flags.
    saveAuthDataToPasswordSafe()
  }
}
