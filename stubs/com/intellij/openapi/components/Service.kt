// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBus

/** A class created on its first request from the application, or from a project with the project as its argument. */
annotation class Service

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** Holds the services of the application or of a project; the plug-in descriptor maps interfaces to implementations. */
abstract class ComponentManager : Disposable {
  private val services = LinkedHashMap<Class<*>, Any>()
  val messageBus = MessageBus()

  protected abstract val implementations: Map<String, String>

  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    // Unlike IntelliJ's getService, which gives null, an unregistered class without @Service
    // throws.
    val implementation = implementations[serviceClass.name]?.let { Class.forName(it) }
                         ?: serviceClass.takeIf { it.isAnnotationPresent(Service::class.java) }
                         ?: error("No service $serviceClass")
    val constructor = implementation.declaredConstructors.first().apply { isAccessible = true }
    val instance = constructor.newInstance(*Array(constructor.parameterCount) { this })
    services[serviceClass] = instance
    return serviceClass.cast(instance)
  }

  @Synchronized
  override fun dispose() {
    services.values.reversed().filterIsInstance<Disposable>().forEach { it.dispose() }
    services.clear()
  }
}
