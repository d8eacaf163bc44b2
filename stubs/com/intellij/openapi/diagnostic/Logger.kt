// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = log.isLoggable(Level.FINE)

  fun debug(message: String) = log.fine(message)

  fun debug(message: String, t: Throwable?) = log.log(Level.FINE, message, t)

  fun debug(message: () -> String) {
    if (isDebugEnabled) debug(message())
  }

  fun info(message: String) = log.info(message)

  fun warn(message: String) = log.warning(message)

  /** Logs a failed assertion as an error and returns the value; it never throws. */
  fun assertTrue(value: Boolean): Boolean {
    if (!value) log.log(Level.SEVERE, "Assertion failed", Throwable())
    return value
  }

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = getInstance(category.name)

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

class Attachment(val path: String, val content: String)
