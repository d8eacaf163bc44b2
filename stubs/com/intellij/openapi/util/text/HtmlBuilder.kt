// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val html = StringBuilder()

  /** Appends escaped text. */
  fun append(text: String) = apply { html.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) }

  fun br() = apply { html.append("<br/>") }

  fun wrapWithHtmlBody() = HtmlBuilder().also { it.html.append("<html><body>").append(html).append("</body></html>") }

  override fun toString() = html.toString()
}

object StringUtil {
  @JvmStatic
  fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()
}
