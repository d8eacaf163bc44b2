// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi.options.advanced

import com.intellij.openapi.application.ApplicationManager

/** The user sets a value with the JVM system property of the same id; otherwise the descriptor's advancedSetting default applies. */
object AdvancedSettings {
  @JvmStatic
  fun getString(id: String): String =
    System.getProperty(id) ?: ApplicationManager.getApplication().descriptor("advancedSetting", "id", "default").getValue(id)

  @JvmStatic
  fun <T : Enum<T>> getEnum(id: String, enumClass: Class<T>): T = java.lang.Enum.valueOf(enumClass, getString(id))
}
