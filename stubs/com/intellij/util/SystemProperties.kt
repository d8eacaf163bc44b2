// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.util

object SystemProperties {
  @JvmStatic
  fun getUserHome(): String = System.getProperty("user.home")

  @JvmStatic
  fun getUserName(): String = System.getProperty("user.name")
}

object EnvironmentUtil {
  @JvmStatic
  fun getEnvironmentMap(): Map<String, String> = System.getenv()
}
