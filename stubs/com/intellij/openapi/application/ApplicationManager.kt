// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object ApplicationManager {
  private var application: Application? = null

  /**
   * Makes an application on demand, also after disposal; IntelliJ's returns the one set at
   * startup, possibly null.
   */
  @JvmStatic
  @Synchronized
  fun getApplication(): Application = application ?: Application().also { application = it }

  @Synchronized
  internal fun disposed(disposed: Application) {
    if (application === disposed) application = null
  }
}

/** Reads META-INF/plugin.xml; disposing it disposes its services, and the next getApplication() starts a new one. */
class Application internal constructor() : ComponentManager() {
  private val plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(javaClass.classLoader.getResourceAsStream("META-INF/plugin.xml"))
  private val eventThread = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }
  internal val extensions = ConcurrentHashMap<String, CopyOnWriteArrayList<Any>>()

  override val implementations = descriptor("applicationService", "serviceInterface", "serviceImplementation")

  /** Maps the [key] attribute to the [value] attribute of each [tag] element of the descriptor. */
  fun descriptor(tag: String, key: String, value: String): Map<String, String> {
    val nodes = plugin.getElementsByTagName(tag)
    return (0 until nodes.length).map { nodes.item(it) as Element }.associate { it.getAttribute(key) to it.getAttribute(value) }
  }

  fun invokeLater(runnable: Runnable) {
    eventThread.execute(runnable)
  }

  override fun dispose() {
    super.dispose()
    eventThread.shutdown()
    ApplicationManager.disposed(this)
  }
}
