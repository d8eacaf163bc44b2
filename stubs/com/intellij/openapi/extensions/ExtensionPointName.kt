// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CopyOnWriteArrayList

/** Extensions live in the application, in registration order, until it is disposed. */
class ExtensionPointName<T : Any>(val name: String) {
  private val extensions get() = ApplicationManager.getApplication().extensions.computeIfAbsent(name) { CopyOnWriteArrayList() }

  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = extensions.toList() as List<T>

  /** How another plug-in or a test adds an extension. */
  fun registerExtension(extension: T) {
    extensions.add(extension)
  }

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
