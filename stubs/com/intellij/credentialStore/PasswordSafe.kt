// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.credentialStore

import com.intellij.openapi.components.Service

/** The IDE's credential store, in memory: a secret stored, read and erased by key. */
@Service
class PasswordSafe {
  /**
   * Keys are plain strings here; IntelliJ's PasswordSafe stores Credentials under
   * CredentialAttributes.
   */
  private val secrets = java.util.concurrent.ConcurrentHashMap<String, String>()

  operator fun get(key: String): String? = secrets[key]

  /** A null secret erases the key. */
  operator fun set(key: String, secret: String?) {
    if (secret == null) secrets.remove(key) else secrets[key] = secret
  }
}
