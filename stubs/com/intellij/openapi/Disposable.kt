// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
