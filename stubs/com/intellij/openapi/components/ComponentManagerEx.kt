// Host stand-in: the IDE platform's service container.
package com.intellij.openapi.components

interface ComponentManagerEx {
  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T
}
