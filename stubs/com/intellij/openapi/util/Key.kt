// Host stand-in: a typed key of the IDE platform's user data.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  override fun toString(): String = name

  companion object {
    fun <T> create(name: String): Key<T> = Key(name)
  }
}
