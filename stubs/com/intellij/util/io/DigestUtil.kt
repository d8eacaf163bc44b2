// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.util.io

import java.security.MessageDigest

object DigestUtil {
  @JvmStatic
  fun sha1(): MessageDigest = MessageDigest.getInstance("SHA-1")

  /** The digest as lower-case hex. */
  @JvmStatic
  fun digestToHash(digest: MessageDigest): String = digest.digest().joinToString("") { "%02x".format(it) }
}
