// Host stand-in: the IDE platform's common messages. It holds no entries, so a key stands for itself.
package com.intellij

object CommonBundle {
  fun message(key: String): String = key
}
