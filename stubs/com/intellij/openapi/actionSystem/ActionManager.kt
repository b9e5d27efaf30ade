// Host stand-in: the IDE platform's action registry. It holds no actions.
package com.intellij.openapi.actionSystem

abstract class AnAction {
  abstract fun actionPerformed()
}

class ActionManager {
  fun getAction(id: String): AnAction? = null

  companion object {
    private val instance = ActionManager()

    fun getInstance(): ActionManager = instance
  }
}
