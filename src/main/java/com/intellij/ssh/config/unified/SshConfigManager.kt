/*
 * Declares the operations on saved SSH configs, from registering one with its secrets to editing,
 * applying and disposing the current data. It also declares the SSH_CONFIGS topic, whose Listener
 * hears sshConfigsChanged.
 */
package com.intellij.ssh.config.unified

import com.intellij.remote.AuthType
import com.intellij.ssh.ui.unified.SshUiData
import com.intellij.util.messages.Topic

/** The saved SSH configurations, as an application service and as a project service. */
interface SshConfigManager {
  fun removeDataConfig(data: SshUiData)

  fun getConfigs(): List<SshConfig>

  fun getLastSavedAndCurrentData(): ConfigsData

  fun setCurrentData(newData: List<SshUiData>, source: Listener)

  fun startCollectingNotifications()

  fun handleNotifications(async: Boolean)

  fun applyData(data: List<SshUiData>, source: Listener?)

  fun disposeCurrentData()

  fun register(isProjectLevel: Boolean, host: String?, literalPort: String?, username: String?, authType: AuthType,
               password: String?, passphrase: String?, savePassword: Boolean, savePassphrase: Boolean,
               keyPath: String?, customName: String?): SshConfig

  fun register(isProjectLevel: Boolean, host: String?, literalPort: String?, username: String?, authType: AuthType,
               password: String?, passphrase: String?, savePassword: Boolean, savePassphrase: Boolean,
               useOpenSSHConfig: Boolean, keyPath: String?, customName: String?): SshConfig

  fun isPassphraseMayBeRequired(privateKeyPath: String?): Boolean

  fun interface Listener {
    fun sshConfigsChanged()
  }

  companion object {
    /**
     * Topic.create names the topic SSH configs and binds it to Listener, so publishers and
     * subscribers share this one value.
     */
    @JvmField
    val SSH_CONFIGS: Topic<Listener> = Topic.create("SSH configs", Listener::class.java)
  }
}

/** The last saved configs and the ones being edited. */
class ConfigsData(val lastSavedData: List<SshUiData>, val currentData: List<SshUiData>) {
  /**
   * Concatenates both pairs of lists, this one's entries first, and keeps duplicates: ([a],[a'])
   * merged with ([b],[b']) gives ([a,b],[a',b']).
   */
  fun createMerged(other: ConfigsData) = ConfigsData(lastSavedData + other.lastSavedData, currentData + other.currentData)
}
