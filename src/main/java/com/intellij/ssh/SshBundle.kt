/*
 * Looks up localized text in messages.SshBundle and fills its {0}-style placeholders with the
 * given params.
 */
package com.intellij.ssh

import java.text.MessageFormat
import java.util.ResourceBundle

object SshBundle {
  private val bundle = ResourceBundle.getBundle("messages.SshBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
