/*
 * Holds the two lists as whole values that each change replaces, so a reader of the @Volatile
 * fields sees either the old list or the new one. Every mutator ends in changed(), which hands
 * listeners one ConfigsData of both lists. App and Project give one store per level, and only
 * Project reports a project.
 */
package com.intellij.ssh.config.unified

import com.intellij.openapi.components.Service
import com.intellij.remote.AuthType
import com.intellij.remote.PresentableId
import com.intellij.ssh.ui.unified.SshUiData
import java.util.concurrent.CopyOnWriteArrayList
import com.intellij.openapi.project.Project as IdeProject

/** One level's store: the last saved configs and the current (being edited) ones, with listeners told of every change. */
open class SshConfigManagerBase {
  @Volatile
  private var lastSaved = listOf<SshUiData>()
  @Volatile
  private var current = listOf<SshUiData>()
  /**
   * Keeps the first id seen for each name under its own lock, so a second config also named u@h:22
   * leaves the first id in place. Entries stay after their config is removed.
   */
  private val initialNameToId = HashMap<String, String>()
  private val listeners = CopyOnWriteArrayList<Listener>()

  open val project: IdeProject? get() = null

  fun addToSavedAndCurrent(data: SshUiData) {
    lastSaved = lastSaved + data
    current = current + data
    synchronized(initialNameToId) { initialNameToId.putIfAbsent(data.config.name, data.config.id) }
    changed()
  }

  fun removeFromSavedAndCurrent(data: SshUiData) {
    lastSaved = lastSaved.filter { it.config.id != data.config.id }
    current = current.filter { it.config.id != data.config.id }
    changed()
  }

  fun setCurrentData(data: List<SshUiData>) {
    current = data.toList()
    changed()
  }

  fun applyData(data: List<SshUiData>) {
    lastSaved = data.toList()
    current = lastSaved
    changed()
  }

  fun applyLastSavedData() {
    current = lastSaved
    changed()
  }

  fun getLastSavedAndCurrentData() = ConfigsData(lastSaved, current)

  fun findCurrentByDataName(name: String?) = current.find { it.config.name == name }

  fun findCurrentByDataId(id: String?) = current.find { it.config.id == id }

  /**
   * An id, when present, decides alone; only an id-less PresentableId falls back to the first
   * current config with that name.
   */
  fun findCurrentByData(id: PresentableId) = if (id.id != null) findCurrentByDataId(id.id) else findCurrentByDataName(id.name)

  /**
   * Searches saved data, not current data, and compares literalPort as text, so 22 and 022 differ.
   */
  fun findExistingData(host: String?, literalPort: String?, username: String?, authType: AuthType?) = lastSaved.find {
    it.host == host && it.literalPort == literalPort && it.userName == username && it.authType == authType
  }

  /** The id of the config that had this name when it was added. */
  fun getIdFromInitialName(name: String): String? = synchronized(initialNameToId) { initialNameToId[name] }

  fun addChangeListener(listener: Listener) {
    listeners.add(listener)
  }

  fun removeChangeListener(listener: Listener) {
    listeners.remove(listener)
  }

  /**
   * Runs listeners on the caller's thread in registration order; the copy-on-write list lets a
   * listener add or remove listeners during the call.
   */
  private fun changed() {
    val data = getLastSavedAndCurrentData()
    listeners.forEach { it.changed(data) }
  }

  fun interface Listener {
    fun changed(data: ConfigsData)
  }

  @Service
  class App : SshConfigManagerBase()

  @Service
  class Project(override val project: IdeProject) : SshConfigManagerBase()
}
