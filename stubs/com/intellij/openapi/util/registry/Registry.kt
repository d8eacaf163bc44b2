// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi.util.registry

import com.intellij.openapi.application.ApplicationManager

/** A key's value is the JVM system property of that name, else the descriptor's registryKey default. */
object Registry {
  @JvmStatic
  fun `is`(key: String): Boolean =
    (System.getProperty(key) ?: ApplicationManager.getApplication().descriptor("registryKey", "key", "defaultValue").getValue(key)).toBoolean()
}
