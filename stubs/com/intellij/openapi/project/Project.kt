// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager

class Project : ComponentManager() {
  override val implementations get() = ApplicationManager.getApplication().descriptor("projectService", "serviceInterface", "serviceImplementation")
}
