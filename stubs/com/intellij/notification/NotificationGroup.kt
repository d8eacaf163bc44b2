// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

class NotificationGroup private constructor(val displayId: String, val title: String) {
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)

  companion object {
    @JvmStatic
    fun balloonGroup(displayId: String, title: String) = NotificationGroup(displayId, title)
  }
}

enum class NotificationType { WARNING }

/** A balloon: logged for a person, and published on [Notifications.TOPIC] of the project or the application. */
class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) {
    Logger.getInstance(Notification::class.java).warn("$title: $content")
    (project?.messageBus ?: ApplicationManager.getApplication().messageBus).syncPublisher(Notifications.TOPIC).notify(this)
  }
}

fun interface Notifications {
  fun notify(notification: Notification)

  companion object {
    val TOPIC = Topic.create("Notifications", Notifications::class.java)
  }
}
