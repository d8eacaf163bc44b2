/*
 * Checks SshConfigManagerImpl at application and project level: registering and merging
 * duplicates, removing, moving between levels, lookup, edit sessions with their message-bus
 * notifications, and passphrase detection. The project's manager lists the application's configs
 * followed by its own. Secrets are kept in PasswordSafe under each config's passwordKey and
 * passphraseKey. The project is disposed before the application, so its services go first.
 */
package com.intellij.ssh.config.unified

import com.intellij.credentialStore.PasswordSafe
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.PresentableId
import com.intellij.ssh.keygen
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SshConfigManagerTest {
  private val application = ApplicationManager.getApplication()
  private val project = Project()
  private val appManager by lazy { application.getService(SshConfigManager::class.java) as SshConfigManagerImpl }
  /**
   * Project services are built from the descriptor's projectService entries, with the project
   * passed to the constructor.
   */
  private val projectManager = project.getService(SshConfigManager::class.java) as SshConfigManagerImpl
  private val safe = service<PasswordSafe>()

  @AfterEach
  fun tearDown() {
    project.dispose()
    application.dispose()
  }

  /**
   * Every registration uses user "me", KEY_PAIR auth and password "password", so entries differ
   * only by level, host, port, passphrase, key path and name.
   */
  private fun SshConfigManagerImpl.register(projectLevel: Boolean = false, host: String? = "host", port: String? = "22",
                                            passphrase: String? = null, keyPath: String? = null, name: String? = null) =
    register(projectLevel, host, port, "me", AuthType.KEY_PAIR, "password", passphrase, true, true, keyPath, name)

  /**
   * Looks up editable data through the project's manager, so both levels are found; the !! fails
   * the test when the id is unknown.
   */
  private fun data(config: SshConfig) = projectManager.findCurrentDataById(config.id)!!

  @Test
  fun `registers at both levels, project level only on a project's manager`() {
    val app = appManager.register(name = "app")
    val own = projectManager.register(projectLevel = true, host = "other")
    // Only a project's manager may register at project level; the application's throws.
    assertThrows<IllegalStateException> { appManager.register(projectLevel = true) }
    assertEquals(listOf(app, own), projectManager.getConfigs())
    assertEquals(listOf(app), appManager.getConfigs())
    assertTrue(own.isProjectLevel && !app.isProjectLevel)
  }

  @Test
  fun `registering again reuses the entry and merges key path, secrets and name`() {
    val config = projectManager.register(keyPath = "/k1", passphrase = "p1")
    // The same host, port and user give back the same object. An empty key path keeps /k1, and the
    // stored passphrase stays p1.
    assertSame(config, projectManager.register(keyPath = "", passphrase = "p2", name = "named"))
    assertEquals("/k1", config.keyPath)
    assertEquals("p1", data(config).passphrase)
    assertEquals("named", config.name)
    // A non-empty key path replaces the key path and passphrase, but an empty name keeps "named".
    assertSame(config, projectManager.register(keyPath = "/k2", passphrase = "p3", name = ""))
    assertEquals(listOf("/k2", "p3", "named"), listOf(config.keyPath, safe[config.passphraseKey], config.name))
    assertEquals("password", safe[config.passwordKey])
    // An empty host never matches, and neither does an unparsable port. Together with config that
    // makes 4 entries.
    assertNotSame(projectManager.register(host = ""), projectManager.register(host = ""))
    assertNotSame(config, projectManager.register(port = "x"))
    assertEquals(4, projectManager.getConfigs().size)
  }

  @Test
  fun `removeDataConfig erases the stored secrets`() {
    val config = projectManager.register(projectLevel = true, passphrase = "p")
    projectManager.removeDataConfig(data(config))
    assertEquals(emptyList<SshConfig>(), projectManager.getConfigs())
    // Both secrets must be gone, not only the entry.
    assertNull(safe[config.passwordKey] ?: safe[config.passphraseKey])
  }

  @Test
  fun `moves a config between project and application level`() {
    val config = projectManager.register(projectLevel = true)
    // Each call flips the level: project to application, then back.
    projectManager.moveDataConfig(data(config))
    assertEquals(listOf(config), appManager.getConfigs())
    assertFalse(config.isProjectLevel)
    projectManager.moveDataConfig(data(config))
    assertEquals(emptyList<SshConfig>(), appManager.getConfigs())
    assertTrue(config.isProjectLevel)
  }

  @Test
  fun `finds by name, id, presentable id and initial name, the project shadowing the application`() {
    val app = projectManager.register(host = "a", name = "same")
    val own = projectManager.register(projectLevel = true, host = "b", name = "same")
    // By name the project's own config shadows the application's; the application's manager sees
    // only its own.
    assertSame(own, projectManager.findConfigByName("same"))
    assertSame(app, appManager.findConfigByName("same"))
    assertSame(app, projectManager.findConfigById(app.id))
    assertSame(app, projectManager.findConfig(PresentableId(app.id, null)))
    assertSame(own, projectManager.findConfig(PresentableId(null, "same")))
    assertSame(app, appManager.getConfigFromInitialMappingNameToId("same"))
    // A user@host:port string is not treated as a name.
    assertNull(projectManager.findConfigByName("me@a:22"))
  }

  @Test
  fun `edits apply or are disposed, one message per batch on the bus of the level that changed`() {
    val appMessages = mutableListOf<Unit>()
    val projectMessages = mutableListOf<Unit>()
    application.messageBus.subscribe(SshConfigManager.SSH_CONFIGS, SshConfigManager.Listener { appMessages += Unit })
    project.messageBus.subscribe(SshConfigManager.SSH_CONFIGS, SshConfigManager.Listener { projectMessages += Unit })
    val config = projectManager.register(projectLevel = true)
    // Registering at project level publishes on the project bus only; the app-level registration
    // in the next line adds one application message.
    assertEquals(0 to 1, appMessages.size to projectMessages.size)
    val edited = listOf(data(config), data(projectManager.register()))
    assertEquals(1 to 1, appMessages.size to projectMessages.size)
    projectManager.startCollectingNotifications()
    projectManager.setCurrentData(edited.take(1)) {}
    projectManager.disposeCurrentData()
    // The batch gives one application message. Disposing drops the pending edit, so current data
    // still holds both configs.
    projectManager.handleNotifications(false)
    assertEquals(2 to 1, appMessages.size to projectMessages.size)
    assertEquals(edited.toSet(), projectManager.getLastSavedAndCurrentData().currentData.toSet())
    projectManager.setCurrentData(edited.take(1)) {}
    // Applying data without the app-level config removes it, adding two application messages and
    // none on the project bus.
    projectManager.applyData(projectManager.getLastSavedAndCurrentData().currentData, null)
    assertEquals(listOf(config), projectManager.getConfigs())
    assertEquals(4 to 1, appMessages.size to projectMessages.size)
  }

  @Test
  fun `a passphrase may be required only for a key made with one`(@TempDir dir: Path) {
    // Real ssh-keygen key files: one encrypted with a passphrase, one with an empty passphrase.
    assertTrue(appManager.isPassphraseMayBeRequired(keygen(dir.resolve("with"), "secret").toString()))
    assertFalse(appManager.isPassphraseMayBeRequired(keygen(dir.resolve("without"), "").toString()))
  }
}
