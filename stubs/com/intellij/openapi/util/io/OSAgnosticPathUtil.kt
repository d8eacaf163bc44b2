// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi.util.io

import com.intellij.util.SystemProperties

object OSAgnosticPathUtil {
  /** Replaces a leading ~ (alone or before a separator) with the user's home. */
  @JvmStatic
  fun expandUserHome(path: String): String =
    if (path == "~" || path.startsWith("~/") || path.startsWith("~\\")) SystemProperties.getUserHome() + path.substring(1) else path
}
