// Stand-in for the host IDE that loads this plug-in: only the members the plug-in calls.
package com.intellij.util.containers

import java.util.function.Function

object ContainerUtil {
  @JvmStatic
  fun <T, V> map(collection: Collection<T>, mapping: Function<in T, out V>): List<V> = collection.map { mapping.apply(it) }
}
